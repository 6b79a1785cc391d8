/*
 * Stand-in for com.microstepmis.xplatform.CustomXmlMappable, which no registry serves: X2O writes
 * such a value as the object that getXmlMappable() returns.
 */
package com.microstepmis.xplatform;

public interface CustomXmlMappable {
  Object getXmlMappable();
}
