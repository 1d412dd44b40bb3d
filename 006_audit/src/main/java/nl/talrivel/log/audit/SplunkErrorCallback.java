package nl.talrivel.log.audit;

import com.mendix.logging.ILogNode;
import com.splunk.logging.HttpEventCollectorErrorHandler;
import com.splunk.logging.HttpEventCollectorEventInfo;

import java.util.List;

public class SplunkErrorCallback implements HttpEventCollectorErrorHandler.ErrorCallback {

    private ILogNode logger;

    public SplunkErrorCallback(ILogNode logger) {
        this.logger = logger;
    }

    @Override
    public void error(List<HttpEventCollectorEventInfo> httpEventCollectorEventInfo, Exception exception) {
        // The message may be null, and concatenation then yields "null, reply = ...".
        String errorMessage = exception.getMessage();
        // Only server errors carry the collector's reply text.
        if (exception instanceof HttpEventCollectorErrorHandler.ServerErrorException) {
            String reply = ((HttpEventCollectorErrorHandler.ServerErrorException) exception).getReply();
            errorMessage += ", reply = " + reply;
        }
        //Also print to the console
        System.err.println(errorMessage);
        // The exception is passed along so its stack trace reaches the log too.
        logger.error(errorMessage,exception);
    }
}
