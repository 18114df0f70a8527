/*
 * Reads a whole Reader into a String by copying up to 4096 chars at a time into a StringWriter
 * until read returns -1. copy closes neither stream, so the caller still owns both.
 */
package com.calderix.beehive;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IO {
	public static String toString(Reader reader) throws IOException {
		StringWriter writer = new StringWriter();
		copy(reader, writer);
		return writer.toString();
	}

	public static void copy(Reader reader, Writer writer) throws IOException {
		char[] buf = new char[4096];
		int count;

		while ((count = reader.read(buf)) != -1) {
			writer.write(buf, 0, count);
		}
	}
}
