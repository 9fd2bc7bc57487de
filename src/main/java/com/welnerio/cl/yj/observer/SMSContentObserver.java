/*
 * register stores the listener and observes the whole SMS provider, including descendant URIs.
 * unregister stops observing and drops the listener. Any change under that URI triggers a fresh
 * read, so the same newest inbox message can be reported more than once.
 */
package com.welnerio.cl.yj.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.welnerio.cl.yj.model.SMS;

/**
 * 监听短信数据库（content://sms），有变化时读取收件箱中最新的一条短信，在主线程回调 MessageListener。
 * 需要 READ_SMS 权限。
 */
public class SMSContentObserver extends ContentObserver {

	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

	private final Context mContext;
	private MessageListener mListener;

	public SMSContentObserver(Context context) {
		super(new Handler(Looper.getMainLooper()));
		mContext = context;
	}

	public void register(MessageListener listener) {
		mListener = listener;
		mContext.getContentResolver().registerContentObserver(SMS_URI, true, this);
	}

	public void unregister() {
		mContext.getContentResolver().unregisterContentObserver(this);
		mListener = null;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Read once, so the listener that is checked is the same one that gets called.
		MessageListener listener = mListener;
		if (listener == null) {
			return;
		}
		// Sorted by date descending, so the first row is the newest inbox message. Only the sender
		// and body are read.
		Cursor cursor = mContext.getContentResolver().query(SMS_INBOX_URI,
				new String[] { "address", "body" }, null, null, "date desc");
		// A null cursor means nothing is reported.
		if (cursor == null) {
			return;
		}
		SMS sms = null;
		try {
			if (cursor.moveToFirst()) {
				sms = new SMS(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		if (sms != null) {
			listener.OnReceived(sms);
		}
	}

	/** 收到短信 */
	public interface MessageListener {
		void OnReceived(SMS sms);
	}
}
