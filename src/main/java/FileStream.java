/*
 * Wraps a platform File handle as an InputStream; open() chooses the source by path prefix, and
 * every read here ends up in the three-argument read.
 */
import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public class FileStream extends InputStream {
	private File file = new File();
	private int handle;

	public FileStream(String fileName) throws IOException {
		handle = file.open(fileName);
	}

	/**
	 * The prefix must start the path: file:/a.txt opens /a.txt, and anything else throws
	 * IOException.
	 */
	public static InputStream open(String path) throws IOException {
		if (path.indexOf("resource:") == 0)
			return Connector.openInputStream(path);
		else if (path.indexOf("file:") == 0)
			return new FileStream(path.substring(5, path.length()));
		else
			throw new IOException("Type not supported");
	}

	public int read() throws IOException {
		byte[] buff = new byte[1];
		// Masking keeps byte 0xFF as 255 so it is not taken for -1, end of stream.
		return read(buff) > 0 ? buff[0] & 0xFF : -1;
	}

	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int len) throws IOException {
		return file.read(handle, buffer, offset, len);
	}

	public void close() throws IOException {
		file.close(handle);
	}
}
