/*
 * Pages through a fixed list of fragments. Instead of detaching a page that leaves, it is hidden,
 * and it is shown again when it comes back, all through the same FragmentManager.
 */
package com.welnerio.cl.yj.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class MenuAdapter extends FragmentPagerAdapter {

	private List<Fragment> list;
	private FragmentManager fragmentManager;

	public MenuAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		this.fragmentManager = fm;
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {// get the object of instantiateItem, show it
		Fragment f = (Fragment) super.instantiateItem(container, position);
		// Shown here to undo the hide done in destroyItem.
		fragmentManager.beginTransaction().show(f).commit();
		return f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {// hide the fragment
		// super.destroyItem is not called, so the fragment stays attached and is only hidden; it
		// is looked up by position, not from object.
		Fragment f = list.get(position);
		fragmentManager.beginTransaction().hide(f).commit();
	}

}
