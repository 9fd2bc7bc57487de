/*
 * Shows the given ImageViews one per page, adding each view to the pager when its page is built
 * and removing it when the page is dropped.
 */
package com.welnerio.cl.yj.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

public class MyViewPagerAdapter extends PagerAdapter {
	private ArrayList<ImageView> imageViews;

	public MyViewPagerAdapter(ArrayList<ImageView> imageViews) {
		super();
		this.imageViews = imageViews;
	}

	@Override
	public int getCount() {
		return imageViews.size();
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView(imageViews.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		ImageView imageView = imageViews.get(position);
		view.addView(imageView);
		return imageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works because instantiateItem returns the ImageView itself as the page key.
		return view == object;
	}

}
