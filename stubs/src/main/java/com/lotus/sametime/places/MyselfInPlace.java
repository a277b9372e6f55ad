/* Stand-in for the Sametime toolkit own presence in a place: takes the listeners for text and data sent to this member. */
package com.lotus.sametime.places;

import com.lotus.sametime.core.types.STId;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyselfInPlace extends UserInPlace {
  final List<MyMsgAdapter> listeners = new CopyOnWriteArrayList<>();
  MyselfInPlace(Integer memberId, STId id, String name) { super(memberId, id, name); }
  public void addMyMsgListener(MyMsgAdapter listener) { listeners.add(listener); }
}
