/*
 * A photo picker screen. It shows a grid of image paths whose first entry is always the marker
 * string "photo", lets the user switch albums through a popup, and returns the checked paths to
 * the caller under the "images" extra. The adapter gets the shared images list and the handler,
 * and a message with what 0 from it starts the camera flow. That flow checks the CAMERA permission
 * (request 103) and then opens CameraActivity (request 99), whose result can finish this screen
 * with a single photo path. findviews must run before binddata, because binddata uses the adapter
 * that findviews creates.
 */
package com.welnerio.cl.yj.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.adapter.AlbumImagesAdapter;
import com.welnerio.cl.yj.model.Album;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.dialog.AlbumPickerPopupWindow;
import com.welnerio.cl.yj.view.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择器
 */
public class AlbumsActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title, tv_right, tv_showalbum, tv_album_images_count;
	private ImageView iv_back;
	/**
	 * Backing list for the grid, also handed to the adapter. It is changed in place and then
	 * followed by notifyDataSetChanged, and index 0 keeps the "photo" marker.
	 */
	private List<String> images = new ArrayList<String>();
	/**
	 * Paths the caller marks as already selected, read from the "paths" extra and passed to the
	 * adapter as its checked set.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	private AlbumImagesAdapter adapter;
	private GridView gridView;
	/**
	 * Mode string from the "flag" extra, passed on to the adapter; AvatarEditorActivity sends "1".
	 */
	private String flag = "";
	
	/**
	 * Returning false lets the Handler's own handleMessage run after this callback, as the
	 * Handler.Callback contract defines.
	 */
	public Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				if (ContextCompat.checkSelfPermission(AlbumsActivity.this,
						Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// Request code 103 is matched in onRequestPermissionsResult, which opens the
					// camera once the permission is granted.
					ActivityCompat
							.requestPermissions(
									AlbumsActivity.this,
									new String[] { Manifest.permission.CAMERA },
									103);
				} else {
					Intent intent = new Intent(AlbumsActivity.this, CameraActivity.class);
					startActivityForResult(intent, 99);
				}
			}
			return false;
		};
	});

	private AlbumPickerPopupWindow popupwin;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// The length check skips an empty grantResults array, which Android delivers when the
		// request is interrupted.
		if (requestCode == 103 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(this, CameraActivity.class);
				startActivityForResult(intent, 99);
			} else {
				// On denial, a rationale dialog is shown when the system allows another request;
				// otherwise only a toast appears. Below Android M nothing is shown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
						final ConfirmDialog confirmDialog = new ConfirmDialog(
								AlbumsActivity.this,
								getString(R.string.take_photo_need_camera_permissions));
						confirmDialog
								.setBtnOkLinstener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The Activity.requestPermissions method exists only from
										// API 23, so this inner check stays even inside the outer
										// one.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											requestPermissions(
													new String[] { Manifest.permission.CAMERA },
													103);
										}
										confirmDialog.dismiss();
									}
								});
						confirmDialog.show();
					} else {
						ToastUtil
								.showLongToast(getString(R.string.take_photo_need_camera_permissions));
					}
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, and both run before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_albums);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findviews() {
		this.findViewById(R.id.iv_titlebar_left).setVisibility(View.VISIBLE);
		tv_title = this.findViewById(R.id.tv_title);
		tv_title.setText(R.string.images);
		tv_right = this.findViewById(R.id.tv_titlebar_right);
		tv_right.setText(getString(R.string.ok));
		tv_right.setVisibility(View.VISIBLE);
		iv_back = this.findViewById(R.id.iv_titlebar_left);
		gridView = findViewById(R.id.gv_album_images);
		tv_showalbum = findViewById(R.id.tv_showalbum);
		tv_album_images_count = findViewById(R.id.tv_album_images_count);
		adapter = new AlbumImagesAdapter(this, images,handler);
		gridView.setAdapter(adapter);
		
		popupwin = AlbumPickerPopupWindow.build(this, new AlbumPickerPopupWindow.OnItemClickListener() {
			
			@Override
			public void onItemClick(Album album) {
				// Picking an album rebuilds the list the same way binddata does: the "photo"
				// marker first, then that album's images.
				List<String> imgs = album.getImages();
				images.clear();
				images.add("photo");
				images.addAll(imgs);
				adapter.notifyDataSetChanged();
				tv_showalbum.setText(album.getPathName());
				// The count and the localized suffix are joined directly, so an album with 12
				// images shows 12 followed by the photo string.
				tv_album_images_count.setText(album.getCount()+AlbumsActivity.this.getString(R.string.photo));
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void binddata() {
		if (getIntent().hasExtra("paths")) {
			paths = getIntent().getStringArrayListExtra("paths");
			adapter.setChecked(paths);
		}
		if(getIntent().hasExtra("flag")){
			flag = getIntent().getStringExtra("flag");
			adapter.setFlag(flag);
		}
		// The initial grid comes from Album.getLatestImagePaths with an argument of 100, placed
		// after the marker.
		List<String> allimgs = Album.getLatestImagePaths(100);
		images.add("photo");
		images.addAll(allimgs);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void setlisteners() {
		iv_back.setOnClickListener(this);
		tv_right.setOnClickListener(this);
		tv_showalbum.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_titlebar_left:
			this.returnback1();
			break;
		case R.id.tv_titlebar_right:
			this.returnback();
			break;
		case R.id.tv_showalbum:
			if(null!=popupwin){
				popupwin.show(v);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CameraActivity reports RESULT_OK with an empty intent when it is cancelled. Because of
		// the "path" check, the picker then stays open.
		if (requestCode == 99) {// 相机
			if (resultCode == Activity.RESULT_OK) {
				if (data.hasExtra("path")) {
					String _path = data.getStringExtra("path");
					ArrayList<String> _files = new ArrayList<String>();
					// An empty path still finishes with RESULT_OK, but with an empty "images"
					// list.
					if (StringUtil.isNotNullOrEmpty(_path)) {
						_files.add(_path);
					}
					Intent intent = new Intent();
					intent.putStringArrayListExtra("images", _files);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The OK button finishes only when at least one image is checked; otherwise it shows a toast
	 * and keeps the screen open.
	 */
	private void returnback() {
		ArrayList<String> chats = adapter.getChecked();
		if(chats.size()<=0){
			ToastUtil.showShortToast(R.string.please_select_more_than_one);
		}else{
			Intent intent = new Intent();
			intent.putStringArrayListExtra("images", chats);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * The back arrow always finishes with RESULT_OK, even with an empty list. AvatarEditorActivity
	 * treats that empty list as a cancel.
	 */
	private void returnback1() {
		ArrayList<String> chats = adapter.getChecked();
		Intent intent = new Intent();
		intent.putStringArrayListExtra("images", chats);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
