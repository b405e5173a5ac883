package com.siemens.mp.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Stand-in for the Siemens phone's file system: names are files relative to the working folder,
 * and a handle is the index of an open stream.
 */
public class File {

    private Vector streams = new Vector();

    public int open(String name) throws IOException {
        streams.addElement(new FileInputStream(name));
        return streams.size() - 1;
    }

    public int read(int handle, byte[] buffer, int offset, int length) throws IOException {
        return ((FileInputStream) streams.elementAt(handle)).read(buffer, offset, length);
    }

    public void close(int handle) throws IOException {
        ((FileInputStream) streams.elementAt(handle)).close();
    }
}
