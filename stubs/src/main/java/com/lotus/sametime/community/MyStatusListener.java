/* Stand-in for the Sametime toolkit own-status listener: told when the logged-in user's status changes. */
package com.lotus.sametime.community;

public interface MyStatusListener {
  void myStatusChanged(MyStatusEvent event);
}
