/*
 * Holds the audit settings read from one JSON document: four lists of case-insensitive patterns
 * (delete, create and change excludes, and sensitive attributes), the log level, and the enabled
 * flags and connection settings of the output implementations. parseJson fills these fields. When
 * the document names an "externalConfig" URL, parseJson first fetches that JSON over HTTP and
 * merges the local document over it, so local values win and keys found only in the fetched
 * document stay. Absent keys leave fields at their defaults, and a failure while fetching or
 * parsing surfaces as one RuntimeException. Setters can replace any value afterwards.
 */
package nl.talrivel.log.audit;

import com.mendix.logging.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonPatch;
import javax.json.JsonReader;
import javax.json.JsonValue;

public class AuditLoggerConfig {

  /**
   * These lists start empty and parseJson appends to them, so calling it twice on one instance
   * adds each pattern a second time.
   */
  private List<Pattern> deleteEntityExcludes = new ArrayList<>();

  private List<Pattern> createEntityExcludes = new ArrayList<>();

  private List<Pattern> changeEntityExcludes = new ArrayList<>();

  private List<Pattern> sensitiveAttributes = new ArrayList<>();

  /**
   * Stays in effect when the config has no non-empty "logLevel" key.
   */
  private LogLevel logLevel = LogLevel.WARNING;

  private Boolean mendixLogEnabled = false;

  private Boolean databaseLogEnabled = false;

  private Boolean papertrailEnabled = false;

  private String papertrailHost;

  private Integer papertrailPort;

  private Boolean splunkEnabled = false;

  private String splunkToken;

  private String splunkUrl;

  /**
   * Kept whole, so keys that parseJson does not map to a field can still be reached through
   * getImplementations.
   */
  private JsonObject implementations;

  private String databaseJdbc;

  private String databaseUsername;

  private String databasePassword;

  public String getDatabaseJdbc() {
    return databaseJdbc;
  }

  public void setDatabaseJdbc(String databaseJdbc) {
    this.databaseJdbc = databaseJdbc;
  }

  /**
   * A null string leaves every field as it is. The keys read are the top-level "externalConfig",
   * the four pattern lists and "logLevel", plus four named blocks inside "implementations".
   */
  public void parseJson(String config) {

    if (config == null) {
      return;
    }

    try (JsonReader jsonReader = Json.createReader(new StringReader(config))) {

      JsonObject jsonConfig = jsonReader.readObject();

      if (jsonConfig.containsKey("externalConfig")) {

        // getString throws if the value is not a JSON string, and an empty string skips the fetch.
        String httpConfigLocation = jsonConfig.getString("externalConfig");
        if (!isEmpty(httpConfigLocation)) {

          if (!(httpConfigLocation.startsWith("http://") || httpConfigLocation.startsWith("https://"))) {
            throw new RuntimeException("externalConfig should start with http(s)://");
          }

          URL url = new URL(httpConfigLocation);

          HttpURLConnection conn = (HttpURLConnection) url.openConnection();

          conn.setRequestMethod("GET");

          int responseCode = conn.getResponseCode();
          // A status above 299 fails the parse, and the response's error body goes into the
          // message; otherwise the body is read as UTF-8.
          if (responseCode > 299) {
            InputStreamReader inputStreamReader = new InputStreamReader(conn.getErrorStream(), "UTF-8");
            throw new RuntimeException(String.format("Failed getting config from %s, status: %s, content: %s", httpConfigLocation, responseCode, readAll(inputStreamReader)));
          } else {

            InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream(), "UTF-8");
            String externalJson = readAll(inputStreamReader);

            conn.disconnect();

            try (JsonReader externalReader = Json.createReader(new StringReader(externalJson))) {
              JsonObject baseJsonConfig = externalReader.readObject();

              // The local document is passed as 'from' and the fetched one as 'to', so local
              // values replace fetched ones while keys only in the fetched document survive.
              jsonConfig = merge(jsonConfig, baseJsonConfig);
            }
          }
        }
      }

      // Each list present is compiled and appended; a value that is not an array makes
      // getJsonArray throw, which ends the parse.
      if (jsonConfig.containsKey("deleteEntityExcludes")) {
        JsonArray array = jsonConfig.getJsonArray("deleteEntityExcludes");
        loadPatterns(array, deleteEntityExcludes);
      }
      if (jsonConfig.containsKey("createEntityExcludes")) {
        JsonArray array = jsonConfig.getJsonArray("createEntityExcludes");
        loadPatterns(array, createEntityExcludes);
      }
      if (jsonConfig.containsKey("changeEntityExcludes")) {
        JsonArray array = jsonConfig.getJsonArray("changeEntityExcludes");
        loadPatterns(array, changeEntityExcludes);
      }
      if (jsonConfig.containsKey("sensitiveAttributes")) {
        JsonArray array = jsonConfig.getJsonArray("sensitiveAttributes");
        loadPatterns(array, sensitiveAttributes);
      }

      if (jsonConfig.containsKey("logLevel")) {
        String logLevelName = jsonConfig.getString("logLevel");
        if (!isEmpty(logLevelName)) {
          // valueOf needs the exact constant name, such as "WARNING", so "warning" throws and
          // fails the whole parse.
          logLevel = LogLevel.valueOf(logLevelName);
        }
      }

      if (jsonConfig.containsKey("implementations")) {
        // Each block below sets only the keys it contains; "enabled" must be a JSON boolean and
        // "port" a number, or getBoolean or getInt throws.
        implementations = jsonConfig.getJsonObject("implementations");

        if (implementations != null && implementations.containsKey("mendixLog")) {
          JsonObject mendixImpl = implementations.getJsonObject("mendixLog");
          if (mendixImpl != null && mendixImpl.containsKey("enabled")) {
            mendixLogEnabled = mendixImpl.getBoolean("enabled");
          }
        }

        if (implementations != null && implementations.containsKey("database")) {
          JsonObject databaseImpl = implementations.getJsonObject("database");
          if (databaseImpl != null && databaseImpl.containsKey("enabled")) {
            databaseLogEnabled = databaseImpl.getBoolean("enabled");
          }
          if (databaseImpl != null && databaseImpl.containsKey("jdbc")) {
            databaseJdbc = databaseImpl.getString("jdbc");
          }
          if (databaseImpl != null && databaseImpl.containsKey("username")) {
            databaseUsername = databaseImpl.getString("username");
          }
          if (databaseImpl != null && databaseImpl.containsKey("password")) {
            databasePassword = databaseImpl.getString("password");
          }
        }

        if (implementations != null && implementations.containsKey("papertrail")) {
          JsonObject paperTrailImpl = implementations.getJsonObject("papertrail");
          if (paperTrailImpl != null && paperTrailImpl.containsKey("enabled")) {
            papertrailEnabled = paperTrailImpl.getBoolean("enabled");
          }
          if (paperTrailImpl != null && paperTrailImpl.containsKey("host")) {
            papertrailHost = paperTrailImpl.getString("host");
          }
          if (paperTrailImpl != null && paperTrailImpl.containsKey("port")) {
            papertrailPort = paperTrailImpl.getInt("port");
          }
        }

        if (implementations != null && implementations.containsKey("splunk")) {
          JsonObject splunkImpl = implementations.getJsonObject("splunk");
          if (splunkImpl != null && splunkImpl.containsKey("enabled")) {
            splunkEnabled = splunkImpl.getBoolean("enabled");
          }
          if (splunkImpl != null && splunkImpl.containsKey("token")) {
            splunkToken = splunkImpl.getString("token");
          }
          if (splunkImpl != null && splunkImpl.containsKey("url")) {
            splunkUrl = splunkImpl.getString("url");
          }
        }

      }

    } catch (Exception e) {
      // the raw config is left out, it may hold passwords and tokens
      throw new RuntimeException(String.format("Error: %s while parsing json", e.getMessage()), e);
    }
  }

  // applies every non-remove operation of the diff, so keys only present in 'to' are kept
  public JsonObject merge(JsonObject from, JsonObject to) {
    // For example, take from {"logLevel":"INFO"} and to
    // {"logLevel":"WARNING","sensitiveAttributes":[".*password"]}. The diff that turns to into
    // from is a replace of /logLevel plus a remove of /sensitiveAttributes. Dropping the remove
    // gives {"logLevel":"INFO","sensitiveAttributes":[".*password"]}. The argument order therefore
    // decides which side wins.
    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
    JsonPatch diff = Json.createDiff(to, from);
    for (JsonValue value : diff.toJsonArray()) {
      if (!"remove".equals(value.asJsonObject().getString("op"))) {
        arrayBuilder.add(value.asJsonObject());
      }
    }
    JsonPatch patch = Json.createPatch(arrayBuilder.build());
    return patch.apply(to);
  }

  /**
   * Patterns match case-insensitively, to fit the lowercased keys built in AuditLogger.isSensitive.
   * A non-string element or an invalid regex throws, which ends the whole parse.
   */
  private static void loadPatterns(JsonArray array, List<Pattern> list) {
    for (int i = 0; i < array.size(); i++) {
      Pattern p = Pattern.compile(array.getString(i), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      list.add(p);
    }
  }

  /**
   * Closing the BufferedReader also closes the wrapped stream. Lines are joined without
   * separators, which leaves JSON meaning intact, since raw line breaks may only sit between
   * tokens.
   */
  private static String readAll(InputStreamReader inputStreamReader) throws IOException {
    try (BufferedReader br = new BufferedReader(inputStreamReader)) {
      StringBuffer result = new StringBuffer();
      String line;
      while ((line = br.readLine()) != null) {
        result.append(line);
      }
      return result.toString();
    }
  }

  /**
   * Whitespace counts as non-empty, so an "externalConfig" of " " goes on to the scheme check and
   * fails there.
   */
  public boolean isEmpty(final CharSequence cs) {
    return cs == null || cs.length() == 0;
  }

  public List<Pattern> getDeleteEntityExcludes() {
    return deleteEntityExcludes;
  }

  /**
   * The setters store the given list itself, so a later parseJson appends into that same list.
   */
  public void setDeleteEntityExcludes(List<Pattern> deleteEntityExcludes) {
    this.deleteEntityExcludes = deleteEntityExcludes;
  }

  public List<Pattern> getCreateEntityExcludes() {
    return createEntityExcludes;
  }

  public void setCreateEntityExcludes(List<Pattern> createEntityExcludes) {
    this.createEntityExcludes = createEntityExcludes;
  }

  public List<Pattern> getChangeEntityExcludes() {
    return changeEntityExcludes;
  }

  public void setChangeEntityExcludes(List<Pattern> changeEntityExcludes) {
    this.changeEntityExcludes = changeEntityExcludes;
  }

  public List<Pattern> getSensitiveAttributes() {
    return sensitiveAttributes;
  }

  public void setSensitiveAttributes(List<Pattern> sensitiveAttributes) {
    this.sensitiveAttributes = sensitiveAttributes;
  }

  public LogLevel getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  public Boolean getDatabaseLogEnabled() {
    return databaseLogEnabled;
  }

  public void setDatabaseLogEnabled(Boolean databaseLogEnabled) {
    this.databaseLogEnabled = databaseLogEnabled;
  }

  public Boolean getMendixLogEnabled() {
    return mendixLogEnabled;
  }

  public void setMendixLogEnabled(Boolean mendixLogEnabled) {
    this.mendixLogEnabled = mendixLogEnabled;
  }

  public Boolean getPapertrailEnabled() {
    return papertrailEnabled;
  }

  public void setPapertrailEnabled(Boolean papertrailEnabled) {
    this.papertrailEnabled = papertrailEnabled;
  }

  public String getPapertrailHost() {
    return papertrailHost;
  }

  public void setPapertrailHost(String papertrailHost) {
    this.papertrailHost = papertrailHost;
  }

  public Integer getPapertrailPort() {
    return papertrailPort;
  }

  public void setPapertrailPort(Integer papertrailPort) {
    this.papertrailPort = papertrailPort;
  }

  public Boolean getSplunkEnabled() {
    return splunkEnabled;
  }

  public void setSplunkEnabled(Boolean splunkEnabled) {
    this.splunkEnabled = splunkEnabled;
  }

  public String getSplunkToken() {
    return splunkToken;
  }

  public void setSplunkToken(String splunkToken) {
    this.splunkToken = splunkToken;
  }

  public String getSplunkUrl() {
    return splunkUrl;
  }

  public void setSplunkUrl(String splunkUrl) {
    this.splunkUrl = splunkUrl;
  }


  public JsonObject getImplementations() {
    return implementations;
  }

  public void setImplementations(JsonObject implementations) {
    this.implementations = implementations;
  }

  public String getDatabaseUsername() {
    return databaseUsername;
  }

  public void setDatabaseUsername(String databaseUsername) {
    this.databaseUsername = databaseUsername;
  }

  public String getDatabasePassword() {
    return databasePassword;
  }

  public void setDatabasePassword(String databasePassword) {
    this.databasePassword = databasePassword;
  }
}
