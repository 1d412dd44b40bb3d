/*
 * Tests AuditLoggerConfig.parseJson in three ways: every key read from inline JSON, merging with a
 * configuration fetched from a local JDK HttpServer, and refusal of a non-HTTP address or a
 * failing reply. Pattern lists are compared by their source text, and each server is bound to a
 * free port and stopped in a finally block.
 */
package nl.talrivel.log.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mendix.logging.LogLevel;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AuditLoggerConfigTest {

  /**
   * Pattern does not override equals, so the lists are compared through their pattern() strings.
   */
  private static List<String> patterns(List<Pattern> list) {
    return list.stream().map(Pattern::pattern).collect(Collectors.toList());
  }

  /**
   * Serves one reply on localhost; returns the URL of /config.
   */
  private static HttpServer serve(int status, String body) throws Exception {
    // Port 0 lets the system pick a free port, which url reads back from the bound address; a
    // backlog of 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/config", exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The length given is the byte count of the UTF-8 body, which is not its character count
      // when the body has non-ASCII text.
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  private static String url(HttpServer server) {
    return "http://localhost:" + server.getAddress().getPort() + "/config";
  }

  @Test
  void parsesEveryKey() {
    AuditLoggerConfig config = new AuditLoggerConfig();
    // Two escape layers apply: the Java literal \\\\. becomes \\. in the JSON, which parses to the
    // regex \. (a literal dot), so the assertion below expects .*\.Password.
    config.parseJson("{\"createEntityExcludes\":[\"System.*\"],\"changeEntityExcludes\":[\"Audit.Log\"],"
      + "\"deleteEntityExcludes\":[\"Temp.*\"],\"sensitiveAttributes\":[\".*\\\\.Password\"],\"logLevel\":\"INFO\","
      + "\"implementations\":{\"mendixLog\":{\"enabled\":true},"
      + "\"database\":{\"enabled\":true,\"jdbc\":\"jdbc:hsqldb:mem:a\",\"username\":\"sa\",\"password\":\"pw\"},"
      + "\"papertrail\":{\"enabled\":true,\"host\":\"localhost\",\"port\":6514},"
      + "\"splunk\":{\"enabled\":true,\"token\":\"t\",\"url\":\"https://localhost:8088\"}}}");

    assertEquals(List.of("System.*"), patterns(config.getCreateEntityExcludes()));
    assertEquals(List.of("Audit.Log"), patterns(config.getChangeEntityExcludes()));
    assertEquals(List.of("Temp.*"), patterns(config.getDeleteEntityExcludes()));
    assertEquals(List.of(".*\\.Password"), patterns(config.getSensitiveAttributes()));
    assertEquals(LogLevel.INFO, config.getLogLevel());
    assertTrue(config.getMendixLogEnabled());
    assertTrue(config.getDatabaseLogEnabled());
    assertEquals("jdbc:hsqldb:mem:a", config.getDatabaseJdbc());
    assertEquals("sa", config.getDatabaseUsername());
    assertEquals("pw", config.getDatabasePassword());
    assertTrue(config.getPapertrailEnabled());
    assertEquals("localhost", config.getPapertrailHost());
    // The port must be read as a JSON number.
    assertEquals(6514, config.getPapertrailPort());
    assertTrue(config.getSplunkEnabled());
    assertEquals("t", config.getSplunkToken());
    assertEquals("https://localhost:8088", config.getSplunkUrl());
  }

  @Test
  void mergesExternalConfigWithLocalKeysWinning() throws Exception {
    // The fetched config sets DEBUG, a sensitive pattern and mendixLog, while the local JSON sets
    // only ERROR. The result shows the local logLevel winning, keys that exist only remotely being
    // taken over, and database, named in neither, staying disabled.
    HttpServer server = serve(200, "{\"logLevel\":\"DEBUG\",\"sensitiveAttributes\":[\".*token\"],"
      + "\"implementations\":{\"mendixLog\":{\"enabled\":true}}}");
    try {
      AuditLoggerConfig config = new AuditLoggerConfig();
      config.parseJson("{\"externalConfig\":\"" + url(server) + "\",\"logLevel\":\"ERROR\"}");

      assertEquals(LogLevel.ERROR, config.getLogLevel());
      assertEquals(List.of(".*token"), patterns(config.getSensitiveAttributes()));
      assertTrue(config.getMendixLogEnabled());
      assertFalse(config.getDatabaseLogEnabled());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void refusesBadExternalConfig() throws Exception {
    AuditLoggerConfig config = new AuditLoggerConfig();
    // The scheme check fails before any fetch is tried, and the message names the required http(s)
    // prefix.
    RuntimeException notHttp = assertThrows(RuntimeException.class, () -> config.parseJson("{\"externalConfig\":\"file:///etc/passwd\"}"));
    assertTrue(notHttp.getMessage().contains("externalConfig should start with http(s)://"), notHttp.getMessage());

    HttpServer server = serve(500, "server down");
    try {
      // The same config object is reused; a non-200 reply must surface both the status and the
      // body text.
      RuntimeException status = assertThrows(RuntimeException.class, () -> config.parseJson("{\"externalConfig\":\"" + url(server) + "\"}"));
      assertTrue(status.getMessage().contains("status: 500, content: server down"), status.getMessage());
    } finally {
      // stop(0) closes the server at once, without waiting for open exchanges.
      server.stop(0);
    }
  }
}
