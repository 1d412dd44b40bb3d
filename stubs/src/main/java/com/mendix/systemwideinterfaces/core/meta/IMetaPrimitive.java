// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core.meta;

public interface IMetaPrimitive {

  String getName();
}
