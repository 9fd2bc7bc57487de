/*
 * Offers routing to a point through whichever of three known map apps are installed.
 * navigate(Context) checks each package with isAvilible and returns display labels in a fixed
 * order. The three-argument navigate shows those labels in a popup anchored to a view. On a tap,
 * it builds an app-specific URI from the point and name and starts that app. The label strings
 * double as item tags and as switch keys, so they must match exactly in both places.
 */
package com.welnerio.cl.yj.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.welnerio.cl.yj.model.ActionItem;
import com.welnerio.cl.yj.view.dialog.ContextMenuPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航工具类
 */
public class NavigateUtil {
	/**
	 * 检查当前手机是否安装了指定包名的APP
	 */
	public static boolean isAvilible(Context context, String packagename) {
		// Fetches the whole installed-package list and copies every name before checking, so each
		// call scans all packages; a null list counts as nothing installed.
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> packageinfos = packageManager
				.getInstalledPackages(0);// 获取所有已安装程序的包信息
		List<String> packageNames = new ArrayList<String>();// 用于存储所有已安装程序的包名
		if (packageinfos != null) {
			for (int i = 0; i < packageinfos.size(); i++) {
				packageNames.add(packageinfos.get(i).packageName);
			}
		}
		return packageNames.contains(packagename);// 判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
	}

	/**
	 * The order of the checks below decides the menu order; an app missing from the device adds
	 * nothing, and an empty list means none was found.
	 */
	public static List<String> navigate(Context context) {
		List<String> names = new ArrayList<String>();
		final String GaoDe_packagename = "com.autonavi.minimap";// 高德地图的包名
		final String baiDu_packagename = "com.baidu.BaiduMap";// 百度地图的包名
		final String GouGou_packagename = "com.google.android.apps.maps";// 谷歌地图
		if (isAvilible(context, baiDu_packagename))// 先判断手机是否安装了百度地图
			names.add("百度地图");
		if (isAvilible(context, GaoDe_packagename))// 再判断是否安装了高德地图
			names.add("高德地图");
		if (isAvilible(context, GouGou_packagename)) // 再判断是否安装了谷歌地图
			names.add("谷歌地图");
		return names;
	}

	public static void navigate(final Context context, View anchor,
			final String point, final String name) {
		List<String> names = navigate(context);
		if (names != null && names.size() > 0) {
			ActionItem actionItem;
			ContextMenuPopupWindow contextMenuPopupWindow = new ContextMenuPopupWindow(
					context);
			for (String value : names) {
				actionItem = new ActionItem(context, value);
				actionItem.setTag(value);
				contextMenuPopupWindow.addAction(actionItem);
			}
			contextMenuPopupWindow.show(anchor);
			contextMenuPopupWindow
					.setItemOnClickListener(new ContextMenuPopupWindow.OnItemOnClickListener() {
						@Override
						public void onItemClick(ActionItem item,
								final int position, String title) {
							// The tag set above is the label itself, so a label with no matching
							// case falls through to default and does nothing.
							switch ((String) item.getTag()) {
							case "百度地图":
								// The point goes in whole after the latlng: prefix, with the
								// destination name after |name:.
								final String bdapp = "baidumap://map/direction?destination=latlng:"
										+ point + "|name:" + name;
								Intent intent = new Intent();
								intent.setData(Uri.parse(bdapp));
								context.startActivity(intent);
								break;
							case "高德地图":
								// The point must be "latitude,longitude": for "39.9,116.4" this
								// gives dlat=39.9 and dlon=116.4, while a point without a comma
								// leaves a single element and result[1] throws.
								final String[] result = point.split("\\,");
								String endLatitude = result[0];
								String endLongitude = result[1];
								Intent naviIntent = new Intent();
								naviIntent.setAction(Intent.ACTION_VIEW);
								naviIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Uri uri = Uri
										.parse("amapuri://route/plan?sourceApplication=itrip"
												+ "&dlat="
												+ endLatitude
												+ "&dlon="
												+ endLongitude
												+ "&dname="
												+ name
												+ "&dev=1" + "&t=0");
								naviIntent.setData(uri);
								// setPackage limits the intent to that one app, so no chooser
								// appears even if other apps handle the scheme.
								naviIntent.setPackage("com.autonavi.minimap");
								context.startActivity(naviIntent);
								break;
							case "谷歌地图":
								// Here too the comma-separated point is passed whole, as the q
								// parameter.
								Uri ggUri = Uri.parse("google.navigation:q="
										+ point);
								Intent ggIntent = new Intent(
										Intent.ACTION_VIEW, ggUri);
								ggIntent.setPackage("com.google.android.apps.maps");
								context.startActivity(ggIntent);
								break;
							default:
								break;
							}
						}
					});
		} else {
			// Reached when navigate(Context) returned no labels.
			ToastUtil.showShortToast("打开导航失败，请先安装百度地图或高德地图");
		}
	}
}
