/* Stand-in for the Sametime toolkit event for text or data sent to this member: sender, text, data type and data. */
package com.lotus.sametime.places;

public class MyselfEvent {
  private final PlaceMember sender;
  private final String text;
  private final int dataType;
  private final byte[] data;
  MyselfEvent(PlaceMember sender, String text, int dataType, byte[] data) {
    this.sender = sender; this.text = text; this.dataType = dataType; this.data = data;
  }
  public PlaceMember getSender() { return sender; }
  public String getText() { return text; }
  public int getDataType() { return dataType; }
  public byte[] getData() { return data; }
}
