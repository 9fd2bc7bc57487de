/*
 * Uses the same setup order as BaseActivity, but extends SwipeBackActivity so the screen can be
 * closed with a swipe. It also offers a shortcut to pick one image from AlbumsActivity.
 */
package com.welnerio.cl.yj.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 可滑动返回的基础Activity：子类先 setContentView 再调用 super.onCreate，
 * 之后依次执行 findviews()、binddata()、setlisteners()。
 */
public abstract class BaseBackActivity extends SwipeBackActivity {

	/**
	 * Set to this in onCreate so callbacks have an Activity reference; it stays null until
	 * onCreate runs.
	 */
	protected Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		findviews();
		binddata();
		setlisteners();
	}

	/** 查找控件 */
	protected abstract void findviews();

	/** 绑定数据 */
	protected abstract void binddata();

	/** 设置监听 */
	protected abstract void setlisteners();

	/**
	 * 打开相册选择一张图片（flag "1"），结果在 onActivityResult 的请求码 100 中返回。
	 */
	protected void startAlbum() {
		Intent intent = new Intent(this, AlbumsActivity.class);
		intent.putExtra("flag", "1");
		startActivityForResult(intent, 100);
	}
}
