// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core;

public interface IMendixObjectMember<T> {

  String getName();

  T getOriginalValue(IContext context);

  T getValue(IContext context);
}
