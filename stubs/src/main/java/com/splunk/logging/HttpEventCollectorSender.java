// Stand-in for the Splunk logging library (com.splunk.logging, not served): a small HEC sender, only what this module calls.
package com.splunk.logging;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * POSTs events as HEC JSON to url/services/collector/event. A batch goes out once it holds
 * batchCount events or batchSize bytes, or batchInterval ms after its first event; all three 0
 * sends each event at once.
 */
public class HttpEventCollectorSender {

  public static class TimeoutSettings {
    public long connectTimeout = 3000;
    public long callTimeout = 10000;
  }

  private final String url;
  private final String token;
  private final long batchInterval;
  private final long batchCount;
  private final long batchSize;
  private final Map<String, String> metadata;
  private final TimeoutSettings timeoutSettings;
  private final List<HttpEventCollectorEventInfo> batch = new ArrayList<>();
  private final StringBuilder body = new StringBuilder();
  private final Timer timer = new Timer(true);
  private TimerTask flushTask;
  private boolean mutualAuthentication;

  /**
   * This stub ignores the channel, type and sendMode arguments, unlike the Splunk library, which
   * uses them.
   */
  public HttpEventCollectorSender(String url, String token, String channel, String type, long batchInterval, long batchCount,
      long batchSize, String sendMode, Map<String, String> metadata, TimeoutSettings timeoutSettings) {
    this.url = url.replaceAll("/+$", "") + "/services/collector/event";
    this.token = token;
    this.batchInterval = batchInterval;
    this.batchCount = batchCount;
    this.batchSize = batchSize;
    this.metadata = metadata;
    this.timeoutSettings = timeoutSettings;
  }

  public void setEnableLogging(boolean enableLogging) {
  }

  public void setConfigureHttpClientForMutualAuthentication(boolean mutualAuthentication) {
    this.mutualAuthentication = mutualAuthentication;
  }

  public synchronized void send(String message) {
    JsonObjectBuilder event = Json.createObjectBuilder()
      .add("time", System.currentTimeMillis() / 1000.0)
      .add("event", message);
    metadata.forEach(event::add);
    batch.add(new HttpEventCollectorEventInfo(message));
    body.append(event.build());
    if ((batchCount == 0 && batchSize == 0 && batchInterval == 0) || (batchCount > 0 && batch.size() >= batchCount)
        || (batchSize > 0 && body.length() >= batchSize)) {
      flush();
    } else if (flushTask == null && batchInterval > 0) {
      flushTask = new TimerTask() {
        public void run() {
          flush();
        }
      };
      timer.schedule(flushTask, batchInterval);
    }
  }

  /**
   * This stub posts synchronously on the thread that calls send, or on the timer thread, and holds
   * the lock while it does, so send waits on the network. The Splunk library sends through its
   * HTTP client asynchronously.
   */
  private synchronized void flush() {
    if (flushTask != null) {
      flushTask.cancel();
      flushTask = null;
    }
    if (batch.isEmpty()) {
      return;
    }
    List<HttpEventCollectorEventInfo> events = new ArrayList<>(batch);
    String payload = body.toString();
    batch.clear();
    body.setLength(0);
    try {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      if (mutualAuthentication && conn instanceof HttpsURLConnection) {
        ((HttpsURLConnection) conn).setSSLSocketFactory(clientCertificateContext().getSocketFactory());
      }
      conn.setConnectTimeout((int) timeoutSettings.connectTimeout);
      conn.setReadTimeout((int) timeoutSettings.callTimeout);
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Authorization", "Splunk " + token);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(payload.getBytes(StandardCharsets.UTF_8));
      }
      int status = conn.getResponseCode();
      if (status < 200 || status > 299) {
        InputStream error = conn.getErrorStream();
        String reply = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
        HttpEventCollectorErrorHandler.error(events, new HttpEventCollectorErrorHandler.ServerErrorException(status, reply));
      } else {
        conn.getInputStream().readAllBytes();
      }
      conn.disconnect();
    } catch (Exception e) {
      HttpEventCollectorErrorHandler.error(events, e);
    }
  }

  /**
   * Presents the client certificate of the JVM's key store (javax.net.ssl.keyStore).
   */
  private static SSLContext clientCertificateContext() throws Exception {
    String type = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
    char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
    KeyStore keyStore = KeyStore.getInstance(type);
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    return context;
  }
}
