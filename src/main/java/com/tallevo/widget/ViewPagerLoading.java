/*
 * Shows one page per air box, each a prepared view kept in a map with "view", "serverIp" and
 * "serverMac" entries. Adding a box starts TCPService with its address and MAC. updateAdapter
 * decodes a reply, given as frame hex text, into KEY=VALUE readings and writes them into that
 * box's page. The getCurrent methods read the map of the page now showing.
 */
package com.tallevo.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallevo.android.R;
import com.tallevo.util.ByteUtils;
import com.tallevo.util.TextUtil;
import com.tallevo.view.TCPService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 每个空气宝一页 (include_sensor_view), 并打开它的TCP连接
 */
public class ViewPagerLoading extends ViewPager {

	/**
	 * Pages are kept in the order they were added; each map must hold a non-null serverMac, which
	 * getMap compares.
	 */
	private List<HashMap<String, Object>> mapViews = new ArrayList<HashMap<String, Object>>();

	private PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return mapViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page object is the stored view itself, which is why isViewFromObject compares
			// identity.
			View view = (View) mapViews.get(position).get("view");
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};

	public ViewPagerLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
	}

	/** 添加一个空气宝 (同一MAC只加一次) 并打开它的连接 */
	public void addView(HashMap<String, Object> map) {
		String serverMac = (String) map.get("serverMac");
		// A MAC already present is ignored, so a repeated reply neither adds a page nor starts the
		// service again.
		if (getMap(serverMac) != null) {
			return;
		}
		mapViews.add(map);
		adapter.notifyDataSetChanged();
		Intent service = new Intent(getContext(), TCPService.class);
		service.putExtra("isSocket", true);
		service.putExtra("serverIp", (String) map.get("serverIp"));
		service.putExtra("serverMac", serverMac);
		getContext().startService(service);
	}

	/** 用空气宝的应答更新它的页面 */
	public void updateAdapter(String info, String serverMac, String location) {
		HashMap<String, Object> map = getMap(serverMac);
		if (map == null) {
			return;
		}
		View view = (View) map.get("view");
		HashMap<String, String> values = new HashMap<String, String>();
		// decode gives "" for text that is not a frame, which leaves values empty, so every
		// reading shows "--".
		for (String line : ByteUtils.decode(info).split("\r\n")) {
			int split = line.indexOf('=');
			// A line needs a key before '=': "TEMP=25" stores TEMP as "25", while "=5" and blank
			// lines are skipped; a repeated key keeps its last value.
			if (split > 0) {
				values.put(line.substring(0, split), line.substring(split + 1));
			}
		}
		setText(view, R.id.tv_location, TextUtil.checkIsEmpty(location) ? "空气宝" : location);
		setText(view, R.id.tvCurrentTime, new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()));
		setText(view, R.id.tv_alarmTEMP, reading(values, "TEMP", "℃"));
		setText(view, R.id.tv_alarmHUMI, reading(values, "HUMI", "%"));
		setText(view, R.id.tv_alarmCO2, reading(values, "CO2", "ppm"));
		setText(view, R.id.tv_alarmHCHO, reading(values, "HCHO", "mg/m³"));
		setText(view, R.id.tv_alarmTVOC, reading(values, "TVOC", "mg/m³"));
		setText(view, R.id.tv_yw, reading(values, "SMOKE", ""));
	}

	private String reading(HashMap<String, String> values, String key, String unit) {
		// A missing key shows "--", and TEMP "25" shows as "25℃".
		return values.containsKey(key) ? values.get(key) + unit : "--";
	}

	private void setText(View view, int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}

	private HashMap<String, Object> getMap(String serverMac) {
		for (HashMap<String, Object> map : mapViews) {
			if (map.get("serverMac").equals(serverMac)) {
				return map;
			}
		}
		return null;
	}

	public List<HashMap<String, Object>> getMapViews() {
		return mapViews;
	}

	public View getCurView() {
		// This and the next two getters need at least one page; with none, the list lookup throws
		// IndexOutOfBoundsException.
		return (View) mapViews.get(getCurrentItem()).get("view");
	}

	public String getCurrentIP() {
		return (String) mapViews.get(getCurrentItem()).get("serverIp");
	}

	public String getCurrentMac() {
		return (String) mapViews.get(getCurrentItem()).get("serverMac");
	}
}
