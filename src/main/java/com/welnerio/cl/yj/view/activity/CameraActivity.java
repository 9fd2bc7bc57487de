/*
 * Opens the system camera as soon as it starts, with the shot written to a file on external
 * storage named after the current time in milliseconds. It then previews the result and returns
 * that file path under "path" when the user taps save. Back, a cancelled capture or a missing file
 * all finish with RESULT_OK and an empty intent, and the caller tells these cases apart by the
 * absence of "path". The activity calls findviews, binddata and setlisteners itself, in that
 * order, inside onCreate.
 */
package com.welnerio.cl.yj.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.util.ImageUtil;
import com.welnerio.cl.yj.util.ScreenUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 拍照
 */
public class CameraActivity extends SwipeBackActivity implements View.OnClickListener{
	
	private String mFilePath; 
	private String path = "";
	private ImageView iv_camera, iv_back;
	private TextView tv_save;
	/**
	 * The stream is never read; opening it serves as the check that the captured file exists.
	 */
	private FileInputStream is = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		findviews();
		binddata();
		setlisteners();
	}
	
	protected void findviews() {
		ScreenUtil.setImmerseLayout(this,R.color.black);
		iv_camera = findViewById(R.id.iv_camera);
		iv_back = findViewById(R.id.iv_titlebar_left);
		tv_save = findViewById(R.id.tv_titlebar_right);
	}
	protected void binddata() {
		mFilePath = Environment.getExternalStorageDirectory().getPath();
		mFilePath += "/"+new Date().getTime() + ".jpg";
		// 照片以这个路径存储
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(mFilePath)));
		// The camera result is handled without checking this request code, because this is the
		// only request started here.
		startActivityForResult(intent, 1);
	}
	protected void setlisteners() {
		iv_back.setOnClickListener(this);
		tv_save.setOnClickListener(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture is still reported as RESULT_OK but without "path", which
		// AlbumsActivity ignores.
		if(resultCode != RESULT_OK){
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			this.finish();
		}else if(resultCode == RESULT_OK){//拍照成功
			try { 
				is = new FileInputStream(mFilePath);
				Bitmap bitmap = ImageUtil.createBitmap(mFilePath);
				iv_camera.setImageBitmap(bitmap);
			}catch (FileNotFoundException e) {
				e.printStackTrace();
				this.setResult(RESULT_OK, new Intent());
				this.finish();
			}finally{
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_titlebar_left:
			Intent intent=new Intent();
			this.setResult(RESULT_OK, intent);
			this.finish();
			break;
		case R.id.tv_titlebar_right:
			Intent data = new Intent();
			// The save button returns the path chosen in binddata. The image is not re-saved
			// first.
			data.putExtra("path", mFilePath);
			setResult(Activity.RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}
	
}
