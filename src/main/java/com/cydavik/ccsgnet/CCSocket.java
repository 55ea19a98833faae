/*
 * Opens plain or TLS sockets to a CC-SG server. The static getConnParams probes the server's login
 * page and turns what it finds into a ConnParams. It tries HTTPS first and falls back to HTTP only
 * when the HTTPS connect fails with ConnectException. connect then hands those parameters to
 * createSocket, which gets its SSL factory from getSslSocketFactory. isFips decides once, and
 * caches, whether that factory is built from a PKCS11 key store or from the default or no-check
 * builders. Each instance keeps its open socket in m_sock, which is null until a connect succeeds
 * and is read by the query methods and close.
 */
package com.cydavik.ccsgnet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

/**
 * Base class for connecting CC-SG.
 */
public class CCSocket {

  /*****************************************************************************
   * Static
   ****************************************************************************/
  public static final String CC_CONN_PARAMS_PATH = "/access/cclogin.jsp";
  /**
   * getConnParams looks for this text in the login page body, together with the version tag, to
   * detect the v7 protocol.
   */
  public static final String CC_v7_CONN_PARAMS_CLIENT_TAG = "CC-SG Client";
  public static final String CC_v7_CONN_PARAMS_VERSION_TAG = "ccVersion = ";
  /**
   * A null value means SunJSSE has not been inspected yet; isFips fills it on first use.
   */
  private static Boolean s_isFips;
  
  /**
   * Static: get connection parameters for usage in this socket.
   * @param ip Server IP address
   * @param checkCerts flag for usage in https
   * @param timeoutMs read timeout in milliseconds
   * @param logger logger for debug output
   * @return Connection parameters
   * @throws ComCCException
   */
  public static ConnParams getConnParams(String ip, boolean checkCerts, int timeoutMs, Logger logger)
    throws  ComCCException
  {
    // This stays false unless the HTTPS body is fully read, so an HTTP fallback yields a non-SSL
    // ConnParams.
    boolean isSSL = false;
    boolean hasCCv7Protocol = false;
    String body = null;
    HttpURLConnection connection = null;

    // try https
    try {
      logger.debug("getForConnParams: Try to connect over https");
      connection = (HttpsURLConnection)new URL("https", ip, CC_CONN_PARAMS_PATH).openConnection();
      ((HttpsURLConnection)connection).setSSLSocketFactory(getSslSocketFactory(checkCerts, logger));
      // The default hostname verifier is replaced only when certificate checking is off.
      if (!checkCerts) {
        ((HttpsURLConnection)connection).setHostnameVerifier(new TrustAllHostnamesVerifier());
      }
      // Only a read timeout is set, so the connect phase uses the platform default.
      connection.setReadTimeout(timeoutMs);
      connection.connect();
      body = readFromHttpURLConnection(connection, 1024);
      isSSL = true;
    } catch (java.net.ConnectException e) {
      // Only this exception leads on to the HTTP attempt, with body still null; every other HTTPS
      // failure below ends the probe.
      logger.debug("getForConnParams: Ignore https error: " + e.getMessage()); // Not response from host
    } catch (javax.net.ssl.SSLHandshakeException e) {
      logger.debug("getForConnParams: HTTPS communication error: " + e);
      Throwable cause = e.getCause();
      // The cause's message is preferred because it usually names the concrete certificate or
      // protocol problem.
      throw new ComCCException("SSL handshake failed: " + (cause != null ? cause.getMessage() : e.getMessage()));
    } catch (java.security.cert.CertificateException | java.security.UnrecoverableKeyException | 
      java.security.KeyStoreException | java.security.KeyManagementException | 
      java.security.NoSuchAlgorithmException | java.io.IOException e) 
    {
      logger.debug("getForConnParams: HTTPS communication error: " + e);
      throw new ComCCException("Failed to communicate over HTTPS: " + e.getMessage());
    } finally {
      // Disconnecting in finally releases the connection whether reading succeeded or threw.
      if (connection != null)
        connection.disconnect();
    }

    // try http
    if (body == null) {
      // readFromHttpURLConnection either returns a body or throws, and every failure here is
      // rethrown, so body is non-null after this block.
      try {
        logger.debug("getForConnParams: Try to connect over http");
        connection = (HttpURLConnection)new URL("http", ip, CC_CONN_PARAMS_PATH).openConnection();
        connection.setReadTimeout(timeoutMs);
        connection.connect();
        body = readFromHttpURLConnection(connection, 1024);
      } catch (java.io.IOException e) {
        logger.debug("getForConnParams: HTTP communication error: " + e);
        throw new ComCCException("Failed to communicate over HTTP: " + e.getMessage());
      } finally {
        if (connection != null)
          connection.disconnect();
      }
    }

    // Both tags must appear. A body with "CC-SG Client" and "ccVersion = 7.0" gives true, while a
    // body with only the client tag gives false.
    if (body.contains(CC_v7_CONN_PARAMS_CLIENT_TAG)) {
      if (body.contains(CC_v7_CONN_PARAMS_VERSION_TAG)) {
        hasCCv7Protocol = true;
      }
    }


    // checkCerts is carried through so that the later connect makes the same certificate choice as
    // this probe.
    return new ConnParams(ip, hasCCv7Protocol, isSSL, checkCerts);
  }

  // Return true if we are running in FIPS mode
  public static boolean isFips() {
    if (s_isFips == null ) {
      Provider provider =
        Security.getProvider("SunJSSE");
      if ( provider != null ) {
        // FIPS mode is inferred from the provider's description text containing "FIPS".
        s_isFips = provider.getInfo().contains("FIPS");
      } else {
        s_isFips = Boolean.FALSE;
      }
    }
    return s_isFips;
  }

  private static String readFromHttpURLConnection(HttpURLConnection connection, int bufSize)
    throws java.io.IOException, com.cydavik.ccsgnet.ComCCException
  {
    String rspBody = null;
    // Any status other than 200 ends in a ComCCException carrying the status message and code.
    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
      java.io.InputStream in = connection.getInputStream();
      byte[] buf = new byte[bufSize];
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      // bufSize is only the chunk size per read, not a limit; the loop copies until end of stream,
      // so longer bodies are kept whole.
      for (int n; (n = in.read(buf)) != -1; ) {
        out.write(buf, 0, n);
      }
      // The bytes are decoded with the platform default charset.
      rspBody = out.toString();
      in.close();
    } else {
      throw new ComCCException("Request to " + connection.getURL().toString() + 
        " falied! Got response: "+ connection.getResponseMessage() + " (" + connection.getResponseCode() + ")");
    }
    return rspBody;
  }

  private static javax.net.ssl.SSLSocketFactory getSslSocketFactoryWithNoCertCheck() 
    throws java.security.NoSuchAlgorithmException, java.security.KeyManagementException 
  {
    // The protocol is fixed to TLS 1.2 for both the no-check and the FIPS factories.
    javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLSv1.2");
    javax.net.ssl.TrustManager[] trustManagers = new javax.net.ssl.TrustManager[] { new AccessX509TrustManager() };
    // Null key managers mean no client certificate is offered, and null randomness selects the
    // default source.
    sslContext.init(null, trustManagers, null);
    return sslContext.getSocketFactory();
  }

  private static javax.net.ssl.SSLSocketFactory getFipsSocketFactory(String passwd)
    throws java.security.NoSuchAlgorithmException, IOException,
      java.security.KeyManagementException, KeyStoreException, 
      UnrecoverableKeyException, java.security.cert.CertificateException 
  {

    // The one PKCS11 store supplies both the client key material and the trusted certificates.
    KeyStore ks = createNSSKeyStore(passwd);
    KeyManager[] keyManagers = createKeyManagers(ks, passwd);
    TrustManager[] trustManagers = createTrustManagers(ks);

    String protocol = "TLSv1.2";
    SSLContext sslContext = SSLContext.getInstance(protocol);
    sslContext.init(keyManagers, trustManagers, null);
    return sslContext.getSocketFactory();
  }

  private static KeyManager[] createKeyManagers( KeyStore keystore, String passwd) 
    throws java.security.NoSuchAlgorithmException, 
    KeyStoreException, UnrecoverableKeyException {
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(keystore, passwd.toCharArray());
    return factory.getKeyManagers();
  } 

  private static TrustManager[] createTrustManagers(KeyStore keystore)
    throws java.security.NoSuchAlgorithmException, 
    KeyStoreException 
  {
    TrustManagerFactory factory = TrustManagerFactory.getInstance("SunX509");
    factory.init(keystore);
    return factory.getTrustManagers();
  } 

  private static KeyStore createNSSKeyStore(String passwd) 
    throws IOException, java.security.NoSuchAlgorithmException, 
    java.security.cert.CertificateException, KeyStoreException 
  { 
    KeyStore ks = KeyStore.getInstance("PKCS11");
    // With a null stream, a PKCS11 store is read from the token, and the password acts as its PIN.
    ks.load(null, passwd.toCharArray());
    return ks;
  }

  private static Socket createSocket(InetSocketAddress endpoint, boolean isSSL, boolean checkCerts, Logger logger)
    throws IOException, java.security.NoSuchAlgorithmException, java.security.KeyManagementException,
            KeyStoreException, UnrecoverableKeyException, 
      java.security.cert.CertificateException
  {
    Socket res = null;
    if (isSSL) {
      SSLSocketFactory f = getSslSocketFactory(checkCerts, logger);
      // The socket is created unconnected so its parameters can be set before connecting.
      SSLSocket sock = (SSLSocket) f.createSocket();
      if (checkCerts) {
        SSLParameters p = new SSLParameters();
        // HTTPS endpoint identification makes the handshake match the server certificate against
        // the host name.
        p.setEndpointIdentificationAlgorithm("HTTPS");
        sock.setSSLParameters(p);
      }
      sock.connect(endpoint);
      // Starting the handshake here makes TLS failures surface from connect rather than on the
      // first read.
      sock.startHandshake();
      res = sock;
    } else {
      Socket sock = new Socket();
      sock.connect(endpoint);
      res = sock;
    }
    return res;
  }

  private static SSLSocketFactory getSslSocketFactory(boolean checkCerts, Logger logger)
    throws IOException, java.security.NoSuchAlgorithmException,
    java.security.KeyManagementException, KeyStoreException,
    UnrecoverableKeyException, java.security.cert.CertificateException 
  {
    String logPrefix = "getSslSocketFactory: ";
      SSLSocketFactory fact = null;
      // In FIPS mode checkCerts is not consulted; the PKCS11-backed factory is used either way.
      if (CCSocket.isFips()) {
        logger.debug(logPrefix + "FIPS mode is ON");
        fact = getFipsSocketFactory("");
      } else {
        logger.debug(logPrefix + "FIPS mode is OFF");
        if (checkCerts) {
          logger.debug(logPrefix + "with certificate check");
          fact = (SSLSocketFactory) SSLSocketFactory.getDefault();
        } else {
          logger.debug(logPrefix + "no certificate check");
          fact = getSslSocketFactoryWithNoCertCheck();
        }
      }
    return fact;
  }

  /*****************************************************************************
   * Members
   ****************************************************************************/
  protected Logger logger;
  public static final int RSP_TIMEOUT_MS = 30000;
  protected int m_cmdRspTimeout = RSP_TIMEOUT_MS;
  /**
   * This is null until connect succeeds; close leaves the reference in place.
   */
  protected Socket m_sock;

  public boolean isConnected() { 
    if (m_sock == null) {
      return false;
    } else {
      return m_sock.isConnected();
    }
  }

  public boolean isSSL() throws NotConnectedCCException {
    if (m_sock == null) {
      throw new NotConnectedCCException();
    }
    // SSL is judged by the socket's runtime type, which createSocket decided from
    // ConnParams.isSSL.
    return m_sock instanceof SSLSocket;
  }

  public String getAddress() throws NotConnectedCCException {
    if (m_sock == null) {
      throw new NotConnectedCCException();
    }
    // InetAddress.toString yields the "hostname/literal" form, with the part before the slash
    // possibly empty.
    return m_sock.getInetAddress().toString();
  }

  public int getCmdRspTimeout() {
    return m_cmdRspTimeout;
  }

  public int setCmdRspTimeout(int timoutInMs) {
    // The bounds are inclusive: 10 and 300000 are accepted, 9 throws. On success the previous
    // value is returned, such as 30000 on the first change.
    if (timoutInMs < 10 || timoutInMs > 300000) {
      throw new IllegalArgumentException("10 <= to <= 300,000");
    } else {
      int prevTimout = m_cmdRspTimeout;
      m_cmdRspTimeout = timoutInMs;
      return prevTimout;
    }
  }

  public CCSocket() {
    // The logger is named after the runtime class, so subclasses log under their own names.
    logger = Logger.getLogger(this.getClass().getName());
  }

  public void connect(ConnParams connParams) 
    throws NotSupportedCCException, ComCCException
  {
    String logPrefix = "connect: ";

    if (connParams.addr == null || connParams.addr.isEmpty())
      throw new IllegalArgumentException("no ip-addr");

    // IPv6 literals need brackets for the socket address
    try {
      // For a host name this may trigger a DNS lookup; only literal or resolved IPv6 results lead
      // to bracketing.
      InetAddress ip = InetAddress.getByName(connParams.addr);
      if (ip instanceof Inet6Address) {
        // This changes the caller's ConnParams in place; the startsWith check stops a second
        // connect from wrapping the address twice.
        if (!connParams.addr.startsWith("["))
          connParams.addr = "[" + connParams.addr + "]"; 
      }
    } catch (UnknownHostException e) {
      // An unresolvable name is left unchanged; the socket connect below then fails and is
      // reported as ComCCException.
      ;
    }

    //
    // Connect socket
    //
    try {
      // IllegalArgumentException is caught because InetSocketAddress throws it for a port outside
      // 0 to 65535.
      m_sock = createSocket(new InetSocketAddress(connParams.addr, connParams.port), connParams.isSSL, connParams.checkCerts, logger);
    } catch (java.io.IOException | java.security.NoSuchAlgorithmException |
        java.security.KeyManagementException | java.lang.IllegalArgumentException |
        java.security.KeyStoreException | java.security.UnrecoverableKeyException |
        java.security.cert.CertificateException e)
    {
      logger.debug(logPrefix + "connection failed: " + e);
      // m_sock is assigned only when createSocket returns, so here it still holds whatever it held
      // before this call.
      if (m_sock != null) {
        closeSocketSafe(m_sock);
      }
      // The original exception is kept as the cause.
      throw new ComCCException("failed to connect " + connParams.addr + ", " + e.getMessage(), e);
    }

  }

  public void close() throws NotConnectedCCException, ComCCException {
    if (!isConnected()) {
      throw new NotConnectedCCException();
    }
    try {
      m_sock.close();
    } catch (java.io.IOException e) {
      throw new ComCCException(e);
    }
  }

  /**
   * Close failures are logged instead of thrown, so this can run on error paths without hiding the
   * first exception.
   */
  protected void closeSocketSafe(Socket sock) {
    try {
      sock.close();
    } catch (java.io.IOException e) {
      logger.error("closeSocketSafe: close failed: " + e);
    }
  }
}
