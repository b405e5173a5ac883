/*
 * openConnection must run first, storing the slash-prefixed name that the stream methods load from
 * the current MIDlet's class.
 */
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's "resource:" scheme, which MicroEmulator lacks: "resource:1/index.dat"
 * reads the MIDlet's resource /1/index.dat.
 */
public class Connection implements ConnectionImplementation, InputConnection {

    private String name;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        this.name = "/" + name.substring(name.indexOf(':') + 1);
        return this;
    }

    public InputStream openInputStream() throws IOException {
        InputStream stream = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        if (stream == null) {
            throw new ConnectionNotFoundException(name);
        }
        return stream;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }
}
