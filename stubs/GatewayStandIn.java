/*
 * Stand-in for the gateway server, which is not rebuilt here. It plays the server on a loopback
 * address for the library's example and tests: it serves the login page that
 * CCSocket.getConnParams asks for and accepts the sockets that CCSocket.connect opens, on the
 * ports that the library fixes (80, 443, 8080), so binding them needs root.
 *
 * Run: java -cp target/classes stubs/GatewayStandIn.java [address] [version] [--no-https]
 * With a version it is a newer server (HTTPS on 443 with a self-signed key made at start, unless
 * --no-https, and HTTP on 80); without one an older server (HTTP on 80, TCP on 8080).
 * Like a server across a network, it sends the login page in two pieces, the body a moment later.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.cydavik.ccsgnet.CCSocket;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GatewayStandIn {

  private final List<HttpServer> m_httpServers = new ArrayList<>();
  private final List<Socket> m_accepted = new ArrayList<>();
  private ServerSocket m_olderServer;

  public static void main(String[] args) throws Exception {
    String addr = args.length > 0 ? args[0] : "127.0.0.1";
    String version = args.length > 1 && !args[1].startsWith("--") ? args[1] : null;
    boolean https = !List.of(args).contains("--no-https");
    start(addr, version, https);
    System.out.println("Gateway stand-in on " + addr + ": " + (version == null ? "older server" : "version " + version
      + (https ? ", HTTPS on" : ", HTTPS off")) + ". Ctrl-C stops it.");
  }

  /** Starts a newer server when version is given, else an older one; https only for a newer one. */
  public static GatewayStandIn start(String addr, String version, boolean https) throws Exception {
    GatewayStandIn gw = new GatewayStandIn();
    InetAddress ip = InetAddress.getByName(addr);
    String page = "<html><head><title>" + CCSocket.CC_v7_CONN_PARAMS_CLIENT_TAG + "</title></head><body>"
      + (version == null ? "" : "<p>" + CCSocket.CC_v7_CONN_PARAMS_VERSION_TAG + version + "</p>") + "</body></html>";
    if (version != null && https) {
      HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
      gw.serve(server, page);
    }
    gw.serve(HttpServer.create(new InetSocketAddress(ip, 80), 0), page);
    if (version == null) {
      gw.m_olderServer = new ServerSocket(8080, 0, ip);
      Thread t = new Thread(gw::acceptOlder);
      t.setDaemon(true);
      t.start();
    }
    return gw;
  }

  public synchronized void stop() throws Exception {
    for (HttpServer server : m_httpServers) {
      server.stop(0);
    }
    if (m_olderServer != null) {
      m_olderServer.close();
    }
    for (Socket sock : m_accepted) {
      sock.close();
    }
  }

  private void serve(HttpServer server, String page) {
    byte[] body = page.getBytes(StandardCharsets.UTF_8);
    int head = page.indexOf("<body>");
    server.createContext(CCSocket.CC_CONN_PARAMS_PATH, (HttpExchange ex) -> {
      ex.getResponseHeaders().set("Content-Type", "text/html");
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body, 0, head);
        out.flush();
        Thread.sleep(200);
        out.write(body, head, body.length - head);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    server.start();
    m_httpServers.add(server);
  }

  // The older protocol's port: connections are accepted and held until stop.
  private void acceptOlder() {
    try {
      while (true) {
        Socket sock = m_olderServer.accept();
        synchronized (this) {
          m_accepted.add(sock);
        }
      }
    } catch (Exception e) {
      // closed by stop
    }
  }

  private static SSLContext selfSignedContext() throws Exception {
    File file = File.createTempFile("gateway-stand-in", ".p12");
    file.delete();
    file.deleteOnExit();
    char[] pass = "stand-in".toCharArray();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=gateway-stand-in", "-validity", "2",
      "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(pass))
      .inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(file)) {
      ks.load(in, pass);
    }
    file.delete();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }
}
