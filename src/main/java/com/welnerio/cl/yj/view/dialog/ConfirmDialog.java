/*
 * Confirmation dialog showing a message with cancel and OK buttons, routing each click to an
 * optional DialogInterface listener. Cancel closes the dialog itself when no cancel listener is
 * set, while OK only ever reaches its listener, so closing after OK is the listener's job.
 */
package com.welnerio.cl.yj.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.welnerio.cl.yj.R;

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
	private String mText;
	private BaseDialog mBaseDialog;
	private TextView mHtvText, btn_cancel, btn_ok;

	/**
	 * Each dialog keeps its own listeners; they are handed this dialog.
	 */
	private DialogInterface.OnClickListener mOnokClickListener,
			mOncancelClickListener;

	public ConfirmDialog(Context context, String text) {
		super(context);
		this.mText = text;
		// Kept so the listeners receive this dialog as their DialogInterface argument.
		mBaseDialog = this;

		init();
	}

	private void init() {
		setContentView(R.layout.layout_dialog_confirm);
		mHtvText = findViewById(R.id.tv_confirm_message);
		mHtvText.setText(mText);
		btn_cancel = findViewById(R.id.btn_cancel);
		btn_ok = findViewById(R.id.btn_ok);
		btn_cancel.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
	}

	public void setText(String text) {
		// Null hides the message view and leaves the stored text unchanged; a later non-null call
		// sets the text but does not make the view visible again.
		if (text == null) {
			mHtvText.setVisibility(View.GONE);
		} else {
			this.mText = text;
			mHtvText.setText(mText);
		}

	}

	public void setBtnOkLinstener(DialogInterface.OnClickListener onokClickListener) {
		mOnokClickListener = onokClickListener;
	}

	public void setBtnCancelLinstener(DialogInterface.OnClickListener oncancelClickListener) {
		mOncancelClickListener = oncancelClickListener;
	}

	public void dismiss() {
		// Dismissing only while showing makes repeated calls harmless.
		if (isShowing()) {
			super.dismiss();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_cancel:
			if (mOncancelClickListener != null) {
				// Listeners get 0 for cancel and 1 for OK as the which argument; with a cancel
				// listener set, the dialog stays open unless the listener closes it.
				mOncancelClickListener.onClick(mBaseDialog, 0);
			} else if (isShowing()) {
				super.dismiss();
			}

			break;
		case R.id.btn_ok:
			if (mOnokClickListener != null) {
				mOnokClickListener.onClick(mBaseDialog, 1);
			}
			break;
		default:
			break;
		}
	}

}
