/*
 * Persists audit events to a relational database through Hibernate, as an implementation of the
 * audit logger. The constructor reads connection settings from the config and builds a session
 * factory only when database logging is enabled. It combines the properties from
 * createHibernateConfiguration with the default configuration resource. Each log call turns the
 * runtime event into an entity through a format method, capping long strings at 2048 characters,
 * and persists it. The session factory is shared by all calls, while a session is opened and
 * closed for each event.
 */
package nl.talrivel.log.audit;

import com.mendix.core.action.user.LoginAction;
import com.mendix.logging.LogLevel;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.time.Instant;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import nl.talrivel.log.audit.model.ChangedMember;
import nl.talrivel.log.audit.model.IdentityAttribute;
import nl.talrivel.log.audit.model.ObjectAction;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class DatabaseAuditLogger extends AuditLogger {
    /**
     * Read once from the config in the constructor and never reassigned afterwards.
     */
    private Boolean isEnabled;

    /**
     * Left null when database logging is disabled, because it is assigned only in the enabled
     * branch of the constructor.
     */
    private SessionFactory sessionFactory;

    public DatabaseAuditLogger(AuditLoggerConfig auditLoggerConfig) {
        super(auditLoggerConfig);

        this.isEnabled = auditLoggerConfig.getDatabaseLogEnabled();
        if (this.isEnabled) {
            this.getLogger().log(LogLevel.WARNING, "Registered Database AuditLogger implementation");

            String jdbcUrl = auditLoggerConfig.getDatabaseJdbc();
            String username = auditLoggerConfig.getDatabaseUsername();
            String password = auditLoggerConfig.getDatabasePassword();

            // configure() with no arguments also loads the default Hibernate configuration
            // resource from the classpath, on top of the properties already set by
            // createHibernateConfiguration.
            sessionFactory = createHibernateConfiguration(jdbcUrl, username, password)
                .configure()
                .buildSessionFactory();
        }
    }

    @Override
    public void logObjectAction(LogLevel logLevel, IContext context, IMendixObject mendixObject, List sensitiveAttributes, String action) {
        // Each audit event gets its own session and transaction and is committed on its own; on a
        // failure the transaction is rolled back, the session closed and the exception rethrown.
        Session session = sessionFactory.openSession();

        try {
            session.beginTransaction();

            ObjectAction objectAction = formatObjectActionAsObject(logLevel, context, mendixObject, sensitiveAttributes, action);

            session.persist(objectAction);

            session.getTransaction().commit();
        } catch (RuntimeException e) {
            // A commit that fails may already have ended the transaction, so rollback is attempted
            // only while it is still active; the original exception is rethrown either way.
            if (session.getTransaction().isActive())
                session.getTransaction().rollback();
            throw e;
        } finally {
            session.close();
        }
    }

    @Override
    public void logLoginAction(LogLevel logLevel, LoginAction action, IMxRuntimeRequest mxRuntimeRequest) {
        // Same per-event session and transaction handling as logObjectAction, applied to a login
        // record.
        Session session = sessionFactory.openSession();

        try {
            session.beginTransaction();

            nl.talrivel.log.audit.model.LoginAction loginAction = formatLoginActionAsObject(logLevel, action, mxRuntimeRequest);

            session.persist(loginAction);

            session.getTransaction().commit();
        } catch (RuntimeException e) {
            if (session.getTransaction().isActive())
                session.getTransaction().rollback();
            throw e;
        } finally {
            session.close();
        }
    }

    @Override
    public Boolean isEnabled() {
        return this.isEnabled;
    }

        /**
         * Only sets properties and opens no connection; a null username or password is skipped
         * rather than set. Any exception here, including the one a null jdbcUrl causes, is
         * rethrown wrapped in a RuntimeException with the same message.
         */
        protected Configuration createHibernateConfiguration(String jdbcUrl, String username, String password) {
        try {
            Configuration configuration = new Configuration();

            // Set the properties
            if (username != null)
                configuration.setProperty("hibernate.connection.username", username);
            if (password != null)
                configuration.setProperty("hibernate.connection.password", password);
            configuration.setProperty("hibernate.connection.url", jdbcUrl);
            // "update" lets Hibernate create or alter tables to match the mapped entities when the
            // factory is built, without dropping existing tables.
            configuration.setProperty("hibernate.hbm2ddl.auto", "update");
            configuration.setProperty("hibernate.connection.autocommit", "true");
            configuration.setProperty("hibernate.show_sql", "false");

            // Determine the dialect based on the JDBC URL
            if (jdbcUrl.startsWith("jdbc:postgresql")) {
                configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
            } else {
                configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
            }

            return configuration;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    protected nl.talrivel.log.audit.model.LoginAction formatLoginActionAsObject(LogLevel logLevel, LoginAction action, IMxRuntimeRequest mxRuntimeRequest) {
        nl.talrivel.log.audit.model.LoginAction loginAction = new nl.talrivel.log.audit.model.LoginAction();
        loginAction.setTimestamp(Instant.now());
        // The action name is fixed, so every login record carries the same action text regardless
        // of logLevel.
        loginAction.setAction("LoginAction");
        loginAction.setIpAddress(getRemoteAddress(mxRuntimeRequest));
        loginAction.setUsername(action.getUserName());
        loginAction.setPath(capString(getActionStack(action.getContext())));

        return loginAction;
    }

    protected ObjectAction formatObjectActionAsObject(LogLevel logLevel, IContext context, IMendixObject mendixObject, List<Pattern> sensitiveAttributes, String action) {
        ObjectAction objectAction = new ObjectAction();
        objectAction.setTimestamp(Instant.now());
        objectAction.setAction(action);
        objectAction.setMendixObjectType(mendixObject.getType());
        objectAction.setMendixObjectId(mendixObject.getId().toLong());
        // When the context carries no runtime request, null is passed on as the request.
        objectAction.setIpAddress(getRemoteAddress(context.getRuntimeRequest().orElse(null)));
        objectAction.setUsername(getUserName(context));
        objectAction.setRoles(getRoles(context));
        objectAction.setPath(capString(getActionStack(context)));

        // Produces one entry per identity attribute of the object. An attribute whose value is
        // null maps to a null element, and that element stays in the list.
        List<IdentityAttribute> identityAttributes = getIdentityAttributes(mendixObject).stream().map(metaPrimitive -> {
            String attributeName = metaPrimitive.getName();
            Object value = getValue(mendixObject, context, attributeName, sensitiveAttributes);

            if (value == null)
                return null;

            IdentityAttribute identityAttribute = new IdentityAttribute();
            identityAttribute.setName(attributeName);
            identityAttribute.setValue(capString(value.toString()));

            return identityAttribute;
        }).collect(Collectors.toList());

        objectAction.setIdentityAttributes(identityAttributes);

        // Only members changed in this context are recorded, each with its before and after value.
        // A null value becomes an empty string, so capString never receives null from here.
        List<ChangedMember> changedMembers = getOnlyChangedMembers(context, mendixObject).stream().map(mendixObjectMember -> {
            String attributeName = mendixObjectMember.getName();
            Object originalValue = getOriginalValue(mendixObject, mendixObjectMember, context, sensitiveAttributes);
            Object value = getValue(mendixObject, mendixObjectMember, context, sensitiveAttributes);

            ChangedMember changedMember = new ChangedMember();
            changedMember.setName(attributeName);
            changedMember.setOriginalValue(capString(originalValue != null ? originalValue.toString() : ""));
            changedMember.setNewValue(capString(value != null ? value.toString() : ""));

            return changedMember;
        }).collect(Collectors.toList());

        objectAction.setChangedMembers(changedMembers);

        return objectAction;
    }

    /**
     * Truncates to the first 2048 characters. For example, a 3000-character value keeps characters
     * 0 to 2047, while a value of 2048 characters or fewer is returned unchanged.
     */
    private String capString(String inputString) {
        int maxLength = 2048;

        if (inputString.length() > maxLength) {
            return inputString.substring(0, maxLength);
        }

        return inputString;
    }
}
