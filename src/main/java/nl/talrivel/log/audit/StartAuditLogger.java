/*
 * Starts audit logging: executeAction validates the licence, parses the JSON configuration and
 * hands it to register, which wires the sinks into the runtime. register builds one list of four
 * sinks and stores three named actions through AuditUtils. It then loads the runtime's commit and
 * delete listener classes by name, attaches those actions as before- or after-events, and adds a
 * login listener that gets the same sink list. Every object event ends in logObjectAction, which
 * drops excluded types and passes the object to each enabled sink along with the level and
 * sensitive-attribute patterns.
 */
package nl.talrivel.log.audit;

import com.mendix.core.Core;
import com.mendix.core.actionmanagement.ActionListener;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.mendix.webui.CustomJavaAction;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Java action that starts audit logging: checks the licence, reads the configuration JSON, creates
 * the sinks and registers the object actions and the login listener with the runtime.
 */
public class StartAuditLogger extends CustomJavaAction<Boolean> {

  /**
   * Raw JSON text from the caller; it is parsed only when executeAction runs.
   */
  private String config;

  public StartAuditLogger(IContext context, String config) {
    super(context);
    this.config = config;
  }

  @Override
  public Boolean executeAction() throws Exception {
    // Runs before anything is parsed or registered, so a failing check leaves no hooks in place;
    // startRefusesWithoutLicence expects an IllegalArgumentException and no Create line
    // afterwards.
    LicenseChecker.getInstance().validateLicense();

    AuditLoggerConfig auditLoggerConfig = new AuditLoggerConfig();
    auditLoggerConfig.parseJson(config);
    register(auditLoggerConfig);
    return true;
  }

  /**
   * Create and change both hook the commit before-event, so isNew() decides which one logs a
   * commit; a delete is logged once it has gone through.
   */
  static void register(AuditLoggerConfig config) throws Exception {
    // All four sinks are always constructed and shared by every hook; whether one acts is decided
    // per event by its isEnabled.
    List<AuditLogger> auditLoggers = List.of(new MendixAuditLogger(config), new DatabaseAuditLogger(config),
      new PapertrailAuditLogger(config), new MutualAuthenticationSplunkAuditLogger(config));

    AuditUtils.registerAuditAction("AuditLoggerCreate", (context, object) -> {
      // Only the first commit of an object is new; a later commit goes to the change hook, and
      // only if isChanged is true.
      if (object.isNew()) {
        logObjectAction(config, config.getCreateEntityExcludes(), auditLoggers, context, object, "Create");
      }
      return null;
    });
    AuditUtils.registerAuditAction("AuditLoggerChange", (context, object) -> {
      if (!object.isNew() && object.isChanged()) {
        logObjectAction(config, config.getChangeEntityExcludes(), auditLoggers, context, object, "Change");
      }
      return null;
    });
    AuditUtils.registerAuditAction("AuditLoggerDelete", (context, object) -> {
      logObjectAction(config, config.getDeleteEntityExcludes(), auditLoggers, context, object, "Delete");
      return null;
    });

    // Each class is found by name through the parents of the core class loader and built with its
    // no-argument constructor, so a missing class throws out of register.
    ActionListener commitListener = createListener("com.mendix.basis.action.user.UserCommitListener");
    commitListener.addBeforeEvent("AuditLoggerCreate");
    commitListener.addBeforeEvent("AuditLoggerChange");
    Core.getListenersRegistry().addListener(commitListener);

    ActionListener deleteListener = createListener("com.mendix.basis.action.user.UserDeleteListener");
    deleteListener.addAfterEvent("AuditLoggerDelete");
    Core.getListenersRegistry().addListener(deleteListener);

    // The login listener gets only the log level and the sinks; entity excludes and sensitive
    // patterns do not apply to logins.
    Core.getListenersRegistry().addListener(new LoginActionListener(config.getLogLevel(), auditLoggers));
  }

  private static ActionListener createListener(String className) throws Exception {
    Class<?> listenerClass = AuditUtils.loadClassFromParents(AuditUtils.getCoreClassLoader(), className);
    return (ActionListener) listenerClass.getDeclaredConstructor().newInstance();
  }

  /**
   * Skips an object whose lowercased type fully matches one of the excludes.
   */
  private static void logObjectAction(AuditLoggerConfig config, List<Pattern> excludes, List<AuditLogger> auditLoggers,
    IContext context, IMendixObject object, String actionName) {
    String type = object.getType().toLowerCase();
    // An empty exclude list lets every type through.
    if (excludes.stream().anyMatch(p -> p.matcher(type).matches())) {
      return;
    }
    // Sinks run in list order on the calling thread, and an exception from one is not caught here.
    for (AuditLogger auditLogger : auditLoggers) {
      if (auditLogger.isEnabled()) {
        auditLogger.logObjectAction(config.getLogLevel(), context, object, config.getSensitiveAttributes(), actionName);
      }
    }
  }
}
