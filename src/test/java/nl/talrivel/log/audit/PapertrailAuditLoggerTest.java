/*
 * Tests the Papertrail sink against a TLS server socket on the loopback address, once at level
 * WARNING and once at INFO. Each round registers a fresh config pointing at that socket's port,
 * then commits an order and logs in. It reads both events as lines from one accepted connection
 * and checks the syslog priority, the host taken from the boot URL and the JSON fields.
 */
package nl.talrivel.log.audit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mendix.basis.impl.MxRuntime;
import com.mendix.systemwideinterfaces.core.IContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * A TLS syslog receiver on localhost takes what the Papertrail sink sends.
 */
class PapertrailAuditLoggerTest {

  @Test
  void sendsJsonWithIdentAndSeverity() throws Exception {
    SSLContext tls = TestKeyStore.createAndUseAsJvmStores();
    for (String level : new String[] {"WARNING", "INFO"}) {
      // Each level is paired with the severity digit the sink is expected to send.
      String severity = "WARNING".equals(level) ? "4" : "5";
      try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
        // accept waits at most 20 seconds, so a sink that never connects fails the test instead of
        // hanging it.
        server.setSoTimeout(20000);
        MxRuntime runtime = MxRuntime.boot("https://shop.localhost:8443/index.html");
        AuditLoggerConfig config = new AuditLoggerConfig();
        config.parseJson("{\"logLevel\":\"" + level + "\",\"implementations\":{\"papertrail\":{\"enabled\":true,"
          + "\"host\":\"localhost\",\"port\":" + server.getLocalPort() + "}}}");
        StartAuditLogger.register(config);

        IContext context = runtime.createContext("erik", Set.of("User"), null);
        runtime.commit(context, runtime.instantiate("Shop.Order", true, "OrderId").setValue(context, "OrderId", 7));
        runtime.login("erik", "secret", null);

        try (Socket socket = server.accept()) {
          socket.setSoTimeout(20000);
          BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
          String objectEvent = reader.readLine();
          String loginEvent = reader.readLine();
          // the sender keeps its connection open, so closing does not wait long for its close_notify
          socket.setSoTimeout(100);
          int facilityUser = 8;
          // Worked values: WARNING gives 8 + 4 = "<12>", and INFO gives 8 + 5 = "<13>".
          String priority = "<" + (facilityUser + Integer.parseInt(severity)) + ">";
          // The expected host is shop.localhost, the boot URL without scheme, port and path.
          assertTrue(objectEvent.startsWith(priority) && objectEvent.contains("shop.localhost: {\"timestamp\"")
            && objectEvent.contains("\"action\":\"Create\",\"mendixObjectType\":\"Shop.Order\""), objectEvent);
          assertTrue(loginEvent.startsWith(priority) && loginEvent.contains("\"action\":\"LoginAction\"")
            && loginEvent.contains("\"username\":\"erik\""), loginEvent);
        }
      }
    }
  }
}
