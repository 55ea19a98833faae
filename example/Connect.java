// Example: asks a gateway server for its connection parameters, connects, and closes.
// Run: java -cp target/classes:$HOME/.m2/repository/log4j/log4j/1.2.17/log4j-1.2.17.jar example/Connect.java HOST [checkCerts]

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import com.cydavik.ccsgnet.CCSocket;
import com.cydavik.ccsgnet.ConnParams;

public class Connect {

  public static void main(String[] args) {
    BasicConfigurator.configure();
    boolean checkCerts = args.length > 1 && Boolean.parseBoolean(args[1]);
    try {
      ConnParams params = CCSocket.getConnParams(args[0], checkCerts, 5000, Logger.getLogger(Connect.class));
      System.out.println("ConnParams: " + params);
      CCSocket sock = new CCSocket();
      sock.connect(params);
      System.out.println("isSSL: " + sock.isSSL() + ", address: " + sock.getAddress());
      sock.close();
    } catch (Exception e) {
      System.out.println("Error: " + e.getMessage());
    }
  }
}
