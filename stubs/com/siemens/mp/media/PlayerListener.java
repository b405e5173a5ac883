package com.siemens.mp.media;

/**
 * Stand-in for the Siemens phone's player events; the silent player sends none.
 */
public interface PlayerListener {

    void playerUpdate(Player player, String event, Object data);
}
