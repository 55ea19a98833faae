/*
 * Starts four GatewayStandIn servers once for the class. The tests then check that
 * CCSocket.getConnParams picks the protocol and port from what each server offers, and that
 * connect honours those parameters. They also check that certificate checking and bad addresses
 * fail with the expected exceptions.
 */
package com.cydavik.ccsgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GatewayStandIn;

/**
 * getConnParams and connect against gateway stand-ins on loopback (binding ports 80, 443, 8080 needs root),
 * which send the login page in two pieces: the version tag comes with the second.
 */
public class CCSocketConnectTest {

  private static final Logger LOG = Logger.getLogger(CCSocketConnectTest.class);
  private static GatewayStandIn s_newer, s_newerNoHttps, s_older, s_olderIPv6;

  @BeforeClass
  public static void startStandIns() throws Exception {
    s_newer = GatewayStandIn.start("127.0.0.2", "7.0.1", true);
    s_newerNoHttps = GatewayStandIn.start("127.0.0.3", "7.0.1", false);
    s_older = GatewayStandIn.start("127.0.0.4", null, false);
    s_olderIPv6 = GatewayStandIn.start("::1", null, false);
  }

  @AfterClass
  public static void stopStandIns() throws Exception {
    s_newer.stop();
    s_newerNoHttps.stop();
    s_older.stop();
    s_olderIPv6.stop();
  }

  /**
   * Fetches parameters with certificate checks off and asserts SSL, port and the v7 flag, which is
   * true exactly when the port is not the v6 port. It then connects and asserts the socket's
   * state; the caller closes it.
   */
  private static CCSocket connect(String ip, boolean ssl, int port) throws Exception {
    ConnParams params = CCSocket.getConnParams(ip, false, 5000, LOG);
    assertEquals(ssl, params.isSSL);
    assertEquals(port, params.port);
    assertEquals(port != ConnParams.CC_v6_PORT, params.hasCCv7Protocol);
    CCSocket sock = new CCSocket();
    sock.connect(params);
    assertTrue(sock.isConnected());
    assertEquals(ssl, sock.isSSL());
    return sock;
  }

  @Test
  public void newerServerOverHttps() throws Exception {
    CCSocket sock = connect("127.0.0.2", true, ConnParams.CC_v7_SSL_PORT);
    assertEquals("/127.0.0.2", sock.getAddress());
    sock.close();
  }

  @Test
  public void newerServerFallsBackToHttp() throws Exception {
    connect("127.0.0.3", false, ConnParams.CC_v7_PORT).close();
  }

  @Test
  public void olderServerOnIPv4AndIPv6() throws Exception {
    connect("127.0.0.4", false, ConnParams.CC_v6_PORT).close();
    connect("::1", false, ConnParams.CC_v6_PORT).close();
  }

  @Test
  public void certificateCheckRefusesSelfSignedServer() {
    // With checkCerts true, the server's self-signed key fails the handshake, both in
    // getConnParams and in connect.
    ComCCException e = assertThrows(ComCCException.class, () -> CCSocket.getConnParams("127.0.0.2", true, 5000, LOG));
    assertTrue(e.getMessage(), e.getMessage().startsWith("SSL handshake failed"));
    assertThrows(ComCCException.class,
      () -> new CCSocket().connect(new ConnParams("127.0.0.2", true, true, true)));
  }

  @Test
  public void failsWithoutServerOrAddress() {
    ComCCException e = assertThrows(ComCCException.class, () -> CCSocket.getConnParams("127.0.0.9", false, 5000, LOG));
    assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to communicate over HTTP"));
    // An empty host gives IllegalArgumentException rather than ComCCException.
    assertThrows(IllegalArgumentException.class, () -> new CCSocket().connect(new ConnParams("", true, false, false)));
  }
}
