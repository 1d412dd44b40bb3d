// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.m2ee.api;

public interface IMxRuntimeRequest {

  String getRemoteAddr();

  String getHeader(String name);
}
