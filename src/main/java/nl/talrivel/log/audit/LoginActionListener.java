/*
 * Hooks into LoginAction and forwards each one, with the log level fixed at construction, to every
 * audit logger whose isEnabled returns true, in list order. The client request is fetched through
 * AuditUtils from the action's login handler, where it arrives as a Scala Option. If the handler
 * or the request lookup yields null, nothing is logged.
 */
package nl.talrivel.log.audit;

import com.mendix.core.action.user.LoginAction;
import com.mendix.logging.LogLevel;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.ICoreAction;
import com.mendix.systemwideinterfaces.core.UserActionListener;

import java.util.List;

import scala.Option;

public final class LoginActionListener extends UserActionListener<LoginAction> {
  private List<AuditLogger> auditLoggers;
  private LogLevel logLevel;

  public LoginActionListener(LogLevel logLevel, List<AuditLogger> auditLoggers) {
    super(LoginAction.class);
    this.logLevel = logLevel;
    this.auditLoggers = auditLoggers;
  }

  private boolean handleLogin(LoginAction action) {
    try {

      Object loginHandler = AuditUtils.getLoginHandler(action);
      if (loginHandler == null) {
        return true;
      }

      Object currentRequestObj = AuditUtils.getCurrentRequest(loginHandler);
      if (currentRequestObj == null) {
        return true;
      }

      IMxRuntimeRequest currentRequest = null;
      // Any other type, or an empty Option, leaves the request null, which getRemoteAddress prints
      // as "N/A".
      if (currentRequestObj instanceof Option) {
        Option currentRequestOpt = (Option) currentRequestObj;
        if (currentRequestOpt.nonEmpty()) {
          currentRequest = (IMxRuntimeRequest) currentRequestOpt.getOrElse(null);
        }
      }

      for (AuditLogger auditLogger : auditLoggers) {
        if (auditLogger.isEnabled()) {
          auditLogger.logLoginAction(logLevel, action, currentRequest);
        }
      }

      return true;

    } catch (Exception e) {
      // Every path that completes returns true; a failure in one logger skips the remaining
      // loggers and is rethrown with its message.
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public final boolean check(ICoreAction action) {
    return handleLogin((LoginAction) action);
  }
}
