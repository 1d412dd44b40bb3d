// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.modules.microflowengine.microflow.impl;

import com.mendix.systemwideinterfaces.core.ICoreAction;
import com.mendix.thirdparty.org.json.JSONObject;

/**
 * A running microflow on a context's action stack; its meta info holds name, current_activity
 * (type, caption), iteration and iterations.
 */
public class MicroflowImpl implements ICoreAction {

  private final JSONObject metaInfo;

  public MicroflowImpl(JSONObject metaInfo) {
    this.metaInfo = metaInfo;
  }

  public JSONObject getMetaInfo() {
    return metaInfo;
  }
}
