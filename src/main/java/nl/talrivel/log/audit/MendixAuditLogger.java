/*
 * Sends audit entries for object actions and logins to the logger from getLogger, at the caller's
 * level, using the inherited formatters. Whether it is enabled is read once from the config at
 * construction.
 */
package nl.talrivel.log.audit;

import com.mendix.core.action.user.LoginAction;
import com.mendix.logging.LogLevel;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.util.List;

public class MendixAuditLogger extends AuditLogger {

  private Boolean isEnabled;

  public MendixAuditLogger(AuditLoggerConfig auditLoggerConfig) {
    super(auditLoggerConfig);
    this.isEnabled = auditLoggerConfig.getMendixLogEnabled();
    // A null config value makes this unboxing throw.
    if (isEnabled) {
      getLogger().log(LogLevel.WARNING, "Registered Mendix AuditLogger implementation");
    }
  }

  @Override
  public void logObjectAction(LogLevel level, IContext context, IMendixObject object, List sensitiveAttributes, String action) {
    // Logs whatever isEnabled holds.
    getLogger().log(level, formatObjectAction(level, context, object, sensitiveAttributes, action));

  }

  @Override
  public void logLoginAction(LogLevel level, LoginAction loginAction, IMxRuntimeRequest mxRuntimeRequest) {
    getLogger().log(level, formatLoginAction(level, loginAction, mxRuntimeRequest));
  }

  @Override
  public Boolean isEnabled() {
    return isEnabled;
  }
}
