package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's device API (no registry serves it): there are no lights or
 * vibrator here, so each call prints one line with its arguments.
 */
public class DeviceControl {
  public static void setLights(int num, int level) {
    System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
  }

  public static void startVibra(int frequency, long duration) {
    System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
  }
}
