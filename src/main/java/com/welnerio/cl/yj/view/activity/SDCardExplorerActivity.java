/*
 * Lets the user browse folders starting at a fixed storage root and tick files, returning the
 * chosen paths. loadfiles fills the shared children list that FilesAdapter displays, and
 * initbreadcrumb rebuilds a row of clickable ancestor folders whose tags hold their paths. Tapping
 * a breadcrumb reloads both; a WHAT_FOLDER message to the handler rebuilds only the breadcrumb.
 * Paths passed in under "paths" are preselected, and the check button returns the adapter's
 * selection under "files".
 */
package com.welnerio.cl.yj.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.adapter.FilesAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SDCardExplorerActivity extends BaseBackActivity implements
		View.OnClickListener {

	private ImageView iv_back;
	private ImageView iv_save;

	// 界面中应包括一个HorizontalScrollView，该控件是一个水平方向的滚动控件
	private HorizontalScrollView breadcrumbcontainer;
	
	/**
	 * Static and shared by every instance; it is where the listing starts and where the breadcrumb
	 * walk stops.
	 */
	private static File root = new File("/mnt/sdcard/");

	// 一个放置面包屑项目的线性布局，所有面包屑项目都位于这个布局中
	private LinearLayout breadcrumb;
	// 填充器，用来生成面包屑项目
	private LayoutInflater layoutInflater;

	private ProgressBar pbload;

	/**
	 * Reused root breadcrumb item; removeAllViews in initbreadcrumb detaches it so it can be added
	 * again.
	 */
	private View rootView;

	private TextView tv_title;

	private FilesAdapter adapter;

	private File current;

	/**
	 * The same list object is handed to the adapter, so loadfiles clears and refills it in place
	 * and then notifies the adapter.
	 */
	private List<File> children = new ArrayList<File>();

	private ListView listView;

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	private boolean checkable = false;

	private View.OnClickListener onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String path = v.getTag().toString();
			initbreadcrumb(path);
			loadfiles(new File(path));
		}

	};

	public static final int WHAT_FOLDER = 0;
	public static final int WHAT_FILE = 1;

	/**
	 * A message with what WHAT_FOLDER must carry a "path" string in its data bundle; other codes
	 * are ignored.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_FOLDER:
				Bundle bundle = msg.getData();
				String path = bundle.getString("path");
				initbreadcrumb(path);
				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sdcard_explorer);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findviews() {
		findViewById(R.id.iv_titlebar_left).setVisibility(View.VISIBLE);

		tv_title = findViewById(R.id.tv_title);
		tv_title.setText(R.string.documents);
		iv_back = findViewById(R.id.iv_titlebar_left);

		iv_save = findViewById(R.id.iv_titlebar_right_first);
		iv_save.setImageResource(R.drawable.ic_checked);
		iv_save.setVisibility(View.VISIBLE);

		layoutInflater = this.getLayoutInflater();

		breadcrumbcontainer = findViewById(R.id.hsv_breadcrumb);
		breadcrumb = findViewById(R.id.li_breadcrumb);
		listView = findViewById(R.id.listView);
		pbload = findViewById(R.id.pb_loaddoc);

		breadcrumbcontainer.setVisibility(View.VISIBLE);
		rootView = layoutInflater.inflate(R.layout.layout_item_breadcrumb, null);
		rootView.setTag(root.getPath());
		rootView.setOnClickListener(onclick);
		TextView tv = rootView.findViewById(R.id.tv_breadcrumb_itemname);
		if (tv != null)
			tv.setText("SDCard");

		adapter = new FilesAdapter(this, children, handler);
		listView.setAdapter(adapter);
	}

	@Override
	public void binddata() {
		ArrayList<String> selectedfiles = this.getIntent().getStringArrayListExtra("paths");
		if (selectedfiles != null && selectedfiles.size() > 0)
			adapter.initselected(selectedfiles);
		loadfiles(root);
		initbreadcrumb(root.getPath());
	}

	@Override
	public void setlisteners() {
		iv_back.setOnClickListener(this);
		iv_save.setOnClickListener(this);
	}

	/**
	 * Walks upward from the given path, inserting each folder at index 0 so the row reads root
	 * first. Example: "/mnt/sdcard/DCIM/Camera" adds Camera, then DCIM, stops at the root by a
	 * case-insensitive path match, and finally prepends "SDCard". The walk also stops at a path
	 * that does not exist or whose parent does not exist.
	 */
	private void initbreadcrumb(String pfilePath) {
		breadcrumb.removeAllViews();

		// 遍历所有父文件夹， 一次生成每个文件夹的面包屑item
		File parentFile = new File(pfilePath);
		while (true) {
			if (parentFile != null
					&& parentFile.exists()
					&& !parentFile.getPath().equalsIgnoreCase(root.getPath())) {
				View view = layoutInflater.inflate(R.layout.layout_item_breadcrumb, null);
				TextView tv = view.findViewById(R.id.tv_breadcrumb_itemname);
				if (tv != null)
					tv.setText(parentFile.getName());
				view.setTag(parentFile.getPath());
				breadcrumb.addView(view, 0);
				view.setOnClickListener(onclick);
				if (parentFile.getParentFile() != null && parentFile.getParentFile().exists())
					parentFile = parentFile.getParentFile();
				else
					break;
			}
			else
				break;
		}
		// SD卡根目录面包屑
		breadcrumb.addView(rootView, 0);
	}

	/**
	 * A null, missing or non-directory argument leaves current and children unchanged; the
	 * progress bar is shown and hidden within this one call.
	 */
	public void loadfiles(File file) {
		pbload.setVisibility(View.VISIBLE);
		if (file != null && file.exists() && file.isDirectory()) {
			current = file;
			children.clear();
			File[] files = current.listFiles();
			// listFiles() returns null for unreadable directories
			int len = files != null ? files.length : 0;
			for (int i = 0; i < len; i++) {
				File f = files[i];
				children.add(f);
			}
			adapter.notifyDataSetChanged();
		}
		pbload.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int n = v.getId();
		if (n == R.id.iv_titlebar_left)
			finish();
		else if (n == R.id.iv_titlebar_right_first)
			returnback();
	}

	/**
	 * The keys of the adapter's selection map are the returned paths; the screen closes even when
	 * there is no adapter, in which case no result is set.
	 */
	private void returnback() {
		if (adapter != null) {
			Map<String, File> files = adapter.getSelected();
			Intent i = new Intent();
			ArrayList<String> path = new ArrayList<String>();
			path.addAll(files.keySet());
			i.putStringArrayListExtra("files", path);
			this.setResult(RESULT_OK, i);
		}
		finish();
	}

}
