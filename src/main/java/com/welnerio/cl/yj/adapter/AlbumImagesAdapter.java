/*
 * Backs a grid of album images, inflating a new row on every getView call. The entry "photo" shows
 * a fixed picture that sends handler message 0 when tapped; every other entry is loaded from its
 * file path by SDCardImageLoader and gets a check box. Ticked paths are kept in checked, which
 * callers read or replace through getChecked and setChecked. When flag is not empty the grid
 * allows one choice: checkBox1 holds the ticked box, and ticking another box unticks it, whose own
 * listener then drops its path.
 */
package com.welnerio.cl.yj.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.model.ViewHolder;
import com.welnerio.cl.yj.util.SDCardImageLoader;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

public class AlbumImagesAdapter extends BaseAdapter {
	private List<String> imagePathList = null;
	/**
	 * A non-empty flag, as judged by StringUtil.isNotNullOrEmpty, turns on single choice; the
	 * empty default lets many boxes be ticked.
	 */
	private String flag = "";
	private Handler handler = null;
	private Context context;
	private SDCardImageLoader loader;
	/**
	 * In single-choice mode this is the box now ticked, or null when none is; it is cleared when
	 * that box is unticked.
	 */
	private CheckBox checkBox1 = null;

	public AlbumImagesAdapter(Context context, List<String> imagePathList,
			Handler handler) {
		super();
		this.context = context;
		this.imagePathList = imagePathList;
		this.handler = handler;
		// The loader is sized to the window's width and height, read once here.
		loader = new SDCardImageLoader(WindowUtil.width(context),
				WindowUtil.height(context));
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid instead of failing.
		return imagePathList == null ? 0 : imagePathList.size();
	}

	@Override
	public String getItem(int position) {
		return imagePathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Paths in the order they were ticked. getChecked hands out this same list and setChecked
	 * swaps it in, so a caller's edits show on the next getView.
	 */
	private ArrayList<String> checked = new ArrayList<String>();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String filePath = getItem(position);
		convertView = LayoutInflater.from(context).inflate(
				R.layout.layout_item_image_in_album,null);
		final ImageView imageView = ViewHolder.get(convertView, R.id.iv_image);
		if (filePath.equals("photo")) {
			imageView.setImageResource(R.drawable.photo);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						handler.obtainMessage(0).sendToTarget();
					}
				}
			});
			CheckBox checkBox = ViewHolder.get(convertView, R.id.ckb_image);
			checkBox.setVisibility(View.GONE);
		} else {
			loader.loadImage(4, filePath, imageView);
			final CheckBox checkBox = ViewHolder.get(convertView,
					R.id.ckb_image);
			// A fresh row is inflated on every call, so check state is restored from checked. It
			// is set before the listener is attached so the restore adds or removes nothing. A
			// restored tick moves checkBox1 to this rebuilt box, so single choice unticks it.
			if (checked.contains(filePath)) {
				checkBox.setChecked(true);
				checkBox1 = checkBox;
			} else {
				checkBox.setChecked(false);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						if (StringUtil.isNotNullOrEmpty(getFlag())) {
							if (checkBox1 == null) {
								checkBox1 = checkBox;
							} else {
								// Unticking the old box runs its listener, which removes its path
								// and, because checkBox1 still points at it, sets checkBox1 to
								// null; this line then stores the new box. With A ticked, a tap on
								// B leaves checked holding only B's path and checkBox1 pointing at
								// B.
								checkBox1.setChecked(false);
								checkBox1 = checkBox;
							}
						}
						checked.add(filePath);
					} else {
						// remove(Object) drops the first matching path only.
						checked.remove(filePath);
						if (checkBox1 == checkBox) {
							checkBox1 = null;
						}
					}
				}
			});
		}
		return convertView;
	}

	public ArrayList<String> getChecked() {
		return checked;
	}

	public void setChecked(ArrayList<String> checked) {
		this.checked = checked;
	}

}
