/* Stand-in for the Sametime toolkit login listener: told when a login succeeds or the session is logged out. */
package com.lotus.sametime.community;

public interface LoginListener {
  void loggedIn(LoginEvent event);
  void loggedOut(LoginEvent event);
}
