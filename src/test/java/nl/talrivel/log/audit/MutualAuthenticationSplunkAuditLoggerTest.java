/*
 * Tests the Splunk sink against an HTTPS server on localhost that demands a client certificate;
 * TestKeyStore makes both sides use one self-signed key pair. Each request's Authorization header
 * and body are queued for the test thread. The test checks that ten events arrive in one request,
 * that a single event arrives late rather than at once, and that repeated server errors print one
 * error line to the captured standard output.
 */
package nl.talrivel.log.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mendix.basis.impl.MxRuntime;
import com.mendix.core.Core;
import com.mendix.systemwideinterfaces.core.IContext;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * An HTTPS event collector on localhost that requires a client certificate takes what the Splunk
 * sink, created by the start, sends.
 */
class MutualAuthenticationSplunkAuditLoggerTest {

  /**
   * The handler runs on a server thread: the queue hands requests to the test thread with
   * timeouts, and status is volatile because the test thread writes it while the handler reads it.
   */
  private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
  private volatile int status = 200;

  /**
   * The part is used as a regex, and a limit of -1 keeps trailing empty strings so a match at the
   * very end still counts; for example, splitting "a,b," on "," gives 3 parts, so the count is 2.
   */
  private static int count(String text, String part) {
    return text.split(part, -1).length - 1;
  }

  @Test
  void sendsBatchesWithCertificateAndLimitsErrorReports() throws Exception {
    SSLContext tls = TestKeyStore.createAndUseAsJvmStores();
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls) {
      @Override
      public void configure(HttpsParameters params) {
        // Without a client certificate the handshake fails, so any queued request shows that the
        // sink presented one.
        params.setNeedClientAuth(true);
      }
    });
    server.createContext("/services/collector/event", exchange -> {
      requests.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] reply = (status == 200 ? "{\"text\":\"Success\",\"code\":0}" : "busy").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, reply.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    PrintStream stdout = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The log lines are read from standard output, so it is redirected into a buffer and restored
    // in the finally block.
    System.setOut(new PrintStream(log, true));
    try {
      MxRuntime runtime = MxRuntime.boot("https://shop.localhost:8443/");
      AuditLoggerConfig config = new AuditLoggerConfig();
      config.parseJson("{\"logLevel\":\"INFO\",\"implementations\":{\"splunk\":{\"enabled\":true,\"token\":\"tok\","
        + "\"url\":\"https://localhost:" + server.getAddress().getPort() + "\",\"logLimiterInSeconds\":3600}}}");
      StartAuditLogger.register(config);
      IContext context = runtime.createContext("fenna", Set.of("User"), null);

      for (int i = 0; i < 9; i++) {
        runtime.commit(context, runtime.instantiate("Shop.Order", true));
      }
      runtime.login("fenna", "secret", null);
      // Nine creates and one login are expected together in one request within 5 seconds. Each of
      // the ten events carries the host from the boot URL, the project id as source, and
      // sourcetype mendix.
      String batch = requests.poll(5, TimeUnit.SECONDS);
      assertNotNull(batch);
      assertTrue(batch.startsWith("Splunk tok {"), batch);
      assertEquals(10, count(batch, "\"host\":\"shop.localhost\""), batch);
      assertEquals(10, count(batch, "\"source\":\"" + Core.getProjectId() + "\""), batch);
      assertEquals(10, count(batch, "\"sourcetype\":\"mendix\""), batch);
      // The inner event JSON is escaped inside the outer body, so its quotes appear as \"; the
      // regex \\" matches that backslash and quote literally.
      assertEquals(9, count(batch, "\\\\\"action\\\\\":\\\\\"Create\\\\\""), batch);
      assertEquals(1, count(batch, "\\\\\"action\\\\\":\\\\\"LoginAction\\\\\""), batch);

      runtime.commit(context, runtime.instantiate("Shop.Order", true));
      // A single event must not be sent within 2 seconds but must arrive within the next 15, so
      // the sink holds a small batch for a while before sending it.
      assertNull(requests.poll(2, TimeUnit.SECONDS));
      String late = requests.poll(15, TimeUnit.SECONDS);
      assertNotNull(late);
      assertEquals(1, count(late, "\"sourcetype\":\"mendix\""), late);

      status = 500;
      // Twenty events against a 500 reply must cause at least two requests, yet with
      // logLimiterInSeconds at 3600 the error line is expected exactly once.
      for (int i = 0; i < 20; i++) {
        runtime.commit(context, runtime.instantiate("Shop.Order", true));
      }
      assertNotNull(requests.poll(5, TimeUnit.SECONDS));
      assertNotNull(requests.poll(5, TimeUnit.SECONDS));
      assertEquals(1, count(log.toString(), "ERROR AuditLogger: Server error, status 500, reply = busy"), log.toString());
    } finally {
      System.setOut(stdout);
      server.stop(0);
    }
  }
}
