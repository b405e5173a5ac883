package com.siemens.mp.media;

/**
 * Stand-in for the Siemens phone's sound manager, a device: its players make no sound.
 */
public class Manager {

    public static Player createPlayer(String locator) {
        return new Player(locator);
    }
}
