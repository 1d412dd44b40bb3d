// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core;

import com.mendix.core.actionmanagement.ActionListener;

/**
 * Listens to one kind of user action; the host runs check before that action executes.
 */
public abstract class UserActionListener<T extends UserAction<?>> extends ActionListener {

  private final Class<T> targetClass;

  protected UserActionListener(Class<T> targetClass) {
    this.targetClass = targetClass;
  }

  public Class<T> getTargetClass() {
    return targetClass;
  }
}
