/*
 * Extracts a zip archive, from assets or from any stream, into a folder, creating folders as
 * needed. Existing files are skipped unless rewriting is requested. Entries are streamed one at a
 * time through a single 8 KB buffer.
 */
package com.welnerio.cl.yj.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压assets中的zip包
 */
public class UnzipFromAssets {

	/**
	 * 将assets中的assetName解压到outputDirectory；已存在的文件仅在isReWrite时覆盖。
	 * 路径跳出outputDirectory的条目（如 ../x）抛出IOException。
	 */
	public static void unZip(Context context, String assetName, String outputDirectory,
			boolean isReWrite) throws IOException {
		unZip(context.getAssets().open(assetName), outputDirectory, isReWrite);
	}

	/**
	 * 将zip流解压到outputDirectory，规则同上；流在结束时关闭。
	 */
	public static void unZip(InputStream zip, String outputDirectory, boolean isReWrite)
			throws IOException {
		File outDir = new File(outputDirectory);
		outDir.mkdirs();
		// The canonical root ends with a separator so that a sibling folder such as out2 does not
		// pass the prefix test for out.
		String root = outDir.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(zip);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(outDir, entry.getName());
				// Canonical paths resolve .. and links; for example, with root /data/out/, the
				// entry ../x resolves to /data/x/, which fails the prefix test.
				if (!(file.getCanonicalPath() + File.separator).startsWith(root)) {
					throw new IOException("Zip entry outside target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				if (file.exists() && !isReWrite) {
					continue;
				}
				// Parent folders are made here because an archive may list a file before its
				// folder entry, or without one.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int len;
					// zis.read stops at the end of the current entry, so each file receives only
					// its own bytes.
					while ((len = zis.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
