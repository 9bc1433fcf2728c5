package com.siemens.mp.game;

/**
 * Stand-in for the phone maker's device API (no registry serves it): there is no backlight
 * here, so each call prints one line.
 */
public class Light {
  public static void setLightOn() {
    System.out.println("Light.setLightOn()");
  }

  public static void setLightOff() {
    System.out.println("Light.setLightOff()");
  }
}
