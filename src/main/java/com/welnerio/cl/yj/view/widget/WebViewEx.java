/*
 * WebView that configures itself in both constructors and turns page-load and scroll events into
 * simple listener calls. A WebViewClient forwards page start and finish. onScrollChanged reports
 * every scroll, then reports the top when the offset is 0, or the bottom when the visible bottom
 * reaches the scaled content height. Both listeners are optional and can be set at any time.
 */
package com.welnerio.cl.yj.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 页面容器使用的 WebView：开启 JavaScript 与 DOM 存储，页面在本控件内打开，
 * 通过 OnWebListener 通知页面开始/结束加载，通过 OnScrollChangeListener 通知滚动、到顶、到底。
 */
public class WebViewEx extends WebView {

	private OnWebListener wlistener;
	private OnScrollChangeListener mOnScrollChangeListener;

	public WebViewEx(Context context) {
		super(context);
		init();
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		// DOM storage turns on localStorage for pages that use it.
		settings.setDomStorageEnabled(true);
		// 设置了 WebViewClient 后，链接在本控件内打开
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Listener calls come after the default handling and are skipped while no listener
				// is set.
				super.onPageStarted(view, url, favicon);
				if (wlistener != null) {
					wlistener.webstart();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (wlistener != null) {
					wlistener.webfinish();
				}
			}
		});
	}

	public void setWlistener(OnWebListener wlistener) {
		this.wlistener = wlistener;
	}

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		this.mOnScrollChangeListener = listener;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
			// Top and bottom are exclusive, so a page shorter than the view reports only the top,
			// at t=0.
			if (t == 0) {
				mOnScrollChangeListener.onPageTop(l, t, oldl, oldt);
			} else if (getContentHeight() * getScale() - (getHeight() + t) < 1) {
				// Content height is in CSS pixels and is scaled to view pixels first; for example,
				// content of 2000 at scale 1.5 is 3000 px, so a 1000 px view reaches the end at
				// t=2000.
				mOnScrollChangeListener.onPageEnd(l, t, oldl, oldt);
			}
		}
	}

	/** 页面加载开始/结束 */
	public interface OnWebListener {
		void webstart();

		void webfinish();
	}

	/** 滚动、到顶、到底 */
	public interface OnScrollChangeListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);

		void onPageTop(int l, int t, int oldl, int oldt);

		void onPageEnd(int l, int t, int oldl, int oldt);
	}
}
