/*
 * Backs the city picker list, whose rows come from mAllCityList by position. Positions 0, 1 and 2
 * are header rows (located and current city with a district panel, recently visited cities, hot
 * cities), so the entries at those positions are never shown as cities; every later position is a
 * city row with a letter header. Any city chosen in a row or a nested grid goes to the handler as
 * message 0 carrying an Areas under "areas". The constructor builds alphaIndexer from first
 * letters, and setCurrentCity must be called to end the locating state of the header.
 */
package com.welnerio.cl.yj.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.model.ViewHolder;
import com.welnerio.cl.yj.model.areas.Areas;
import com.welnerio.cl.yj.model.areas.JsonAreaManager;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.widget.ExpandableGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 列表适配器
 * 
 */
public class CityListAdapter extends BaseAdapter {
	private List<Areas> mAllCityList;
	private List<Areas> mHotCityList;
	private List<Areas> mRecentCityList;
	private Context mContext;
	private TextView tvLocate, tvCurrentLocateCity, tv_now;
	private ProgressBar pbLocate;
	private String currentCity = "";
	/**
	 * Maps each letter key to the first position that has it; filled once in the constructor and
	 * read by callers through this public field.
	 */
	public HashMap<String, Integer> alphaIndexer;
	private String[] sections;

	private final int VIEW_TYPE = 5;// 定义总的类型

	private boolean isNeedRefresh;
	private boolean qx = true;// 选择全市
	private String code = "";// 当前城市的code
	private Handler handler;

	public CityListAdapter(Context context, List<Areas> cityList,
			List<Areas> hotList, List<Areas> recentlyList, String code,
			Handler handler) {
		this.mContext = context;
		this.mAllCityList = cityList;
		this.mHotCityList = hotList;
		this.mRecentCityList = recentlyList;
		this.code = code;
		this.handler = handler;

		// 存放存在的汉语拼音首字母和与之对应的列表位置
		alphaIndexer = new HashMap<String, Integer>();
		// Sized to the whole list; only positions that begin a new letter get a value, the rest
		// stay null.
		sections = new String[mAllCityList.size()];

		for (int index = 0; index < mAllCityList.size(); index++) {
			// 当前汉语拼音首字母
			String currentStr = getAlpha(mAllCityList.get(index).getSpell());

			// 上一个汉语拼音首字母，如果不存在为" "
			int i = index - 1;
			String previousStr = i >= 0 ? getAlpha(mAllCityList.get(i).getSpell()) : " ";
			// Position 0 is always recorded, since getAlpha never returns " ". For spells
			// "anshan", "anqing", "beijing" at 3, 4 and 5, with position 2 under another key, A
			// maps to 3 and B to 5. A key that appears again later is overwritten by the later
			// position.
			if (!previousStr.equals(currentStr)) {
				String name = getAlpha(mAllCityList.get(index).getSpell());
				alphaIndexer.put(name, index);
				sections[index] = name;
			}
		}

		// True keeps the header in the locating state until setCurrentCity is called.
		isNeedRefresh = true;

	}

	@Override
	public int getCount() {
		return mAllCityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAllCityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getCurrentCity() {
		return currentCity;
	}

	/**
	 * Both branches end locating and redraw the list; a null or empty city also shows a toast, and
	 * the header then shows that empty name.
	 */
	public void setCurrentCity(String currentCity) {
		this.currentCity = currentCity;
		if (StringUtil.isNotNullOrEmpty(currentCity)) {
			isNeedRefresh = false;
			notifyDataSetChanged();
		} else {
			ToastUtil.showLongToast("获取定位信息失败！");
			isNeedRefresh = false;
			notifyDataSetChanged();
		}
	}

	/**
	 * Set only when code does not end in "00"; otherwise it stays empty and the district panel
	 * below uses code itself.
	 */
	private String citycode = "";

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case 0:
			convertView = View.inflate(mContext, R.layout.item_location_city,
					null);
			// The new row shows the district panel hidden, so the next tap opens it.
			qx = true;
			tvLocate = ViewHolder.get(convertView, R.id.tv_locate);
			tvCurrentLocateCity = ViewHolder
					.get(convertView, R.id.tv_city_name);
			pbLocate = ViewHolder.get(convertView, R.id.pb_loacte);
			tv_now = ViewHolder.get(convertView, R.id.tv_now);

			if (StringUtil.isNotNullOrEmpty(code)) {
				// A code ending in "00" names a city and is shown on its own. Otherwise the first
				// four characters plus "00" give its city, e.g. "370102" gives "370100", and both
				// names from JsonAreaManager.more are shown. Such a code must have at least four
				// characters.
				if (code.endsWith("00")) {
					String name = JsonAreaManager.more.get(code);

					tv_now.setText("当前:" + name);
				}else{
					citycode = code.substring(0, 4)+"00";
					String cityname = JsonAreaManager.more.get(citycode);
					String countyname = JsonAreaManager.more.get(code);
					tv_now.setText("当前:" + cityname+countyname);
				}
			} else {
				tv_now.setText("当前:未选择城市");
			}

			if (!isNeedRefresh) {
				tvLocate.setText("当前定位城市");
				tvCurrentLocateCity.setVisibility(View.VISIBLE);
				tvCurrentLocateCity.setText(currentCity);
				pbLocate.setVisibility(View.GONE);
			} else {
				// 定位中
				pbLocate.setVisibility(View.VISIBLE);
				tvLocate.setText("正在定位");
				tvCurrentLocateCity.setVisibility(View.GONE);
			}

			tvCurrentLocateCity.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Works only after locating ends. The located name is compared with every
					// entry in JsonAreaManager.parent, and one message is sent per match.
					if (!isNeedRefresh) {
						for (Areas areas : JsonAreaManager.parent) {
							if (currentCity.equals(areas.getAddress())) {
								tv_now.setText("当前:" + currentCity);
								if (handler != null) {
									Message message = handler.obtainMessage(0);
									message.getData().putSerializable("areas",
											areas);
									message.sendToTarget();// 发送消息
								}
							}
						}
					}

				}
			});

			final TextView tvSelect=ViewHolder.get(convertView, R.id.tv_select);
			final TextView tv_not_city=ViewHolder.get(convertView, R.id.tv_not_city);
			final ExpandableGridView egv_xq=ViewHolder.get(convertView, R.id.egv_xq);


			if (StringUtil.isNotNullOrEmpty(code)) {
				List<Areas> dd = new ArrayList<Areas>();
				List<Areas> qu = new ArrayList<Areas>();
				Areas area = new Areas();
				// The panel lists a "全市" entry for the city and then its districts from
				// JsonAreaManager.child. When there are no districts, dd stays empty and the tap
				// shows the not-found text instead of the grid.
				if (StringUtil.isNotNullOrEmpty(citycode)) {
					area.setCode(citycode);
					area.setAddress("全市");
					qu = JsonAreaManager.child.get(citycode);
				}else{
					area.setCode(code);
					area.setAddress("全市");
					qu = JsonAreaManager.child.get(code);
				}

				if (qu != null && qu.size() > 0) {
					dd.add(area);
					dd.addAll(qu);
				}
				// Without a handler neither the grid adapter nor a tap listener is set, so tapping
				// tv_select does nothing.
				if (handler != null) {
					QCityAdapter adapter = new QCityAdapter(mContext, dd,
							handler);
					egv_xq.setAdapter(adapter);
					if (dd.size() > 0) {
						tvSelect.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								tv_not_city.setVisibility(View.GONE);
								if (qx) {
									egv_xq.setVisibility(View.VISIBLE);
									qx = false;
								} else {
									egv_xq.setVisibility(View.GONE);
									qx = true;
								}
							}
						});
					} else {
						tvSelect.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								egv_xq.setVisibility(View.GONE);
								if (qx) {

									tv_not_city.setText("没有查到对应县区！");
									tv_not_city.setVisibility(View.VISIBLE);
									qx = false;
								} else {
									tv_not_city.setVisibility(View.GONE);
									qx = true;
								}
							}
						});
					}

				}
			} else {
				tvSelect.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						egv_xq.setVisibility(View.GONE);
						if (qx) {

							tv_not_city.setText("请先选择城市");
							tv_not_city.setVisibility(View.VISIBLE);
							qx = false;
						} else {
							tv_not_city.setVisibility(View.GONE);
							qx = true;
						}
					}
				});

			}

			break;
		// The nested grid gets a new adapter each time this row is built; passing on the same
		// handler sends its taps to the same place as the list's own rows.
		case 1:
			convertView = View.inflate(mContext,
					R.layout.item_recent_visit_city, null);
			TextView tvRecentVisitCity = ViewHolder.get(convertView,
					R.id.tv_recent_visit_city);
			tvRecentVisitCity.setText("最近访问城市");
			ExpandableGridView gvRecentVisitCity = ViewHolder.get(convertView,
					R.id.gv_recent_visit_city);
			gvRecentVisitCity.setAdapter(new RecentVisitCityAdapter(mContext,
					mRecentCityList, handler));
			break;
		case 2:
			convertView = View.inflate(mContext,
					R.layout.item_recent_visit_city, null);
			TextView tvHotCity = ViewHolder.get(convertView,
					R.id.tv_recent_visit_city);
			tvHotCity.setText("热门城市");
			ExpandableGridView gvHotCity = convertView
					.findViewById(R.id.gv_recent_visit_city);
			gvHotCity.setAdapter(new HotCityAdapter(mContext, mHotCityList,
					handler));
			break;
		default:
			convertView = View.inflate(mContext, R.layout.item_city_list, null);
			TextView tvAlpha = ViewHolder.get(convertView, R.id.tv_alpha);
			TextView tvCityName = ViewHolder.get(convertView, R.id.tv_city_name);
			final LinearLayout ll_main = ViewHolder.get(
					convertView, R.id.ll_main);
			if (position >= 1) {
				final int pos = position;
				tvCityName.setText(mAllCityList.get(position).getAddress());

				ll_main.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (handler != null) {
							Message message = handler.obtainMessage(0);
							message.getData().putSerializable("areas",
									CityListAdapter.this.mAllCityList.get(pos));
							message.sendToTarget();// 发送消息
						}
					}
				});

				// 当前汉语拼音首字母
				String currentStr = getAlpha(mAllCityList.get(position)
						.getSpell());
				// 上一个汉语拼音首字母，如果不存在为" "
				String previewStr = (position - 1) >= 0 ? getAlpha(mAllCityList
						.get(position - 1).getSpell()) : " ";
				// The letter header shows only on the first row of each letter, by the same rule
				// the constructor uses for alphaIndexer.
				if (!previewStr.equals(currentStr)) {
					tvAlpha.setVisibility(View.VISIBLE);
					tvAlpha.setText(currentStr);
				} else {
					tvAlpha.setVisibility(View.GONE);
				}
			}
			break;
		}
		return convertView;
	}

	/**
	 * 取英文字母
	 */
	private String getAlpha(String str) {
		// Returns the upper-case first letter if it is an ASCII letter. A whole spell of "0", "1"
		// or "2" gives the header label, and anything else gives "#". E.g. "beijing" gives "B",
		// "2" gives "热门", and a null or blank spell gives "#".
		if (str == null) {
			return "#";
		}

		if (str.trim().length() == 0) {
			return "#";
		}

		char c = str.trim().substring(0, 1).charAt(0);
		// 正则表达式
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else if (str.equals("0")) {
			return "定位";
		} else if (str.equals("1")) {
			return "最近";
		} else if (str.equals("2")) {
			return "热门";
		}
		return "#";
	}

	/**
	 * 重写这个方法，实现多布局
	 */
	@Override
	public int getItemViewType(int position) {
		// Positions 0, 1 and 2 each have their own layout type; every position from 3 shares type
		// 3.
		if (position >= 3) {
			return 3;
		}
		return position;
	}

	/**
	 * 重写这个方法，让Adapter知道，你在listview里使用到了多少个布局
	 */
	@Override
	public int getViewTypeCount() {
		// Must be greater than every value getItemViewType returns (0 to 3), or recycling would
		// fail.
		return VIEW_TYPE;
	}


}
