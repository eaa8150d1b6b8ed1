/*
 * Builds a lookup from MessageType ordinal to the small case numbers that the service branch of
 * VpnStateReceiver switches on, so that branch does not rest on enum order. A constant absent at
 * run time is skipped by its NoSuchFieldError catch, leaving its slot 0.
 */
package app.vpn;

import message.MessageType;

public abstract class StateSwitchMap {
  // Indexed by MessageType ordinal; values are the case labels used by the state receiver.
  public static final int[] messageTypeOrdinals;

  static {
    int[] arrayOfInt = new int[MessageType.values().length];
    try {
      arrayOfInt[MessageType.MSG_STATE_REQUEST.ordinal()] = 1;
    } catch (NoSuchFieldError noSuchFieldError) {}
    try {
      arrayOfInt[MessageType.MSG_STATE_STOP.ordinal()] = 2;
    } catch (NoSuchFieldError noSuchFieldError) {}
    try {
      arrayOfInt[MessageType.MSG_STATE_RESTART.ordinal()] = 3;
    } catch (NoSuchFieldError noSuchFieldError) {}
    try {
      arrayOfInt[MessageType.MSG_STATE_STARTING.ordinal()] = 4;
    } catch (NoSuchFieldError noSuchFieldError) {}
    try {
      arrayOfInt[MessageType.MSG_STATE_NO_NETWORK.ordinal()] = 5;
    } catch (NoSuchFieldError noSuchFieldError) {}
    messageTypeOrdinals = arrayOfInt;
  }
}
