// Replaces the maker's utility library com.dm.codelib (not served by any registry).
package com.dm.codelib.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileUtil {
	/** The file's text, or null where there is none. */
	public static String readSDCardFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return new String(readAll(in), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void writeSDCardFile(String path, byte[] data, boolean append) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Fetches url into file, through a temporary file of this fetch's own so that a half-fetched
	 * file never stands and fetches of one url running together don't spoil each other.
	 */
	public static void downloadFile(String url, File file) throws IOException {
		file.getParentFile().mkdirs();
		File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(readAll(in));
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("can't write " + file);
		}
	}
}
