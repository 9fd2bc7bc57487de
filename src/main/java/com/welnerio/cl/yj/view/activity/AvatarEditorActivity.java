/*
 * An avatar cropping screen. It shows an image in an ImageClipLayout, and on OK crops it, saves it
 * to a fixed file in the app image cache and returns that path under RESULT_PATH. Without a "path"
 * extra it first opens AlbumsActivity with flag "1" (request 100) and loads the first image that
 * comes back. A non-OK result or an empty image list finishes this screen with RESULT_CANCELED.
 */
package com.welnerio.cl.yj.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.util.ImageUtil;
import com.welnerio.cl.yj.util.SDCardImageLoader;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.WindowUtil;
import com.welnerio.cl.yj.view.widget.ImageClipLayout;

import java.util.List;

/**
 * 裁剪图片
 */
public class AvatarEditorActivity extends BaseBackActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the source image path.
	 */
	private static final String KEY = "path";
	private ImageClipLayout mClipImageLayout = null;
	private TextView txt_title, txt_right;
	private ImageView img_back;
	
	/**
	 * Result extra key under which the saved cropped file path is returned.
	 */
	public static final String RESULT_PATH = "crop_image";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_avatar_editor);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void findviews() {
		txt_title = this.findViewById(R.id.tv_title);
		txt_title.setText(R.string.avatar_setting);
		txt_right = this.findViewById(R.id.tv_titlebar_right);
		txt_right.setVisibility(View.VISIBLE);
		txt_right.setText(getString(R.string.ok));
		img_back = this.findViewById(R.id.iv_titlebar_left);
		img_back.setVisibility(View.VISIBLE);
		mClipImageLayout = findViewById(R.id.imageClipLayout);
	}

	@Override
	protected void binddata() {
		String path = getIntent().getStringExtra(KEY);
		if(StringUtil.isNotNullOrEmpty(path)){
			// 读取图片的旋转角度，必要时修正后再显示
			int degree = ImageUtil.readBitmapDegree(path);
			Bitmap bitmap = ImageUtil.createBitmap(path);
			if(bitmap != null){
				if(degree == 0){
					mClipImageLayout.setImageBitmap(bitmap);
				}else{
					//通过设置旋转角度，正面显示图片
					Bitmap ubitmap = ImageUtil.rotateBitmap(degree, bitmap);
					mClipImageLayout.setImageBitmap(ubitmap);
				}
			}else{
				// A failed decode finishes without calling setResult, so the caller gets
				// Activity's default RESULT_CANCELED.
				this.finish();
			}
		}else{//未选择图片
			Intent intent = new Intent(this, AlbumsActivity.class);
			intent.putExtra("flag", "1");
			startActivityForResult(intent, 100);
		}
		
	}

	@Override
	protected void setlisteners() {
		img_back.setOnClickListener(this);
		txt_right.setOnClickListener(this);
		mClipImageLayout.setOnClickListener(this);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result, whatever its request code, cancels and closes this screen.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 100) {// 相册
				List<String> list = data.getStringArrayListExtra("images");
				if(null!=list&&list.size()>0){
					// The picked image is loaded at most at window size. The callback then puts
					// the bitmap into the clip layout.
					SDCardImageLoader sdCardImageLoader = new SDCardImageLoader(WindowUtil.width(context), WindowUtil.height(context));
					sdCardImageLoader.loadDrawable(1, list.get(0), new SDCardImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap) {
							mClipImageLayout.setImageBitmap(bitmap);
						}
					});
				}else{
					this.setResult(RESULT_CANCELED);
					this.finish();
				}
			}
		}else{
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_titlebar_left:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.tv_titlebar_right:
			// 图片裁剪并保存成本地文件
			Bitmap bitmap = mClipImageLayout.clip();
			// The file name is fixed, so each crop overwrites the previous avatar_temp.jpg.
			String path = App.getImageCacheDir() + "/avatar_temp.jpg";
			ImageUtil.saveBitmap(bitmap, path);
			Intent intent = new Intent();
			intent.putExtra(RESULT_PATH, path);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.imageClipLayout:
			startAlbum();
			break;
		default:
			break;
		}
	}

}
