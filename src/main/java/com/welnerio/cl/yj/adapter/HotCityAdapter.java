/*
 * Backs a grid of hot cities, inflating a new cell on every call. Tapping a name sends handler
 * message 0 with that Areas under "areas", the same message CityListAdapter's rows send, so one
 * handler takes every choice.
 */
package com.welnerio.cl.yj.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.model.ViewHolder;
import com.welnerio.cl.yj.model.areas.Areas;

import java.util.List;

/**
 * GridView适配器
 * 
 */
public class HotCityAdapter extends BaseAdapter {
	private Context mContext;
	private List<Areas> mHotCityList;
	private LayoutInflater mInflater;
	private Handler handler;
	
	public HotCityAdapter(Context context, List<Areas> hotList,Handler handler) {
		this.mHotCityList = hotList;
		this.mContext = context;
		this.handler=handler;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mHotCityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mHotCityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// No view is reused; each call builds a new cell.
		convertView = mInflater.inflate(R.layout.item_city, null);
		TextView tvCityName=ViewHolder.get(convertView, R.id.tv_city_name);
		tvCityName.setText(mHotCityList.get(position).getAddress());
		
		tvCityName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (handler != null) {
					Message message = handler.obtainMessage(0);
					// position is final and captured, so the tap sends the city this cell was
					// built for.
					message.getData().putSerializable("areas",mHotCityList.get(position));
					message.sendToTarget();// 发送消息
				}
			}
		});
		return convertView;
	}

}
