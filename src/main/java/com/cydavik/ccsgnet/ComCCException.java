/*
 * Checked exception that carries a message, a cause or both, each passed unchanged to Exception.
 */
package com.cydavik.ccsgnet;

/**
 * Communication with the server failed.
 */
public class ComCCException extends Exception {

  public ComCCException(String msg) {
    super(msg);
  }

  public ComCCException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public ComCCException(Throwable cause) {
    super(cause);
  }
}
