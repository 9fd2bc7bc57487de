/*
 * Base Activity that stores itself in context and, after the platform onCreate, runs the three
 * setup hooks in a fixed order: views, then data, then listeners.
 */
package com.welnerio.cl.yj.view.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 基础Activity：子类先 setContentView 再调用 super.onCreate，
 * 之后依次执行 findviews()、binddata()、setlisteners()。
 */
public abstract class BaseActivity extends Activity {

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
}
