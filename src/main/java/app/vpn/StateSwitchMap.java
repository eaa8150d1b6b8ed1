package app.vpn;

import message.MessageType;

import mapping.StateMessageMapper;

/**
 * Maps a MessageType ordinal to the case numbers in VpnStateReceiver kind 0; unset ordinals stay 0
 * and reach its default branch.
 */
public abstract class StateSwitchMap {
  // Indexed by MessageType ordinal; values are the case labels used by the state receiver.
  public static final int[] messageTypeOrdinals;

  static {
    int[] arrayOfInt = new int[MessageType.values().length];
    // Fixed indices up to 14 require at least 15 MessageType values, otherwise class
    // initialisation fails.
    try {
      StateMessageMapper companion = MessageType.Companion;
      arrayOfInt[0] = 1;
    } catch (NoSuchFieldError noSuchFieldError) {}
    try {
      StateMessageMapper companion = MessageType.Companion;
      arrayOfInt[10] = 2;
    } catch (NoSuchFieldError noSuchFieldError) {}
    try {
      StateMessageMapper companion = MessageType.Companion;
      arrayOfInt[13] = 3;
    } catch (NoSuchFieldError noSuchFieldError) {}
    try {
      StateMessageMapper companion = MessageType.Companion;
      arrayOfInt[4] = 4;
    } catch (NoSuchFieldError noSuchFieldError) {}
    try {
      StateMessageMapper companion = MessageType.Companion;
      arrayOfInt[14] = 5;
    } catch (NoSuchFieldError noSuchFieldError) {}
    messageTypeOrdinals = arrayOfInt;
  }
}
