/*
 * Sends audit events to a Splunk HTTP Event Collector over a mutually authenticated connection.
 * When the configuration enables Splunk, the constructor builds a batching sender tagged with
 * host, project and source type metadata, turns off the sender's own logging and registers a
 * shared error callback. The two log methods turn events into JSON through the base class helpers
 * and pass the text to that sender.
 */
package nl.talrivel.log.audit;

import com.mendix.core.Core;
import com.mendix.core.action.user.LoginAction;
import com.mendix.logging.LogLevel;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.splunk.logging.HttpEventCollectorErrorHandler;
import com.splunk.logging.HttpEventCollectorSender;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MutualAuthenticationSplunkAuditLogger extends AuditLogger {

    private Boolean isEnabled;
    private HttpEventCollectorSender httpEventCollectorSender;

    public MutualAuthenticationSplunkAuditLogger(AuditLoggerConfig auditLoggerConfig) {
        super(auditLoggerConfig);

        this.isEnabled = auditLoggerConfig.getSplunkEnabled();
        if (this.isEnabled) {
            // Channel, type and send mode are passed to the sender as null.
            String channel = null;
            String type = null;
            String sendMode = null;
            // Batch limits given to the sender: a 10000 ms interval, 10 events and 10240 bytes.
            long batchInterval = 10000L;
            long batchCount = 10L;
            long batchSize = 10240L;

            HttpEventCollectorSender.TimeoutSettings timeoutSettings = new HttpEventCollectorSender.TimeoutSettings();

            // Token and URL come through protected getters, so a subclass can point the sender at
            // another collector without changing this constructor.
            String token = getToken();
            String url = getUrl();
            httpEventCollectorSender = new HttpEventCollectorSender(url, token, channel, type, batchInterval, batchCount, batchSize, sendMode, getMetadata(), timeoutSettings);
            httpEventCollectorSender.setEnableLogging(false);
            httpEventCollectorSender.setConfigureHttpClientForMutualAuthentication(true);

            // Set a basic ErrorCallback
            HttpEventCollectorErrorHandler.onError(new SplunkErrorCallback(auditLoggerConfig, getLogger()));

            // Indicate we have this special implementation available
            this.getLogger().log(LogLevel.WARNING, "Registered Splunk AuditLogger implementation with Mutual Authentication");
        }
    }


    /**
     * Tags every event with the host of the application root URL, the project id as source and the
     * fixed source type "mendix".
     */
    private Map<String, String> getMetadata() {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("host", getHost());
        metadata.put("source", Core.getProjectId().toString());
        metadata.put("sourcetype", "mendix");
        return metadata;
    }

    /**
     * A root URL with scheme, host and port yields only the host name; a malformed URL becomes a
     * RuntimeException, which makes the constructor fail.
     */
    private String getHost() {
        try {
            String applicationRootUrl = Core.getConfiguration().getApplicationRootUrl();
            URL url = new URL(applicationRootUrl);
            return url.getHost();
        }
        catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void logObjectAction(LogLevel logLevel, IContext context, IMendixObject mendixObject, List sensitiveAttributes, String action) {
        // The event is handed to the sender as a JSON string, and the sender groups events using
        // the batch limits set in the constructor.
        httpEventCollectorSender.send(formatObjectActionAsJson(logLevel, context, mendixObject, sensitiveAttributes, action).toString());
    }

    @Override
    public void logLoginAction(LogLevel logLevel, LoginAction action, IMxRuntimeRequest req) {
        httpEventCollectorSender.send(formatLoginActionAsJson(logLevel, action, req).toString());
    }

    public Boolean isEnabled() {
        return isEnabled;
    }

    protected String getUrl() {
        return getAuditLoggerConfig().getSplunkUrl();
    }

    protected String getToken() {
        return getAuditLoggerConfig().getSplunkToken();
    }

}
