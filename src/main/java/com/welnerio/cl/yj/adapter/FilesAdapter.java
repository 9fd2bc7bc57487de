/*
 * Lists a folder's files and subfolders and lets the user tick files. Tapping a folder empties the
 * files list and refills that same list object with the folder's children, then reports the folder
 * path to the handler. Ticked files are kept in selected, keyed by path, so ticks survive moving
 * between folders. Ticks can be seeded from paths through the four-argument constructor or
 * initselected. Rows are reused through convertView.
 */
package com.welnerio.cl.yj.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.model.ViewHolder;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesAdapter extends BaseAdapter {

	protected Context context;
	private List<File> files;
	private Handler handler;
	/**
	 * The key is File.getPath(). Keys from initselected are the given strings as they are, so they
	 * match a row only if equal to that file's getPath().
	 */
	private Map<String, File> selected = new HashMap<String, File>();

	public FilesAdapter(Context context, List<File> files, Handler handler) {
		super();
		this.context = context;
		this.files = files;
		this.handler = handler;
	}
	public FilesAdapter(Context context, List<File> files, Handler handler,List<String> list) {
		this(context, files, handler);
		initselected(list);
	}

	/**
	 * Adds to the current ticks and never clears them; a null list is ignored, and a repeated path
	 * just overwrites its entry.
	 */
	public void initselected(List<String> list) {
		if (list != null) {
			for (String path : list) {
				selected.put(path, new File(path));
			}
		}
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public File getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Map<String, File> getSelected() {
		return selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are reused, so each branch below sets icon, visibility, tick state and listeners
		// again, so nothing from the previous file remains.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_item_file, parent, false);
		}
		final File file = files.get(position);
		ImageView iv_doctype = ViewHolder.get(convertView, R.id.iv_doctype);
		TextView tv_docname = ViewHolder.get(convertView, R.id.tv_docname);
		tv_docname.setText(file.getName());
		TextView tv_docsize = ViewHolder.get(convertView, R.id.tv_docsize);
		// Raw size in bytes; folder rows overwrite it with the child count.
		tv_docsize.setText(String.valueOf(file.length()));
		TextView tv_modified_time = ViewHolder.get(convertView,
				R.id.tv_modified_time);
		// Shows a relative span such as "5 minutes ago" from the last-modified time.
		tv_modified_time.setText(DateUtils.getRelativeTimeSpanString(file.lastModified()));
		final CheckBox ckb_select = ViewHolder
				.get(convertView, R.id.ckb_select);
		if (file.isDirectory()) {
			// 文件夹
			// list() gives null for a folder that cannot be read; it counts as empty.
			String[] names = file.list();
			int count = names == null ? 0 : names.length;
			if (count > 0) {
				iv_doctype.setImageResource(R.drawable.ic_filetype_folder);
			} else {
				iv_doctype.setImageResource(R.drawable.ic_filetype_folder_empty);
			}
			tv_docsize.setText(String.valueOf(count));
			ckb_select.setVisibility(View.GONE);
			// The box is hidden for folders; unticking it keeps a reused row from carrying a
			// file's tick.
			ckb_select.setChecked(false);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fills the caller's list in place with the folder's children, so files always
					// holds the folder being shown. The handler then gets message 0 with the
					// folder path. A folder that cannot be listed is not entered.
					File[] children = file.listFiles();
					if (children == null) {
						return;
					}
					files.clear();
					for (File f : children) {
						files.add(f);
					}
					notifyDataSetChanged();
					if (handler != null) {
						Message message = handler.obtainMessage(0);
						message.getData().putString("path", file.getPath());
						message.sendToTarget();
					}
				}
			});
		} else {
			// 文件
			iv_doctype.setImageResource(R.drawable.ic_filetype_unknown);
			ckb_select.setVisibility(View.VISIBLE);
			// setChecked does not fire click listeners, so restoring the tick leaves selected
			// unchanged.
			ckb_select.setChecked(selected.containsKey(file.getPath()));
			ckb_select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The box has already toggled itself on this click.
					if (ckb_select.isChecked()) {
						selected.put(file.getPath(), file);
					} else {
						selected.remove(file.getPath());
					}
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the row flips the box by hand and then syncs selected with its new
					// state, just as a tap on the box does.
					ckb_select.setChecked(!ckb_select.isChecked());
					if (ckb_select.isChecked()) {
						selected.put(file.getPath(), file);
					} else {
						selected.remove(file.getPath());
					}
				}
			});
		}
		return convertView;
	}

}
