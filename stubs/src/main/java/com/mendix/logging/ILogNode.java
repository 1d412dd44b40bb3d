// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.logging;

/**
 * A log node prints level, node name and message to standard output.
 */
public class ILogNode {

  private final String name;

  public ILogNode(String name) {
    this.name = name;
  }

  public void log(LogLevel level, Object message) {
    System.out.println(level + " " + name + ": " + message);
  }

  public void error(Object message, Throwable e) {
    log(LogLevel.ERROR, message + " (" + e + ")");
  }
}
