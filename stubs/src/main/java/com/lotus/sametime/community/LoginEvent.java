/* Stand-in for the Sametime toolkit login event: carries the login it reports (null for a refused login). */
package com.lotus.sametime.community;

public class LoginEvent {
  private final Login login;
  LoginEvent(Login login) { this.login = login; }
  public Login getLogin() { return login; }
}
