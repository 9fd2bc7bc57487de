/*
 * Pages through cached splash images from Global.getObjectParent().getSplash() in a ViewPager,
 * with one indicator dot per image, then hands off to a web page. Images are read from files under
 * App.getAppSplashCacheDir(). Tapping tv_end or the last image calls toWebView, and with no splash
 * list toWebView runs at once. toWebView clears or loads the saved cookie into
 * HttpClientFactory.Cookie and opens MainActivity with the home URL when a cookie remains,
 * otherwise WebViewActivity with the login URL.
 */
package com.welnerio.cl.yj.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Global;
import com.welnerio.cl.yj.MainActivity;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.adapter.MyViewPagerAdapter;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.util.CookieUtils;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SwitchimgActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager vPager;
	private MyViewPagerAdapter vpAdapter;
	private ArrayList<ImageView> imageViews;
	private ImageView[] dotViews;
	private List<String> imgs = new ArrayList<String>();
	/**
	 * Defaults to "0" and is replaced only when the launching intent carries a "flag" extra.
	 */
	private String flag="0";
	private TextView tv_end;
	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switchimg);
		
		if(getIntent().hasExtra("flag"))
		{
			this.flag=getIntent().getStringExtra("flag");
		}
		vPager = findViewById(R.id.vp_switch);
		tv_end=findViewById(R.id.tv_end);
		
		if(Global.getObjectParent().getSplash()!=null&&Global.getObjectParent().getSplash().size()>0){
			imgs.addAll(Global.getObjectParent().getSplash());
		    initImages();
	        initDots();
	        vpAdapter 	= new MyViewPagerAdapter(imageViews);
	        vPager.setAdapter(vpAdapter);
	        vPager.setOnPageChangeListener(this);
	        
	        tv_end.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if("0".equals(flag))
					{
						toWebView();
					}
					else{
						toWebView();
					}
				}
			});
	        // False is written to "switch" only when the pager is actually shown.
	        SettingHelper.set(App.getContext(), "switch", false);
		}
		else{
			if("0".equals(flag))
			{
				toWebView();
			}
			else{
				toWebView();
			}
		}
		
	}
	
	private void initImages() {
		
        // One FILL_PARENT params object is shared by every page image.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        
	    imageViews = new ArrayList<ImageView>();
	    for (int i = 0; i < imgs.size(); i++) {
	    	ImageView img = new ImageView(this);
	    	img.setLayoutParams(params);
	    	String filename = App.getAppSplashCacheDir() + "/" + imgs.get(i);
	    	
            // A missing file leaves a blank ImageView, but the page is still added, so the page
            // count always equals imgs.size().
            if(new File (filename).exists())
            {
            	Bitmap bitmap = BitmapFactory.decodeFile(filename);
            	img.setImageBitmap(bitmap);
            }
	        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        imageViews.add(img);
	        // Only the final page gets a click handler that leaves the pager.
	        if(i==imgs.size()-1)
	        {
	        	img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if("0".equals(flag))
						{
							toWebView();
						}
						else{
							toWebView();
						}
					}
				});
	        }
	    }
		
	}
	
	private void initDots() {
		
		LinearLayout layout = findViewById(R.id.dot_layout);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(10, 0, 10, 0);
		
		// Sized from imgs but filled from imageViews; both have the same length because initImages
		// adds one view per entry, so initImages must run first.
		dotViews = new ImageView[imgs.size()];

		for (int i = 0; i < imageViews.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(layoutParams);
			imageView.setImageResource(R.drawable.guide_round);
			if (i == 0) {
				// 默认选中第一张图片
				imageView.setSelected(true);
			} else {
				imageView.setSelected(false);
			}
			dotViews[i] = imageView;
			layout.addView(imageView);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		
	}
	
	@Override
	public void onPageSelected(int position) {
		
		
		// Exactly one dot is selected; for example, position 2 of 4 selects only dotViews[2].
		for (int i = 0; i < dotViews.length; i++) {
			if (position == i) {
				dotViews[i].setSelected(true);
			} else {
				dotViews[i].setSelected(false);
			}
		}
	}
	
	/**
	 * 根据cookie是否有效，跳转到主页或登录页
	 */
		public void toWebView() {
		
		
		String cookie = "";
		// When CookieUtils.ExpireCookie(this, 7) returns true, the saved cookie is removed and the
		// local cookie stays empty, which routes to the login page below.
		if(CookieUtils.ExpireCookie(this, 7)){
			SettingHelper.remove(this,"cookie");
			HttpClientFactory.Cookie = "";
		}else{
			cookie = SettingHelper.get(this, "cookie", "");
			HttpClientFactory.Cookie = cookie;
		}

		// An empty saved cookie also takes the login branch, because SettingHelper.get falls back
		// to "".
		if (StringUtil.isNotNullOrEmpty(cookie)){
		    HttpClientFactory.Cookie = cookie;
			Intent webviewIntent = new Intent();
			webviewIntent.setClass(SwitchimgActivity.this,MainActivity.class);
			webviewIntent.putExtra("Title", getString(R.string.load));
			String url = "https://app.example//home";
			webviewIntent.putExtra("URL", url);
			startActivity(webviewIntent);
			overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			finish();
		}else{
			Intent webviewIntent1 = new Intent();
			webviewIntent1.setClass(SwitchimgActivity.this,WebViewActivity.class);
			webviewIntent1.putExtra("Title", getString(R.string.load));
			String url1 = "https://app.example//login";
			webviewIntent1.putExtra("URL", url1);
			startActivity(webviewIntent1);
			overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
			finish();
		}
		
	}

}
