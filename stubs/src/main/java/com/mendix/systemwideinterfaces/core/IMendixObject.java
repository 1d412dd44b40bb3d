// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.systemwideinterfaces.core;

import com.mendix.systemwideinterfaces.core.meta.IMetaObject;

import java.util.List;

public interface IMendixObject {

  String getType();

  IMendixIdentifier getId();

  IMetaObject getMetaObject();

  <T> T getValue(IContext context, String name);

  List<? extends IMendixObjectMember<?>> getChangedMembers(IContext context);

  boolean isNew();

  boolean isChanged();
}
