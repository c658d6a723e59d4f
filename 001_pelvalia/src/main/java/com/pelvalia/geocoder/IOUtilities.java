package com.pelvalia.geocoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtilities {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readString(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
