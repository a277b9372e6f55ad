/* Stand-in for the Sametime toolkit login: the logged-in user's identity and status. */
package com.lotus.sametime.community;

import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUserInstance;
import com.lotus.sametime.core.types.STUserStatus;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Login {
  private final STSession session;
  private final STUserInstance me;
  private final List<MyStatusListener> listeners = new CopyOnWriteArrayList<>();
  private volatile STUserStatus status = new STUserStatus((short) 32, 0, "Online");

  Login(STSession session, STUserInstance me) { this.session = session; this.me = me; }

  public STUserInstance getMyUserInstance() { return me; }
  public STUserStatus getMyStatus() { return status; }
  public void addMyStatusListener(MyStatusListener listener) { listeners.add(listener); }

  public void changeMyStatus(STUserStatus newStatus) {
    status = newStatus;
    MyStatusEvent event = new MyStatusEvent(newStatus);
    session.execute(() -> listeners.forEach(l -> l.myStatusChanged(event)));
  }
}
