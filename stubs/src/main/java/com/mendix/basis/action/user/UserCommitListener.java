// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.basis.action.user;

import com.mendix.core.actionmanagement.ActionListener;

/**
 * Its events run when an object is commitd (see MxRuntime.commit).
 */
public class UserCommitListener extends ActionListener {

  public UserCommitListener() {
  }
}
