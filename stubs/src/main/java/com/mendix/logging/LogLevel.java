// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.logging;

public enum LogLevel {
  NONE, CRITICAL, ERROR, WARNING, INFO, DEBUG, TRACE
}
