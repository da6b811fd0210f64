package com.garnera.spamguard;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * The MD5 of a file's bytes as lower-case hex. The 'lock' file holds this for bannedplayers.dat, so
 * a changed ban count is noticed on load.
 */
public class Checksum {

	/**
	 * The whole file is read into memory. A missing or unreadable file throws to the caller.
	 */
	public static String getMD5Checksum(String path) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Paths.get(path))));
	}
}
