package com.cydavik.ccsgnet;

/**
 * The socket is not connected.
 */
public class NotConnectedCCException extends Exception {

  public NotConnectedCCException() {
    super("Not connected");
  }
}
