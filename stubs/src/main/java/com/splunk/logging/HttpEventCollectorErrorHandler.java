// Stand-in for the Splunk logging library (com.splunk.logging, not served): a small HEC sender, only what this module calls.
package com.splunk.logging;

import java.util.List;

/**
 * Hands failed sends to the one callback set with onError.
 */
public class HttpEventCollectorErrorHandler {

  public interface ErrorCallback {
    void error(List<HttpEventCollectorEventInfo> data, Exception ex);
  }

  /**
   * A reply from the collector that is not 2xx; the reply holds its body.
   */
  public static class ServerErrorException extends Exception {
    private final String reply;

    public ServerErrorException(int status, String reply) {
      super("Server error, status " + status);
      this.reply = reply;
    }

    public String getReply() {
      return reply;
    }
  }

  private static ErrorCallback errorCallback;

  public static void onError(ErrorCallback callback) {
    errorCallback = callback;
  }

  public static void error(List<HttpEventCollectorEventInfo> data, Exception ex) {
    if (errorCallback != null) {
      errorCallback.error(data, ex);
    }
  }
}
