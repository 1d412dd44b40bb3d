// Stand-in for the Mendix runtime (a host program, not rebuilt): only what this module calls.
package com.mendix.core.action.user;

import com.mendix.m2ee.api.IMxRuntimeRequest;
import com.mendix.systemwideinterfaces.core.IContext;
import com.mendix.systemwideinterfaces.core.ISession;
import com.mendix.systemwideinterfaces.core.UserAction;

import scala.Option;

public class LoginAction extends UserAction<ISession> {

  private final String userName;
  private final Handler handler;

  public LoginAction(IContext context, String userName, IMxRuntimeRequest request) {
    super(context);
    this.userName = userName;
    this.handler = new Handler(Option.apply(request));
  }

  public String getUserName() {
    return userName;
  }

  /**
   * This returns the session the host already made, with no roles. The Mendix runtime instead
   * checks the user's credentials and creates a new session.
   */
  public ISession executeAction() {
    return getContext().getSession();
  }

  private static final class Handler {
    private final Option<IMxRuntimeRequest> currentRequest;

    private Handler(Option<IMxRuntimeRequest> currentRequest) {
      this.currentRequest = currentRequest;
    }
  }
}
