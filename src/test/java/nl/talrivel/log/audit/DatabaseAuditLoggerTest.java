/*
 * Tests the database sink end to end. A config that enables only that sink is registered, a test
 * user creates and then changes an order and logs in, and the rows are read back over plain JDBC.
 * The same scenario runs against PostgreSQL on localhost and against an in-memory HSQLDB. The user
 * name includes System.nanoTime, so queries filtered on user_name ignore rows left by earlier runs
 * against a persistent database.
 */
package nl.talrivel.log.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mendix.basis.impl.MxRuntime;
import com.mendix.basis.impl.MxRuntime.MxObject;
import com.mendix.systemwideinterfaces.core.IContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Events from the start become rows, read back with JDBC. PostgreSQL is the one .ci/run starts.
 */
class DatabaseAuditLoggerTest {

  @Test
  void storesEventsInPostgresql() throws Exception {
    // Needs a reachable PostgreSQL server with database audit_test and user audit on port 5432.
    storesEvents("jdbc:postgresql://localhost:5432/audit_test", "audit", "audit");
  }

  @Test
  void storesEventsInHsqldb() throws Exception {
    // An in-memory HSQLDB, created inside this JVM on first connection, so no server is needed.
    storesEvents("jdbc:hsqldb:mem:audit_test", "SA", "");
  }

  private static void storesEvents(String jdbc, String username, String password) throws Exception {
    MxRuntime runtime = MxRuntime.boot("http://localhost:8080/");
    AuditLoggerConfig config = new AuditLoggerConfig();
    config.parseJson("{\"logLevel\":\"INFO\",\"implementations\":{\"database\":{\"enabled\":true,\"jdbc\":\"" + jdbc
      + "\",\"username\":\"" + username + "\",\"password\":\"" + password + "\"}}}");
    StartAuditLogger.register(config);

    String user = "dora" + System.nanoTime();
    IContext context = runtime.createContext(user, Set.of("Administrator", "User"), StartAuditLoggerTest.request("10.0.0.5", null));
    MxObject order = runtime.instantiate("Shop.Order", true, "OrderId", "Amount", "Description")
      .setValue(context, "OrderId", 42).setValue(context, "Amount", 10);
    runtime.commit(context, order);
    // Amount goes from 10 to 20, and a 3000-character Description is expected back as its first
    // 2048 characters, the length of the new_value column.
    order.setValue(context, "Amount", 20).setValue(context, "Description", "x".repeat(3000));
    runtime.commit(context, order);
    runtime.login(user, "secret", StartAuditLoggerTest.request("10.0.0.6", null));

    try (Connection connection = DriverManager.getConnection(jdbc, username, password)) {
      List<List<String>> actions = rows(connection, "SELECT action_name, object_type, object_id, ip_address, id"
        + " FROM audit_object_action WHERE user_name = ? ORDER BY id", user);
      // Exactly the create and the change rows; the login is stored in its own table.
      assertEquals(2, actions.size());
      assertEquals(List.of("Create", "Shop.Order", String.valueOf(order.getId().toLong()), "10.0.0.5"), actions.get(0).subList(0, 4));
      assertEquals("Change", actions.get(1).get(0));
      // The generated ids of the main rows serve as object_action_id keys into the child tables.
      Long created = Long.valueOf(actions.get(0).get(4));
      Long changed = Long.valueOf(actions.get(1).get(4));

      assertEquals(List.of(List.of("OrderId", "42")), rows(connection,
        "SELECT attribute_name, attribute_value FROM audit_identity_attribute WHERE object_action_id = ?", created));
      // The roles are sorted by name in the query because a set gives no row order.
      assertEquals(List.of(List.of("Administrator"), List.of("User")), rows(connection,
        "SELECT role_name FROM audit_object_action_role WHERE object_action_id = ? ORDER BY role_name", changed));
      assertEquals(List.of(List.of("Amount", "10", "20"), List.of("Description", "", "x".repeat(2048))), rows(connection,
        "SELECT member_name, original_value, new_value FROM audit_changed_member WHERE object_action_id = ? ORDER BY member_name", changed));

      assertEquals(List.of(List.of("LoginAction", "10.0.0.6")), rows(connection,
        "SELECT action_name, ip_address FROM audit_login_action WHERE user_name = ?", user));
    }
  }

  /**
   * Runs a one-parameter query and returns each row as its column values in select order. Every
   * value goes through getString, so numbers compare as text, for example object_id as
   * String.valueOf of the id.
   */
  private static List<List<String>> rows(Connection connection, String sql, Object parameter) throws Exception {
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, parameter);
      List<List<String>> rows = new ArrayList<>();
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          List<String> row = new ArrayList<>();
          for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
            row.add(resultSet.getString(i));
          }
          rows.add(row);
        }
      }
      return rows;
    }
  }
}
