package com.siemens.mp.game;

/**
 * Stand-in for the Siemens phone's backlight, a device: it prints the state it is set to.
 */
public class Light {

    public static void setLightOn() {
        System.out.println("Light: on");
    }

    public static void setLightOff() {
        System.out.println("Light: off");
    }
}
