// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core;

import java.util.Set;

public interface ISession {

  String getUserName();

  Set<String> getUserRolesNames();
}
