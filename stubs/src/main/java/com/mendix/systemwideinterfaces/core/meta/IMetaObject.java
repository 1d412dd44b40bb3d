// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core.meta;

import java.util.Collection;

public interface IMetaObject {

  boolean isPersistable();

  Collection<? extends IMetaPrimitive> getDeclaredMetaPrimitives();
}
