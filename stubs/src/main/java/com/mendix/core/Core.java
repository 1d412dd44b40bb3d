// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.core;

import com.mendix.basis.impl.MxRuntime;
import com.mendix.core.actionmanagement.ListenersRegistry;
import com.mendix.core.conf.Configuration;
import com.mendix.logging.ILogNode;

import java.util.UUID;

public final class Core {

  private static final MxRuntime core = MxRuntime.INSTANCE;

  private Core() {
  }

  public static ILogNode getLogger(String name) {
    return new ILogNode(name);
  }

  public static Configuration getConfiguration() {
    return core.getConfiguration();
  }

  public static UUID getProjectId() {
    return core.getProjectId();
  }

  /**
   * Always false: the stand-in never runs in development mode, so the licence check stays in force.
   */
  public static boolean isInDevelopment() {
    return false;
  }

  public static ListenersRegistry getListenersRegistry() {
    return core.getListenersRegistry();
  }
}
