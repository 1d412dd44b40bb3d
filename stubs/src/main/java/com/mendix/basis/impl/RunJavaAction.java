// Stand-in for the Mendix runtime (a host program, not rebuilt): runs one Java action as the runtime would.
package com.mendix.basis.impl;

import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.UserAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Boots the host with an application root URL on localhost and runs the Java action named by the
 * first argument with the contents of the file named by the second; prints what comes back.
 */
public class RunJavaAction {

  public static void main(String[] args) throws Exception {
    MxRuntime runtime = MxRuntime.boot("http://localhost:8080/");
    IContext context = runtime.createContext("MxAdmin", Set.of("Administrator"), null);
    String config = Files.readString(Path.of(args[1]));
    UserAction<?> action = (UserAction<?>) Class.forName(args[0])
      .getConstructor(IContext.class, String.class).newInstance(context, config);
    try {
      System.out.println("Returned: " + action.executeAction());
    } catch (Exception e) {
      System.out.println("Failed: " + e);
    }
  }
}
