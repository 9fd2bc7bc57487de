/*
 * A TabHost whose tabs act only as indicators. Each tab gets an empty placeholder view as its
 * content, and the pages themselves are shown elsewhere.
 */
package com.welnerio.cl.yj.view.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

/**
 * 底部标签栏。页面（WebFragment）由 MyViewPager 的 MenuAdapter 显示，
 * 标签本身只负责指示器，不创建 Fragment，因此每个页面只有一个 WebFragment。
 */
public class FragmentTabHost extends TabHost {

	private Context mContext;

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初始化标签栏（TabWidget android:id/tabs 与 FrameLayout android:id/tabcontent）。
	 * 页面放在 containerId 所指的 ViewPager 中，由其适配器通过 manager 管理。
	 */
	public void setup(Context context, FragmentManager manager, int containerId) {
		// The plain TabHost setup finds the tabs and tabcontent children, and it must run before
		// addTab.
		setup();
		mContext = context;
	}

	/**
	 * 添加标签：内容是一个空视图，页面 clss（参数 args）由 ViewPager 显示。
	 */
	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				// Uses the context stored by setup, so setup must be called first; the zero-size
				// view takes up no space in the content frame.
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		});
		addTab(tabSpec);
	}
}
