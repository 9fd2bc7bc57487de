/*
 * Opens the system chooser for a share. With no file paths it sends plain text; otherwise it sends
 * the existing files as images together with the same subject and text.
 */
package com.welnerio.cl.yj.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class ShareUtil {
	public static void share(Context mContext, String title, String subject,
			String msg, String... filePaths) {
		Intent intent = new Intent();
		// A varargs call with no paths gives an empty array, so this branch handles text-only
		// shares.
		if (filePaths.length <= 0) {
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for (String filePath : filePaths) {
				File file = new File(filePath);
				// Missing paths and directories are dropped silently; if none remain, an empty
				// stream list is still sent.
				if (file.exists() && file.isFile())
					imageUris.add(Uri.fromFile(file));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			intent.setType("image/*");
		}
		// msg goes out twice, under a custom "Kdescription" key and under EXTRA_TEXT.
		intent.putExtra("Kdescription", msg);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(Intent.createChooser(intent, title));
	}
}
