/*
 * Stand-in for com.microstepmis.xplatform.XException, which no registry serves: the checked
 * exception of this folder's X2O.
 */
package com.microstepmis.xplatform;

public class XException extends Exception {
  public XException(String message) {
    super(message);
  }

  public XException(String message, Throwable cause) {
    super(message, cause);
  }
}
