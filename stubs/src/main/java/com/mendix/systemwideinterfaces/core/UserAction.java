// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core;

import com.mendix.thirdparty.org.json.JSONObject;

public abstract class UserAction<R> implements ICoreAction {

  private final IContext context;

  protected UserAction(IContext context) {
    this.context = context;
  }

  public IContext getContext() {
    return context;
  }

  public JSONObject getMetaInfo() {
    return new JSONObject().put("name", getClass().getName());
  }

  public abstract R executeAction() throws Exception;
}
