/*
 * Guesses a MIME type from a file name, and creates a file together with any missing parent
 * folders, returning null on failure instead of throwing.
 */
package com.welnerio.cl.yj.util;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 按文件名后缀判断MIME类型，未知时为 application/octet-stream
	 */
	public static String getMimeType(String path) {
		// Only the last part of the path is passed, so the guess depends on its extension; for
		// example "a/b.png" gives image/png.
		String mime = URLConnection.guessContentTypeFromName(new File(path).getName());
		return mime != null ? mime : "application/octet-stream";
	}

	/**
	 * 创建文件（含上级目录），已存在时直接返回；无法创建时返回null
	 */
	public static File createNewFileInSDCard(String path) {
		File file = new File(path);
		if (file.exists()) {
			// A directory that already exists at the path cannot be used as a file, so the result
			// is null.
			return file.isFile() ? file : null;
		}
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			return null;
		}
		try {
			return file.createNewFile() ? file : null;
		} catch (IOException e) {
			return null;
		}
	}
}
