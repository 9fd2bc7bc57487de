/*
 * Shows a bottom-anchored popup listing photo albums read through
 * Album.getImagePathsByContentProvider, each row with a cover image, name and photo count. The
 * constructor builds the whole window, loads the album list once and wires two handlers. A row
 * click highlights that row, passes its Album to the registered OnItemClickListener and closes the
 * popup. A touch outside the window or above the list container also closes it. The build
 * factories create a full-width, content-high window, optionally with the listener already set,
 * and show places it at the bottom center of the parent's window.
 */
package com.welnerio.cl.yj.view.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.model.Album;
import com.welnerio.cl.yj.model.ViewHolder;
import com.welnerio.cl.yj.util.SDCardImageLoader;
import com.welnerio.cl.yj.util.WindowUtil;

import java.util.List;

public class AlbumPickerPopupWindow<T> extends PopupWindow {

	private Context mContext;
	private LayoutInflater layoutInflater;
	private ListView listview;
	private RelativeLayout dpcontainer;
	private AlbumsAdapter adapter;
	/**
	 * Row view last clicked; kept so the previous row can be unselected when another row is
	 * picked.
	 */
	private View current;
	private OnItemClickListener mOnItemClickListener;
	private List<Album> albums;

	public AlbumPickerPopupWindow(Context context, int w, int h) {
		mContext = context;
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);

		View v = LayoutInflater.from(mContext).inflate(
				R.layout.popup_album_picker, null);
		setContentView(v);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		setWidth(w);
		setHeight(h);

		setAnimationStyle(R.style.animation_popup);

		layoutInflater = LayoutInflater.from(mContext);
		dpcontainer = v.findViewById(R.id.re_container);
		listview = dpcontainer.findViewById(R.id.lv_albums);
		// The album list is fetched once here, so reopening the same instance shows the same data.
		albums = Album.getImagePathsByContentProvider();
		adapter = new AlbumsAdapter(mContext, albums);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final Album album = adapter.getItem(position);
				// Clear the old highlight first so only one row shows as selected; the listener
				// runs before dismiss, while the popup is still showing.
				if (current != null) {
					current.setSelected(false);
				}
				current = view;
				current.setSelected(true);
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(album);
				}
				dismiss();
			}
		});
		// 设置窗口外部区域
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// In content-view coordinates, a touch above the container's top edge lands on the
				// empty area of the popup. Example: container top at 300 and a touch at y 120
				// gives 120 < 300, so the popup closes, while a touch at y 450 falls inside the
				// list.
				int height = dpcontainer.getTop();
				int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_OUTSIDE
						|| y < height) {
					dismiss();
				}
				// Returning true consumes every touch on the content view, whether or not it
				// dismissed.
				return true;
			}
		});
	}

	/**
	 * Full-width popup whose height follows its content; with no listener set, row clicks only
	 * select and close.
	 */
	public static final AlbumPickerPopupWindow build(Context context) {
		return new AlbumPickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static final AlbumPickerPopupWindow build(Context context, OnItemClickListener onItemClickListener) {
		AlbumPickerPopupWindow instance = new AlbumPickerPopupWindow(context, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		instance.setOnClickListener(onItemClickListener);
		return instance;
	}
	
	public void show(View parent) {
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public class AlbumsAdapter extends BaseAdapter {

		private Context context;
		private List<Album> items;
		private  SDCardImageLoader loader;

		public AlbumsAdapter(Context context, List<Album> items) {
			super();
			this.context = context;
			this.items = items;
			// The loader is sized to the screen width and height from WindowUtil.
			this.loader = new SDCardImageLoader(WindowUtil.width(context), WindowUtil.height(context));
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Album getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when the list has no recycled view to hand back; recycled
			// rows are refilled below.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_item_album, parent, false);
			}
			convertView.setSelected(position == cposition);
			Album album = getItem(position);
			// Each sub-view lookup is null-checked, so a row layout without that id just skips
			// that field.
			ImageView cover = ViewHolder.get(convertView, R.id.iv_cover);
			if (cover != null) {
				this.loader.loadImage(4, album.getCoverpath(), cover);
			}
			TextView albumName = ViewHolder.get(convertView,
					R.id.tv_album_name);
			if (albumName != null) {
				albumName.setText(album.getPathName());
			}
			TextView albumCount = ViewHolder.get(convertView,
					R.id.tv_album_count);
			if (albumCount != null) {
				// The count is joined directly with the R.string.photo text, so an album of 12
				// gives "12" followed by that label with no space added.
				albumCount.setText(album.getCount() + context.getString(R.string.photo));
			}
			return convertView;
		}

	}

	 private int cposition;

	public void setOnClickListener(OnItemClickListener mItemOnClickListener) {
		this.mOnItemClickListener = mItemOnClickListener;
	}

	public interface OnItemClickListener<T> {
		public void onItemClick(Album album);
	}

}
