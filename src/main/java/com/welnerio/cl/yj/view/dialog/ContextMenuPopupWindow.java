/*
 * Context menu popup, 60% of the screen wide, listing ActionItem titles for an optional target
 * string. Callers fill the item list with addAction or empty it with cleanAction, then call show.
 * show refreshes the adapter, centers the popup vertically and dims the host Activity's window to
 * half opacity. A row click hands the item, its position and the target to the registered listener
 * and closes the popup. The dismiss listener then restores full opacity.
 */
package com.welnerio.cl.yj.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.model.ActionItem;
import com.welnerio.cl.yj.model.ViewHolder;
import com.welnerio.cl.yj.util.WindowUtil;

import java.util.ArrayList;

public class ContextMenuPopupWindow extends PopupWindow {

	private Context mContext;
	private ListView mListView;
	private ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private  ActionAdapter adapter;
	private OnItemOnClickListener mItemOnClickListener;
	private String target;

	public ContextMenuPopupWindow(Context context) {
		this.mContext = context;

		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Example: a 1080-pixel-wide screen gives (int)(1080 * 0.6f) = 648.
		this.setWidth((int) (WindowUtil.width(mContext) * 0.6f));
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setContentView(LayoutInflater.from(mContext).inflate(
				R.layout.contextmenu_popup, null));
		this.setAnimationStyle(R.style.animation_contextmenu);
		mListView = getContentView().findViewById(R.id.lv_menuitems);
		adapter = new ActionAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mItemOnClickListener != null) {
					// target is passed through unchanged and is null when the one-argument
					// constructor was used.
					mItemOnClickListener.onItemClick(
							mActionItems.get(position), position,target);
				}
				dismiss();
			}
		});
		// Field initializers run before this constructor body, so dismissListener is already set
		// here.
		setOnDismissListener(dismissListener);
	}

	public int size() {
		return mActionItems.size();
	}

	private OnDismissListener dismissListener = new OnDismissListener() {

		@Override
		public void onDismiss() {
			backgroundAlpha(1f);
		}
	};

	public ContextMenuPopupWindow(Context context, String target) {
		this(context);
		this.target = target;
	}

	private void backgroundAlpha(float bgAlpha) {

		// Dimming applies only when the context is an Activity; with any other context both alpha
		// steps do nothing.
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			WindowManager.LayoutParams lp = activity.getWindow()
					.getAttributes();
			lp.alpha = bgAlpha;
			activity.getWindow().setAttributes(lp);
		}
	}

	public void show(View parent) {
		// Refreshing here picks up items added or cleared since the last show.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
		// Dimmed after the popup is placed; the dismiss listener sets it back to 1.
		backgroundAlpha(0.5f);
	}

	public void addAction(ActionItem action) {
		if (action != null) {
			mActionItems.add(action);
		}
	}

	public void cleanAction() {
		if (!mActionItems.isEmpty()) {
			mActionItems.clear();
		}
	}

	public ActionItem getAction(int position) {
		// Out-of-range positions return null instead of throwing; on a three-item list, position 3
		// or -1 gives null.
		if (position < 0 || position >= mActionItems.size()) {
			return null;
		}
		return mActionItems.get(position);
	}

	public void setItemOnClickListener(OnItemOnClickListener mItemOnClickListener) {
		this.mItemOnClickListener = mItemOnClickListener;
	}
	
	public interface OnItemOnClickListener {
		public void onItemClick(ActionItem item, int position, String target);
	}
	
	public class ActionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mActionItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mActionItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_item_contextmenu, parent, false);
			}
			// The first row gets the top selector and the last row the bottom one, and a one-item
			// menu takes only the top branch. setBackground exists from API level 16, so on older
			// versions these rows keep whatever background they already had.
			if (position == 0) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					convertView.setBackground(mContext.getResources().getDrawable(
							R.drawable.menuitem_top_selector));
				}

			} else if (position == getCount() - 1) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					convertView.setBackground(mContext.getResources().getDrawable(
							R.drawable.menuitem_bottom_selector));
				}
			} else {
				// Middle rows reset their background because a recycled row may still carry a top
				// or bottom selector.
				convertView.setBackgroundResource(0);
			}
			TextView textView = ViewHolder.get(convertView, R.id.tv_title);
			// This reads the same list as the click handler, so the title shown matches the item
			// passed to the listener for this position.
			textView.setText(mActionItems.get(position).mTitle);

			return convertView;
		}

	}

}
