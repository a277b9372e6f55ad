/* Stand-in for the Sametime toolkit adapter for text and data sent to this member of a place. */
package com.lotus.sametime.places;

public class MyMsgAdapter {
  public void textReceived(MyselfEvent event) { }
  public void dataReceived(MyselfEvent event) { }
}
