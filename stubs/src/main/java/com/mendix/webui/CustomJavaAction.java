// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.webui;

import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.UserAction;

public abstract class CustomJavaAction<T> extends UserAction<T> {

  protected CustomJavaAction(IContext context) {
    super(context);
  }
}
