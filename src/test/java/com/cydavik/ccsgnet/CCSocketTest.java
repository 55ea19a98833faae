package com.cydavik.ccsgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Unit checks on a CCSocket that is never connected: the range of the command response timeout,
 * the NotConnectedCCException thrown by accessors and close, and the FIPS flag.
 */
public class CCSocketTest {

  @Test
  public void cmdRspTimeoutKeepsItsRange() {
    CCSocket sock = new CCSocket();
    // setCmdRspTimeout returns the previous value, so the first call yields the default
    // RSP_TIMEOUT_MS.
    assertEquals(CCSocket.RSP_TIMEOUT_MS, sock.setCmdRspTimeout(10));
    assertEquals(10, sock.getCmdRspTimeout());
    assertEquals(10, sock.setCmdRspTimeout(300000));
    // The bounds 10 and 300000 are inclusive; 9 and 300001 throw and leave the value at 300000.
    assertThrows(IllegalArgumentException.class, () -> sock.setCmdRspTimeout(9));
    assertThrows(IllegalArgumentException.class, () -> sock.setCmdRspTimeout(300001));
    assertEquals(300000, sock.getCmdRspTimeout());
  }

  @Test
  public void newSocketIsNotConnected() {
    CCSocket sock = new CCSocket();
    assertFalse(sock.isConnected());
    assertThrows(NotConnectedCCException.class, sock::isSSL);
    assertThrows(NotConnectedCCException.class, sock::getAddress);
    assertThrows(NotConnectedCCException.class, sock::close);
  }

  @Test
  public void fipsIsOffOnThisJdk() {
    assertFalse(CCSocket.isFips());
  }
}
