// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core;

import com.mendix.m2ee.api.IMxRuntimeRequest;

import java.util.List;
import java.util.Optional;

public interface IContext {

  Optional<IMxRuntimeRequest> getRuntimeRequest();

  ISession getSession();

  List<ICoreAction> getActionStack();
}
