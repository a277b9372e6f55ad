/* Stand-in for the Sametime toolkit place: one session's handle on a community place (Room) shared in the JVM. */
package com.lotus.sametime.places;

import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUserInstance;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import standin.sametime.Community;

public class Place {
  private final PlacesService service;
  private final Room room;
  private final List<PlaceAdapter> listeners = new CopyOnWriteArrayList<>();
  private final Section section = new Section(this);
  private volatile MyselfInPlace me;
  private volatile UserInPlace user;
  private volatile boolean in, closed;

  Place(PlacesService service, Room room) { this.service = service; this.room = room; }

  public void addPlaceListener(PlaceAdapter listener) { listeners.add(listener); }
  public MyselfInPlace getMyselfInPlace() { return me; }
  public Section getMySection() { return section; }
  public boolean isInPlace() { return in; }

  public void enter(String password, short role, boolean create) {
    STUserInstance u = service.user();
    synchronized (room) {
      if (u == null || closed || in) {
        PlaceEvent failed = new PlaceEvent(u == null ? 1 : closed ? 2 : 3);
        post(() -> listeners.forEach(l -> l.enterFailed(failed)));
        return;
      }
      int id = Room.nextMemberId();
      me = new MyselfInPlace(id, u.getId(), u.getName());
      user = new UserInPlace(id, u.getId(), u.getName());
      in = true;
      UserInPlace joined = user;
      for (Place other : room.members) other.post(() -> other.section.listeners.forEach(l -> l.usersEntered(new SectionEvent(joined))));
      room.members.add(this);
      post(() -> listeners.forEach(l -> l.entered(new PlaceEvent(0))));
    }
  }

  public void leave(int reason) { depart(true, false); }

  public void close() {
    depart(false, false);
    closed = true;
    service.places.remove(this);
  }

  /** Leaves if in; tellSelf fires left, directly when already on this session's event thread (logout). */
  void depart(boolean tellSelf, boolean direct) {
    synchronized (room) {
      if (!in) return;
      in = false;
      room.members.remove(this);
      UserInPlace gone = user;
      for (Place other : room.members) other.post(() -> other.section.listeners.forEach(l -> l.userLeft(new SectionEvent(gone))));
    }
    Runnable left = () -> listeners.forEach(l -> l.left(new PlaceEvent(0)));
    if (!tellSelf) return;
    if (direct) left.run(); else post(left);
  }

  List<UserInPlace> users() {
    synchronized (room) {
      List<UserInPlace> all = new ArrayList<>();
      all.add(room.logger);
      for (Place p : room.members) all.add(p == this ? p.me : p.user);
      return all;
    }
  }

  void sendText(String text) {
    synchronized (room) {
      if (!in) throw new IllegalStateException("Not in the place");
      room.record(user.getName(), text);
      MyselfEvent event = new MyselfEvent(user, text, 0, null);
      for (Place other : room.members) if (other != this) other.deliver(event, true);
    }
  }

  /** Only the ITS logger's archive request (type 205, "100") is answered, to the requester alone. */
  void sendData(int type, byte[] data) {
    synchronized (room) {
      if (!in) throw new IllegalStateException("Not in the place");
      if (type == 205 && "100".equals(new String(data, StandardCharsets.UTF_8))) {
        deliver(new MyselfEvent(room.logger, null, 1200, room.archive()), false);
      }
    }
  }

  private void deliver(MyselfEvent event, boolean text) {
    MyselfInPlace target = me;
    post(() -> target.listeners.forEach(l -> {
      if (text) l.textReceived(event); else l.dataReceived(event);
    }));
  }

  private void post(Runnable callback) { service.session.execute(callback); }

  /** A community place shared by all sessions, with the ITS logger's record of it. */
  static final class Room {
    private static final Map<String, Room> ROOMS = new ConcurrentHashMap<>();
    private static final AtomicInteger MEMBER_IDS = new AtomicInteger();
    private record Line(String sender, String text, long time) { }

    final UserInPlace logger;
    final List<Place> members = new ArrayList<>();
    private final ArrayDeque<Line> log = new ArrayDeque<>();

    private Room() {
      Community.Account account = Community.get().logger;
      logger = new UserInPlace(nextMemberId(), new STId(account.id()), account.name());
    }

    static Room named(String name) { return ROOMS.computeIfAbsent(name, n -> new Room()); }
    static int nextMemberId() { return MEMBER_IDS.incrementAndGet(); }

    void record(String sender, String text) {
      log.addLast(new Line(sender, text, System.currentTimeMillis()));
      if (log.size() > 1000) log.removeFirst();
    }

    /** The packet ItsArchiveCodec reads; text is written as is, as that codec does no unescaping. */
    byte[] archive() {
      StringBuilder b = new StringBuilder("<archive><archivesize>").append(log.size()).append("</archivesize>");
      for (Line l : log) {
        b.append("<createtime>").append(l.time()).append("</createtime><chatrec><username>").append(l.sender())
            .append("</username><imtext>").append(l.text()).append("</imtext></chatrec>");
      }
      return b.append("</archive>").toString().getBytes(StandardCharsets.UTF_8);
    }
  }
}
