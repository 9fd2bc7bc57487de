/*
 * Creates dialogs with the app's BaseDialog style, no title bar and a transparent window
 * background, so only the content layout is visible.
 */
package com.welnerio.cl.yj.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.welnerio.cl.yj.R;

/**
 * 对话框基类：无标题、透明背景。
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context, R.style.BaseDialog);
		// The no-title feature must be requested before any content is set, which is why it is
		// done in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
