/*
 * Stand-in for com.microstepmis.xplatform.AsElement, which no registry serves: X2O writes the
 * fields of a class that carries it (or inherits it) as child elements instead of attributes.
 */
package com.microstepmis.xplatform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AsElement {
}
