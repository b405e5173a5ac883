package com.siemens.mp.media;

/**
 * Stand-in for the Siemens phone's sound player, a device: it makes no sound, keeps the state
 * the MIDlet reads and prints start, stop and close with its locator.
 */
public class Player {

    public static final int CLOSED = 0;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;

    private final String locator;
    private int state = PREFETCHED;

    Player(String locator) {
        this.locator = locator;
    }

    public int getState() {
        return state;
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void start() {
        state = STARTED;
        System.out.println("Player: start " + locator);
    }

    public void stop() {
        state = PREFETCHED;
        System.out.println("Player: stop " + locator);
    }

    public void close() {
        state = CLOSED;
        System.out.println("Player: close " + locator);
    }
}
