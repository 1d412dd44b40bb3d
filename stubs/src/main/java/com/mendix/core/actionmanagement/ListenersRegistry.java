// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.core.actionmanagement;

import java.util.ArrayList;
import java.util.List;

public class ListenersRegistry {

  private final List<ActionListener> listeners = new ArrayList<>();

  public void addListener(ActionListener listener) {
    listeners.add(listener);
  }

  public List<ActionListener> getListeners() {
    return listeners;
  }
}
