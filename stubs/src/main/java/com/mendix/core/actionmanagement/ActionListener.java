// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.core.actionmanagement;

import com.mendix.systemwideinterfaces.core.ICoreAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Names the user actions the host runs before and after the action this listener listens to.
 */
public abstract class ActionListener {

  private final List<String> beforeEvents = new ArrayList<>();
  private final List<String> afterEvents = new ArrayList<>();

  public void addBeforeEvent(String actionName) {
    beforeEvents.add(actionName);
  }

  public void addAfterEvent(String actionName) {
    afterEvents.add(actionName);
  }

  public List<String> getBeforeEvents() {
    return beforeEvents;
  }

  public List<String> getAfterEvents() {
    return afterEvents;
  }

  public boolean check(ICoreAction action) {
    return true;
  }
}
