package com.siemens.mp.game;

/**
 * Stand-in for the phone maker's device API (no registry serves it): there is no vibrator here,
 * so each call prints one line with its argument.
 */
public class Vibrator {
  public static void triggerVibrator(int duration) {
    System.out.println("Vibrator.triggerVibrator(" + duration + ")");
  }
}
