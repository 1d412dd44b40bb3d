// Stand-in for the Splunk logging library (com.splunk.logging, not served): a small HEC sender, only what this module calls.
package com.splunk.logging;

/**
 * One event that was handed to the sender.
 */
public class HttpEventCollectorEventInfo {

  private final String message;

  public HttpEventCollectorEventInfo(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
