/*
 * Holds the address and transport choices for one CC-SG connection and derives its port from them
 * in the constructor.
 */
package com.cydavik.ccsgnet;

/**
 * Connection parameters returned by getConnParams() static method of CCSocket class.
 */
public class ConnParams {

  static final public int CC_v6_PORT = 8080;
  static final public int CC_v7_PORT = 80;
  static final public int CC_v7_SSL_PORT = 443;

  // Connection parameters
  public String addr;
  public int port;
  public boolean isSSL;
  public boolean checkCerts;
  public boolean hasCCv7Protocol;

  /**
   * The port resolves to 443 for v7 over SSL and 80 for v7 without SSL. It is 8080 for any non-v7
   * server, even when isSSL is true.
   */
  public ConnParams(String _addr, boolean _useCCv7Protocol, boolean _isSSL, boolean _checkCerts) {
    addr = _addr;
    isSSL = _isSSL;
    hasCCv7Protocol = _useCCv7Protocol;
    checkCerts = _checkCerts;
    if (hasCCv7Protocol) {
      port = isSSL ? CC_v7_SSL_PORT : CC_v7_PORT;
    } else {
      port = CC_v6_PORT;
    }
  }

  @Override
  public String toString() {
    return String.format("addr: %s, port: %d, hasCCv7Protocol: %b, isSSL: %b, checkCerts: %b",
      addr, port, hasCCv7Protocol, isSSL, checkCerts);
  }
}
