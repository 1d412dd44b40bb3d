/*
 * Rate-limits reports of failures that the Splunk library passes to its error handler. The limit
 * defaults to one hour and can be overridden by "logLimiterInSeconds" in the "splunk" object of
 * the configured implementations. A failure is written to standard error and to the Mendix log
 * node only when nothing has been logged yet or more than the limit has passed since the last
 * report.
 */
package nl.talrivel.log.audit;

import com.mendix.logging.ILogNode;
import com.splunk.logging.HttpEventCollectorErrorHandler;
import com.splunk.logging.HttpEventCollectorEventInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.json.JsonObject;

public class SplunkErrorCallback implements HttpEventCollectorErrorHandler.ErrorCallback {

    private long logLimiterInSeconds = 3600L;
    private Instant lastLoggedMessage;
    private ILogNode logger;

    public SplunkErrorCallback(AuditLoggerConfig auditLoggerConfig, ILogNode logger) {
        JsonObject implementations = auditLoggerConfig.getImplementations();
        if (implementations != null && implementations.containsKey("splunk")) {
            JsonObject implementation = implementations.getJsonObject("splunk");
            if (implementation != null && implementation.containsKey("logLimiterInSeconds")) {
                logLimiterInSeconds = implementation.getInt("logLimiterInSeconds");
            }
        }

        this.logger = logger;
    }

    /**
     * With a 3600 s limit and a last report at 10:00:00, a failure at 10:59:59 (3599 s) is dropped
     * and one at 11:00:01 (3601 s) is logged; exactly 3600 s is also dropped.
     */
    public void error(List<HttpEventCollectorEventInfo> data, Exception ex) {
        // in case of error, errors are logged at most once per logLimiterInSeconds (one hour by default)
        if (lastLoggedMessage == null || Duration.between(lastLoggedMessage, Instant.now()).getSeconds() > logLimiterInSeconds) {
            String message = ex.getMessage();
            // Server errors carry the collector's reply, which is appended to the message.
            if (ex instanceof HttpEventCollectorErrorHandler.ServerErrorException) {
                message = message + ", reply = " + ((HttpEventCollectorErrorHandler.ServerErrorException) ex).getReply();
            }

            System.err.println(message);
            logger.error(message, ex);
            // The timestamp changes only when a message is logged, so dropped failures do not
            // extend the quiet window.
            lastLoggedMessage = Instant.now();
        }
    }
}
