// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.thirdparty.org.json;

public class JSONObject extends org.json.JSONObject {

  public JSONObject() {
  }

  public JSONObject(String source) {
    super(source);
  }

  @Override
  public JSONObject getJSONObject(String key) {
    return new JSONObject(super.getJSONObject(key).toString());
  }

  @Override
  public JSONObject put(String key, Object value) {
    super.put(key, value);
    return this;
  }
}
