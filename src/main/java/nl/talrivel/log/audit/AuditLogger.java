/*
 * Base for audit sinks. A subclass supplies isEnabled, logObjectAction and logLoginAction, and
 * builds its output from the protected helpers here, either as a multi-line text message or as a
 * JSON object. Both object formats carry the entity type and id, the user with roles, the client
 * address, the identity attributes, the changed attributes and the action path from AuditUtils.
 * Identity attributes are picked by matching lowercased attribute names against one static pattern
 * list shared by every instance. Sensitive attributes are decided by the caller's pattern list and
 * shown as "hidden".
 */
package nl.talrivel.log.audit;

import com.mendix.core.action.user.LoginAction;
import com.mendix.logging.ILogNode;
import com.mendix.logging.LogLevel;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.IMendixObject;
import com.mendix.systemwideinterfaces.core.IMendixObjectMember;
import com.mendix.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.lang3.StringUtils;

public abstract class AuditLogger {

  /**
   * Static and shared by every logger, and only the static block adds to it. Each pattern must
   * match the whole lowercased attribute name, so "OrderCode" becomes "ordercode" and matches
   * ".*code", while "Amount" matches none.
   */
  private static List<Pattern> identityPatterns = new ArrayList<>();

  static {
    // add default 'identity' patterns
    identityPatterns.add(Pattern.compile(".*id"));
    identityPatterns.add(Pattern.compile(".*name|.*naam"));
    identityPatterns.add(Pattern.compile(".*code"));
    identityPatterns.add(Pattern.compile(".*token"));
    identityPatterns.add(Pattern.compile(".*type"));
    identityPatterns.add(Pattern.compile(".*value"));
    identityPatterns.add(Pattern.compile(".*status"));
  }

  /**
   * The formatting helpers never read this; it is only exposed through getAuditLoggerConfig, so
   * sensitivity patterns reach them as method arguments instead.
   */
  private AuditLoggerConfig config;

  public AuditLogger(AuditLoggerConfig config) {
    this.config = config;
  }

  public abstract void logObjectAction(LogLevel level, IContext context, IMendixObject object, List<Pattern> sensitiveAttributes, String actionName);

  public abstract void logLoginAction(LogLevel level, LoginAction loginAction, IMxRuntimeRequest currentRequest);

  public abstract Boolean isEnabled();

  protected ILogNode getLogger() {
    return AuditUtils.getAuditLogger();
  }

  /**
   * The identity and changed sections each start with a line separator, so an object with neither
   * stays on one line. For example, a commit of order 123 by admin with no runtime request begins
   * "Commit [MyModule.Order:123] by [admin[Administrator]]. Address: [N/A]. ", followed by the
   * sections and then the action path. The logLevel argument is not used in the text.
   */
  protected String formatObjectAction(LogLevel logLevel, IContext context, IMendixObject object, List<Pattern> sensitiveAttributes, String actionName) {

    return String.format("%s [%s:%s] by [%s]. Address: [%s]. %s%s%s",
      actionName,
      object.getType(),
      object.getId().toLong(),
      getUserNameAsString(context),
      getRemoteAddress(context.getRuntimeRequest().orElse(null)),
      getIdentityAttributesAsString(context, object, sensitiveAttributes),
      getChangedAttributes(context, object, sensitiveAttributes),
      AuditUtils.getActionPath(context));
  }

  /**
   * The user name is the one given on the LoginAction, not a session's, and a null request gives
   * the address "N/A".
   */
  protected String formatLoginAction(LogLevel logLevel, LoginAction loginAction, IMxRuntimeRequest currentRequest) {
    return String.format("Login attempt by [%s]. Address: [%s]. %s",
      loginAction.getUserName(),
      getRemoteAddress(currentRequest),
      getActionStack(loginAction.getContext()));
  }

  protected JsonObject formatLoginActionAsJson(LogLevel logLevel, LoginAction loginAction, IMxRuntimeRequest currentRequest) {

    // ISO_INSTANT writes the instant in UTC with a trailing "Z".
    DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_INSTANT;

    JsonObjectBuilder builder = Json.createObjectBuilder();

    builder.add("timestamp",  timeFormatter.format(Instant.now()));
    builder.add("action", "LoginAction");

    builder.add("ipAddress", getRemoteAddress(currentRequest));
    builder.add("username", loginAction.getUserName());
    builder.add("path", getActionStack(loginAction.getContext()));

    return builder.build();
  }

  protected String getActionStack(IContext context) {
    return AuditUtils.getActionPath(context);
  }

  /**
   * Holds the same content as formatObjectAction, but the user name and roles are separate fields,
   * and null values are handled per section as noted below.
   */
  protected JsonObject formatObjectActionAsJson(LogLevel logLevel, IContext context, IMendixObject object, List<Pattern> sensitiveAttributes, String actionName) {

    DateTimeFormatter timeFormatter = DateTimeFormatter.ISO_INSTANT;

    JsonObjectBuilder builder = Json.createObjectBuilder();

    builder.add("timestamp",  timeFormatter.format(Instant.now()));
    builder.add("action", actionName);
    builder.add("mendixObjectType", object.getType());
    builder.add("mendixObjectId", object.getId().toLong());
    builder.add("ipAddress", getRemoteAddress(context.getRuntimeRequest().orElse(null)));
    builder.add("username", getUserName(context));

    JsonArrayBuilder rolesBuilder = Json.createArrayBuilder();
    // A null role set still produces an empty "roles" array, so the key is always present.
    Set<String> roles = getRoles(context);
    if (roles != null) {
      roles.stream().forEach(r -> {
        rolesBuilder.add(r);
      });
    }
    builder.add("roles", rolesBuilder.build());

    JsonArrayBuilder identityBuilder = Json.createArrayBuilder();

    getIdentityAttributes(object)
      .stream()
      .forEach(p -> {

        String attributeName = p.getName();
        Object value = getValue(object, context, attributeName, sensitiveAttributes);
        // A value that is null or fails to read leaves the attribute out of "identity"; a
        // sensitive one appears as "hidden".
        if (value == null) {
          return;
        }

        JsonObjectBuilder identityAttributeBuilder = Json.createObjectBuilder();
        identityAttributeBuilder.add("name", attributeName);
        identityAttributeBuilder.add("value", value.toString());

        identityBuilder.add(identityAttributeBuilder.build());
      });
    builder.add("identity", identityBuilder.build());

    JsonArrayBuilder changedBuilder = Json.createArrayBuilder();

    getOnlyChangedMembers(context, object)
        .stream()
        .forEach(m -> {

          String attributeName = m.getName();
          Object originalValue = getOriginalValue(object, m, context, sensitiveAttributes);
          Object value = getValue(object, m, context, sensitiveAttributes);

          JsonObjectBuilder changedAttributeBuilder = Json.createObjectBuilder();
          changedAttributeBuilder.add("name", attributeName);
          // Here a null old or new value becomes an empty string, whereas the text format in
          // getChangedAttributes prints it as "null".
          changedAttributeBuilder.add("originalValue", originalValue != null ? originalValue.toString() : "");
          changedAttributeBuilder.add("newValue", value != null ? value.toString() : "");

          changedBuilder.add(changedAttributeBuilder.build());
        });
    builder.add("changed", changedBuilder.build());

    builder.add("path", AuditUtils.getActionPath(context));

    return builder.build();
  }

  /**
   * Only the JSON path calls this hook; getChangedAttributes asks AuditUtils directly, so
   * overriding it changes the JSON output alone.
   */
  protected List<? extends IMendixObjectMember<?>> getOnlyChangedMembers(IContext context, IMendixObject object) {
    return AuditUtils.getAuditableChanges(context, object);
  }

  /**
   * Each kept attribute becomes a "name: [value]" line indented by two tabs, so a Name of "Bolt"
   * gives "Name: [Bolt]" under a tab-indented "Identity:" heading. With no readable value left,
   * the result is an empty string and no heading is printed.
   */
  protected String getIdentityAttributesAsString(IContext context, IMendixObject object, List<Pattern> sensitiveAttributes) {

    List<? extends IMetaPrimitive> attributes = getIdentityAttributes(object);
    List<String> properties = attributes
      .stream()
      .map(p -> {
        String attributeName = p.getName();
        Object value = getValue(object, context, attributeName, sensitiveAttributes);
        if (value == null) {
          return null;
        }
        return String.format("\t\t%s: [%s]", attributeName, value);
      })
      .filter(p -> p != null)
      .collect(Collectors.toList());

    if (properties.isEmpty()) {
      return "";
    }

    return String.format("%s\tIdentity:%s%s", System.lineSeparator(), System.lineSeparator(),
      String.join(System.lineSeparator(), properties));
  }

  protected Set<String> getRoles(IContext context) {
    return context.getSession().getUserRolesNames();
  }

  /**
   * Only primitives returned by getDeclaredMetaPrimitives are checked, and an attribute is listed
   * once even when several patterns match its name.
   */
  protected List<? extends IMetaPrimitive> getIdentityAttributes(IMendixObject object) {
    return object.getMetaObject().getDeclaredMetaPrimitives().stream().filter(p -> {
      return identityPatterns.stream().anyMatch(pw -> pw.matcher(p.getName().toLowerCase()).matches());
    }).collect(Collectors.toList());
  }

  /**
   * Unlike the identity helper, nothing is caught here: an exception from reading a member reaches
   * the caller. Each line reads "name: [old] -> [new]", with "hidden" on both sides for a
   * sensitive attribute.
   */
  protected String getChangedAttributes(IContext context, IMendixObject object, List<Pattern> sensitiveAttributes) {
    List<? extends IMendixObjectMember<?>> members = AuditUtils.getAuditableChanges(context, object);

    List<String> properties = members
      .stream()
      .map(m -> {
        String attributeName = m.getName();
        Object originalValue = getOriginalValue(object, m, context, sensitiveAttributes);
        Object value = getValue(object, m, context, sensitiveAttributes);
        return String.format("\t\t%s: [%s] -> [%s]", attributeName, originalValue, value);
      })
      .filter(p -> p != null)
      .collect(Collectors.toList());

    if (properties.isEmpty()) {
      return "";
    }

    return String.format("%s\tChanged:%s%s", System.lineSeparator(), System.lineSeparator(),
      String.join(System.lineSeparator(), properties));
  }

  /**
   * The sensitive check comes first, so a masked attribute's stored value is never read here.
   */
  protected Object getOriginalValue(IMendixObject object, IMendixObjectMember<?> m, IContext context, List<Pattern> sensitiveAttributes) {
    if (isSensitive(sensitiveAttributes, object.getType(), m.getName())) {
      return "hidden";
    }
    return m.getOriginalValue(context);
  }

  /**
   * Any exception thrown while checking or reading yields null, which the identity callers treat
   * as "leave this attribute out".
   */
  protected Object getValue(IMendixObject object, IContext context, String attributeName, List<Pattern> sensitiveAttributes) {
    try {
      if (isSensitive(sensitiveAttributes, object.getType(), attributeName)) {
        return "hidden";
      }
      return object.getValue(context, attributeName);
    } catch (Exception e) {
      return null;
    }
  }

  protected Object getValue(IMendixObject object, IMendixObjectMember<?> m, IContext context, List<Pattern> sensitiveAttributes) {
    if (isSensitive(sensitiveAttributes, object.getType(), m.getName())) {
      return "hidden";
    }
    return m.getValue(context);
  }

  /**
   * The key is "<entity type>.<attribute>", lowercased, and it must match a pattern in full. For
   * example, "MyModule.Account" and "Password" give "mymodule.account.password", which
   * ".*\.password" matches. AuditLoggerConfig compiles patterns case-insensitive.
   */
  protected boolean isSensitive(List<Pattern> sensitiveAttributes, String mxType, String attribute) {
    String property = mxType + "." + attribute;
    return sensitiveAttributes.stream().anyMatch(sa -> sa.matcher(property.toLowerCase()).matches());
  }

  protected String getUserName(IContext context) {
    return context.getSession().getUserName();
  }

  /**
   * Roles are appended in Set.toString form. User admin with the single role Administrator gives
   * "admin[Administrator]", and a null role set gives just "admin".
   */
  protected Object getUserNameAsString(IContext context) {
    StringBuilder str = new StringBuilder();
    str.append(context.getSession().getUserName());
    Set<String> roles = getRoles(context);
    if (roles != null) {
      str.append(roles);
    }
    return str.toString();
  }

  protected String getRemoteAddress(IMxRuntimeRequest request) {
    if (request != null) {
      String ipAddress = request.getRemoteAddr();
      // behind a local proxy, use the forwarded client address
      if ("127.0.0.1".equals(ipAddress)) {
        String realIp = request.getHeader("X-Real-IP");
        ipAddress = StringUtils.isNotEmpty(realIp) ? realIp : ipAddress;
      }
      return ipAddress;
    } else {
      return "N/A";
    }
  }

  public AuditLoggerConfig getAuditLoggerConfig() {
    return config;
  }
}
