// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.core.conf;

public class Configuration {

  private final String applicationRootUrl;

  public Configuration(String applicationRootUrl) {
    this.applicationRootUrl = applicationRootUrl;
  }

  public String getApplicationRootUrl() {
    return applicationRootUrl;
  }
}
