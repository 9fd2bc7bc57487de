/*
 * The Handler comes in through the constructor, so this receiver can only be registered from code.
 * A manifest declaration would need a no-argument constructor. Non-SMS intents and intents without
 * message parts are ignored.
 */
package com.welnerio.cl.yj.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.welnerio.cl.yj.model.SMS;

/**
 * 拦截收到的短信（android.provider.Telephony.SMS_RECEIVED），
 * 以消息 0、"sms" 为键把 SMS 发给 handler。
 */
public class SMSIntercepterReceiver extends BroadcastReceiver {

	private final Handler mHandler;

	public SMSIntercepterReceiver(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0) {
			return;
		}
		// 长短信分成多段，正文按顺序拼接
		StringBuilder body = new StringBuilder();
		for (SmsMessage m : messages) {
			body.append(m.getMessageBody());
		}
		// The sender is taken from the first part only.
		SMS sms = new SMS(messages[0].getOriginatingAddress(), body.toString());
		// obtainMessage binds the message to mHandler, so sendToTarget delivers it on that
		// handler's thread.
		Message msg = mHandler.obtainMessage(0);
		msg.getData().putSerializable("sms", sms);
		msg.sendToTarget();
	}
}
