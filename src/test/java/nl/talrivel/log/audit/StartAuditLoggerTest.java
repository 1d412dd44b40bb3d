/*
 * Tests the start and its hooks with only the Mendix-log sink enabled, reading the formatted lines
 * from standard output. start redirects that output into a buffer and restore puts it back after
 * each test. Each test boots a runtime, registers CONFIG and acts as one administrator from a
 * fixed address. takeLog returns and clears the buffer, so each assertion sees only output
 * produced since the previous read.
 */
package nl.talrivel.log.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mendix.basis.impl.MxRuntime;
import com.mendix.basis.impl.MxRuntime.MxObject;
import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.modules.microflowengine.microflow.impl.MicroflowImpl;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.ICoreAction;
import com.mendix.thirdparty.org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Object and login auditing through the start and the stand-in runtime, read from the Mendix log.
 */
class StartAuditLoggerTest {

  /**
   * Two escape layers turn Temp\\\\..* into the regex Temp\..*, so deleting Temp.Cache is skipped.
   * The password pattern is expected to mask the Password member of an order.
   */
  static final String CONFIG = "{\"deleteEntityExcludes\":[\"Temp\\\\..*\"],\"sensitiveAttributes\":[\".*\\\\.password\"],"
    + "\"logLevel\":\"INFO\",\"implementations\":{\"mendixLog\":{\"enabled\":true}}}";

  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private PrintStream stdout;
  private MxRuntime runtime;

  /**
   * The request reports the given remote address and answers only the X-Real-IP header, returning
   * null for any other; DatabaseAuditLoggerTest reuses it.
   */
  static IMxRuntimeRequest request(String remoteAddr, String realIp) {
    return new IMxRuntimeRequest() {
      public String getRemoteAddr() {
        return remoteAddr;
      }

      public String getHeader(String name) {
        return "X-Real-IP".equals(name) ? realIp : null;
      }
    };
  }

  @BeforeEach
  void start() throws Exception {
    stdout = System.out;
    System.setOut(new PrintStream(log, true));
    runtime = MxRuntime.boot("http://localhost:8080/");
  }

  @AfterEach
  void restore() {
    System.setOut(stdout);
  }

  private void register() throws Exception {
    AuditLoggerConfig config = new AuditLoggerConfig();
    config.parseJson(CONFIG);
    StartAuditLogger.register(config);
  }

  private IContext context(ICoreAction... actionStack) {
    return runtime.createContext("anna", Set.of("Administrator"), request("10.0.0.5", null), actionStack);
  }

  private MxObject order(IContext context) {
    // The second argument marks the object persistable, as opposed to Shop.Basket in the delete
    // test; Password is declared but left unset.
    return runtime.instantiate("Shop.Order", true, "OrderId", "Amount", "Description", "Password")
      .setValue(context, "OrderId", 42).setValue(context, "Amount", 10).setValue(context, "Description", "mugs");
  }

  private MxObject committedOrder(IContext context) {
    MxObject order = order(context);
    runtime.commit(context, order);
    // The commit's Create line is dropped, so the caller's first takeLog sees only its own output.
    takeLog();
    return order;
  }

  private String takeLog() {
    String text = log.toString();
    log.reset();
    return text;
  }

  @Test
  void logsCreateOnceWithIdentity() throws Exception {
    register();
    IContext context = context();
    MxObject order = order(context);
    runtime.commit(context, order);

    String text = takeLog();
    assertTrue(text.contains("INFO AuditLogger: Create [Shop.Order:" + order.getId().toLong()
      + "] by [anna[Administrator]]. Address: [10.0.0.5]."), text);
    assertTrue(text.contains("\tIdentity:") && text.contains("\t\tOrderId: [42]"), text);

    // The object is no longer new on its second commit, so the create hook skips it.
    runtime.commit(context, order);
    assertFalse(takeLog().contains("Create"));
  }

  @Test
  void logsOnlyRealChangesAndHidesSensitive() throws Exception {
    register();
    IContext context = context();
    MxObject order = committedOrder(context);

    // Description is set to its current value, alongside Password and two system-style fields;
    // only Amount and Password are expected in the change, with Password masked on both sides.
    order.setValue(context, "Amount", 20).setValue(context, "Description", "mugs").setValue(context, "Password", "secret")
      .setValue(context, "changedDate", "today").setValue(context, "System.changedBy", "anna");
    runtime.commit(context, order);

    String text = takeLog();
    assertTrue(text.contains("Change [Shop.Order:"), text);
    assertTrue(text.contains("\t\tAmount: [10] -> [20]"), text);
    assertTrue(text.contains("\t\tPassword: [hidden] -> [hidden]"), text);
    assertFalse(text.contains("Description") || text.contains("changedDate") || text.contains("System.changedBy"), text);
  }

  @Test
  void logsDeleteButNotExcludedOrNonPersistable() throws Exception {
    register();
    IContext context = context();
    MxObject order = committedOrder(context);

    runtime.delete(context, order);
    assertTrue(takeLog().contains("Delete [Shop.Order:" + order.getId().toLong() + "]"));

    // One type is excluded by the delete pattern and the other is not persistable, so together
    // they must leave the buffer empty.
    runtime.delete(context, runtime.instantiate("Temp.Cache", true));
    runtime.delete(context, runtime.instantiate("Shop.Basket", false));
    assertEquals("", takeLog());
  }

  @Test
  void addsActionPathInsideMicroflow() throws Exception {
    register();
    // A microflow on the context's action stack; its name, iteration counters and current activity
    // are expected to form the Path line.
    JSONObject meta = new JSONObject("{\"name\":\"Shop.ACT_SaveOrder\",\"iteration\":2,\"iterations\":5,"
      + "\"current_activity\":{\"type\":\"CommitAction\",\"caption\":\"Save order\"}}");
    IContext context = context(new MicroflowImpl(meta));
    runtime.commit(context, order(context));

    String text = takeLog();
    assertTrue(text.contains("\tPath:" + System.lineSeparator() + "\t\tShop.ACT_SaveOrder [2 of 5] (CommitAction : 'Save order')"), text);
  }

  @Test
  void logsLoginWithRealIpBehindLocalProxy() throws Exception {
    register();
    runtime.login("anna", "secret", request("127.0.0.1", "192.0.2.7"));
    assertTrue(takeLog().contains("INFO AuditLogger: Login attempt by [anna]. Address: [192.0.2.7]."));

    runtime.login("bob", "secret", request("10.0.0.8", "192.0.2.7"));
    assertTrue(takeLog().contains("Login attempt by [bob]. Address: [10.0.0.8]."));
  }

  @Test
  void startRefusesWithoutLicence() throws Exception {
    // register is not called; the licence check throws before registration, so the later commit
    // produces no Create line.
    IContext context = context();
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new StartAuditLogger(context, CONFIG).executeAction());
    assertTrue(e.getMessage().startsWith("Error when checking license"), e.getMessage());

    runtime.commit(context, order(context));
    assertFalse(takeLog().contains("Create"));
  }
}
