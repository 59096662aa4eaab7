/*
 * Loads a file's whole contents into a byte array.
 */
package com.garvevik.album.utilities;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ByteFile {

	/**
	 * Reads the whole file into memory.
	 */
	public static byte[] fileToByte(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			// readFully fills the whole array or throws EOFException if the file ends early, and
			// the finally block closes the stream either way.
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}
}
