/* Stand-in for the Sametime toolkit community service: password and token logins against the in-process community. */
package com.lotus.sametime.community;

import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.core.util.connection.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import standin.sametime.Community;

public class CommunityService {
  private final STSession session;
  private final List<LoginListener> listeners = new CopyOnWriteArrayList<>();
  private volatile Login login;
  private volatile boolean loggedIn;

  public CommunityService(STSession session) { this.session = session; }

  public void addLoginListener(LoginListener listener) { listeners.add(listener); }
  /** The community is in-process: there is nothing to connect or reconnect. */
  public void setConnectivity(Connection[] connections) { }
  public void disableAutomaticReconnect() { }
  public boolean isLoggedIn() { return loggedIn; }
  public Login getLogin() { return login; }

  public void loginByPassword(String host, String loginName, char[] password) {
    finishLogin(Community.get().byPassword(loginName, password));
  }

  public void loginByToken(String host, String userId, String token) {
    finishLogin(Community.get().byToken(userId, token));
  }

  private synchronized void finishLogin(Community.Account account) {
    if (account == null) {
      session.execute(() -> listeners.forEach(l -> l.loggedOut(new LoginEvent(null))));
      return;
    }
    Login current = new Login(session, new STUserInstance(new STId(account.id()), account.name()));
    login = current;
    loggedIn = true;
    session.execute(() -> listeners.forEach(l -> l.loggedIn(new LoginEvent(current))));
  }

  /** The places service listens first, so the session's places are left before loggedOut reaches anyone else. */
  public synchronized void logout() {
    if (!loggedIn) return;
    loggedIn = false;
    Login current = login;
    session.execute(() -> listeners.forEach(l -> l.loggedOut(new LoginEvent(current))));
  }
}
