/*
 * Turns successive room snapshots into server-sent event text. The first snapshot goes out whole
 * as "state"; later ones go as "delta", with a messageUpdate saying how to change the previously
 * sent message list. The revision, room and a frozen copy of the messages from the previous call
 * are kept as the base for the next comparison. Each instance therefore serves one stream, and
 * snapshots must be passed in the order they are sent.
 */
package com.rentavo.its.bridge.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * previousRevision of 0 means nothing has been sent yet, so the next encode is a full "state"
 * event; previousRoom holds the room in its JSON form.
 */
final class StateDeltaEncoder { private final boolean supportsTranscriptTrim; private List<Map<String,Object>> previousMessages=Collections.emptyList(); private String previousRoom=""; private long previousRevision;
 StateDeltaEncoder(){this(false);} StateDeltaEncoder(boolean supportsTranscriptTrim){this.supportsTranscriptTrim=supportsTranscriptTrim;}
 String encode(Map<String,Object> snapshot){
  // The room is compared by its JSON text, so any room value works as long as equal rooms
  // serialise the same way.
  List<Map<String,Object>> messages=(List<Map<String,Object>>)snapshot.get("messages"); String room=Json.serialize(snapshot.get("room")); long revision=((Number)snapshot.get("revision")).longValue(); String event="state"; Map<String,Object> payload=snapshot;
  // An overlap of 0 gives "append" with only the messages past the retained ones. A positive
  // overlap gives "trim-append" and removeFirst. -1 gives "replace" with every message. Example
  // with trimming: previous ids [a,b,c] and new [b,c,d] give overlap 1, retained 2, entries [d],
  // removeFirst 1.
  if(previousRevision!=0){int overlap=findRetainedOverlap(messages,room); boolean trimmed=overlap>=0; int retained=trimmed?previousMessages.size()-overlap:0; List<Map<String,Object>> entries=trimmed?messages.subList(retained,messages.size()):messages; String mode=trimmed?(overlap==0?"append":"trim-append"):"replace"; payload=new LinkedHashMap<>(snapshot); payload.remove("messages"); payload.put("messageUpdate",Json.createObject("baseRevision",previousRevision,"mode",mode,"removeFirst",trimmed?overlap:0,"entries",entries)); event="delta";}
  // Freezing copies each message, so later changes to the caller's maps cannot alter the next
  // comparison; non-scalar fields throw here.
  List<Map<String,Object>> frozenMessages=new ArrayList<>(messages.size()); for(Map<String,Object> message:messages) frozenMessages.add(TranscriptRecord.freeze(message));
  // The revision becomes the SSE id, and the blank line ends the event.
  previousRevision=revision; previousRoom=room; previousMessages=frozenMessages; return "event: "+event+"\nid: "+revision+"\ndata: "+Json.serialize(payload)+"\n\n";
 }
 /**
  * Returns how many leading previous messages were dropped, or -1 to force a replace. A room
  * change gives -1, and an empty previous list gives 0. Without trim support, the oldest new
  * message must be the first previous one. Every retained previous message must then equal the new
  * message at the same offset by map equality, so an edited message also forces a replace.
  */
 private int findRetainedOverlap(List<Map<String,Object>> messages,String room){ if(!room.equals(previousRoom))return -1; if(previousMessages.isEmpty())return 0; if(messages.isEmpty())return -1; Object oldestRetainedId=messages.get(0).get("id"); int overlap=Objects.equals(previousMessages.get(0).get("id"),oldestRetainedId)?0:-1; if(overlap<0){if(!supportsTranscriptTrim)return -1; for(int index=1;index<previousMessages.size();index++)if(Objects.equals(previousMessages.get(index).get("id"),oldestRetainedId)){overlap=index;break;} if(overlap<0)return -1;} int overlapLength=previousMessages.size()-overlap; if(messages.size()<overlapLength)return -1; for(int index=0;index<overlapLength;index++)if(!previousMessages.get(index+overlap).equals(messages.get(index)))return -1; return overlap; }
}
