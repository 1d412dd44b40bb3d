// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core;

import com.mendix.thirdparty.org.json.JSONObject;

public interface ICoreAction {

  JSONObject getMetaInfo();
}
