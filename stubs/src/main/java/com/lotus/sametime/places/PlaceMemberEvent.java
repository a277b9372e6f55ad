/* Stand-in for the Sametime toolkit place member event (only named by PlaceAdapter.sendFailed; never fired). */
package com.lotus.sametime.places;

public class PlaceMemberEvent { }
