/*
 * Sends audit events for object changes and logins as JSON text to a Splunk HTTP Event Collector.
 * The constructor reads the enabled flag from the config. When the flag is set, it builds one
 * sender from the configured URL and token and registers an error callback. Both log methods
 * format the event with the inherited JSON formatters and pass the resulting string to that shared
 * sender.
 */
package nl.talrivel.log.audit;

import com.mendix.core.action.user.LoginAction;
import com.mendix.logging.LogLevel;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.splunk.logging.HttpEventCollectorErrorHandler;
import com.splunk.logging.HttpEventCollectorSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * This AuditLogger implementation passes the object and login events to a Splunk HTTP Event Collector
 */

public class SplunkAuditLogger extends AuditLogger {
    /**
     * Read from the config once, in the constructor, and returned unchanged by isEnabled().
     */
    private Boolean isEnabled;

    // Splunk HEC
    private HttpEventCollectorSender httpEventCollectorSender;

    public SplunkAuditLogger(AuditLoggerConfig auditLoggerConfig) {
        super(auditLoggerConfig);

        isEnabled = auditLoggerConfig.getSplunkEnabled();
        if (isEnabled) {
            // Instantiate Splunk HEC sender
            String channel = null;
            String type = null;
            String sendMode = null;
            long batchInterval = 0;
            long batchCount = 0;
            long batchSize = 0;
            Map<String, String> metadata = new HashMap<String, String>();
            // Channel, type and send mode stay null, the batch values stay zero and metadata stays
            // empty; all of them go to the sender exactly as set here.
            HttpEventCollectorSender.TimeoutSettings timeoutSettings = new HttpEventCollectorSender.TimeoutSettings();

            // Fetched through the overridable getters, so a subclass can supply other values;
            // these run inside this constructor, before any subclass field initializers.
            String token = getToken();
            String url = getUrl();
            this.httpEventCollectorSender = new HttpEventCollectorSender(url, token, channel, type, batchInterval,
                    batchCount, batchSize, sendMode, metadata, timeoutSettings);

            // Error reporting
            HttpEventCollectorErrorHandler.onError(new SplunkErrorCallback(auditLoggerConfig, getLogger()));

            getLogger().log(LogLevel.WARNING, "Registered Splunk AuditLogger implementation");
        }
    }

    protected String getUrl() {
        return getAuditLoggerConfig().getSplunkUrl();
    }

    protected String getToken() {
        return getAuditLoggerConfig().getSplunkToken();
    }

    @Override
    public void logObjectAction(LogLevel logLevel, IContext context, IMendixObject mendixObject, List sensitiveAttributes,
            String action) {

        // The formatter receives sensitiveAttributes along with the object, and its JSON result is
        // sent as one event string.
        httpEventCollectorSender.send(formatObjectActionAsJson(logLevel, context, mendixObject, sensitiveAttributes, action).toString());
    }

    @Override
    public void logLoginAction(LogLevel logLevel, LoginAction action, IMxRuntimeRequest mxRuntimeRequest) {
        // Login events follow the same path: format as JSON, convert to a string, then send
        // through the shared sender.
        httpEventCollectorSender.send(formatLoginActionAsJson(logLevel, action, mxRuntimeRequest).toString());
    }

    @Override
    public Boolean isEnabled() {
        return isEnabled;
    }
}
