/*
 * Sends audit records to Papertrail as syslog messages over SSL TCP. The constructor reads the
 * enabled flag from the config. Only when it is set does it build a syslog client from the
 * configured host and port, named after the application's host. Each log method maps the Mendix
 * level to a syslog severity and renders the record as JSON with the inherited formatters. It then
 * writes that JSON to the client, which stays null when disabled, so the log methods require
 * isEnabled to be true.
 */
package nl.talrivel.log.audit;

import com.mendix.core.Core;
import com.mendix.core.action.user.LoginAction;
import com.mendix.logging.LogLevel;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;

import java.net.URL;
import java.util.List;

import org.productivity.java.syslog4j.SyslogConfigIF;
import org.productivity.java.syslog4j.SyslogConstants;
import org.productivity.java.syslog4j.SyslogIF;
import org.productivity.java.syslog4j.impl.net.tcp.ssl.SSLTCPNetSyslogConfig;

public class PapertrailAuditLogger extends AuditLogger {

	private SyslogIF syslog;
	private Boolean isEnabled;

	public PapertrailAuditLogger(AuditLoggerConfig auditLoggerConfig) {
		super(auditLoggerConfig);

		isEnabled = auditLoggerConfig.getPapertrailEnabled();

		// The flag is unboxed here, so a disabled logger skips all network setup and keeps syslog
		// null.
		if (isEnabled) {
			try {
				String applicationRootUrl = Core.getConfiguration().getApplicationRootUrl();
				URL url = new URL(applicationRootUrl);

				SyslogConfigIF syslogConfig = new SSLTCPNetSyslogConfig();
				syslogConfig.setHost(getPapertrailHost());
				syslogConfig.setPort(getPapertrailPort());
				// Only the host part of the root URL is used as ident, without scheme, port or
				// path.
				syslogConfig.setIdent(url.getHost());

				synchronized (this) {
					Class<?> syslogClass = syslogConfig.getSyslogClass();
					// The config reports which client class to use; it is created through its
					// no-argument constructor.
					syslog = (SyslogIF) syslogClass.getDeclaredConstructor().newInstance();
					syslog.initialize(syslogClass.getSimpleName(), syslogConfig);
				}

				getLogger().log(LogLevel.WARNING, "Registered Papertrail AuditLogger implementation");
			} catch (Exception e) {
				// A malformed root URL or a failed client setup is rethrown unchecked, so
				// construction fails.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Protected, so a subclass can override where the host and port come from.
	 */
	protected String getPapertrailHost() {
		return getAuditLoggerConfig().getPapertrailHost();
	}

	protected Integer getPapertrailPort() {
		return getAuditLoggerConfig().getPapertrailPort();
	}

	public void logObjectAction(LogLevel logLevel, IContext context, IMendixObject mendixObject, List sensitiveAttributes, String action) {
		int sysLogLevel = getSysLogLevel(logLevel);
		String json = formatObjectActionAsJson(logLevel, context, mendixObject, sensitiveAttributes, action).toString();
		// Needs a client from the constructor, which exists only when the logger is enabled.
		syslog.log(sysLogLevel, json);
	}

	public void logLoginAction(LogLevel logLevel, LoginAction action, IMxRuntimeRequest mxRuntimeRequest) {
		int sysLogLevel = getSysLogLevel(logLevel);
		String json = formatLoginActionAsJson(logLevel, action, mxRuntimeRequest).toString();
		syslog.log(sysLogLevel, json);
	}

	public Boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * Maps to syslog severities, where a lower number is more severe. INFO becomes NOTICE (5) and
	 * DEBUG becomes INFO (6), one step below their usual names. NONE and any unlisted level become
	 * EMERGENCY (0), the most severe value.
	 */
	private int getSysLogLevel(LogLevel logLevel) {
		switch (logLevel) {
			case CRITICAL:
				return SyslogConstants.LEVEL_CRITICAL;
			case DEBUG:
				return SyslogConstants.LEVEL_INFO;
			case ERROR:
				return SyslogConstants.LEVEL_ERROR;
			case INFO:
				return SyslogConstants.LEVEL_NOTICE;
			case NONE:
				return SyslogConstants.LEVEL_EMERGENCY;
			case TRACE:
				return SyslogConstants.LEVEL_DEBUG;
			case WARNING:
				return SyslogConstants.LEVEL_WARN;
			default:
				return SyslogConstants.LEVEL_EMERGENCY;
		}
	}

}
