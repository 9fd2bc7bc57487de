/*
 * Adds nothing to HotCityAdapter: the constructor passes context, list and handler straight
 * through, so rows and clicks behave exactly as there.
 */
package com.welnerio.cl.yj.adapter;

import android.content.Context;
import android.os.Handler;

import com.welnerio.cl.yj.model.areas.Areas;

import java.util.List;

/**
 * 城市搜索结果适配器：每个地区一行，点击时同 HotCityAdapter 一样向 handler 发送消息 0（"areas"）。
 */
public class SearchResultAdapter extends HotCityAdapter {

	public SearchResultAdapter(Context context, List<Areas> list, Handler handler) {
		super(context, list, handler);
	}
}
