/*
 * Home screen that reads the located city and the filled home slots from the local database once
 * in onCreate and then shows them. A tap on a list row opens the company page with that row's cid,
 * the route button opens the search page as opentype 1 with the city, and the business button
 * opens it as opentype 2. Clicks use only the values loaded at creation, so database changes made
 * later do not show until the screen is created again.
 */
package com.mivano.wuliucheng;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivano.service.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**************************************************************************
 * Title: 首页
 * 
 * Description:本地城市、首页推荐公司和两个搜索入口
 * 
 *************************************************************************/

public class MainActivity extends Activity {

	private String city; // 本地城市
	/**
	 * Kept parallel to titles: both are filled in the same loop, so index i in either list belongs
	 * to list row i.
	 */
	private List<String> cids = new ArrayList<String>(); // 首页列表的公司编号
	private List<String> titles = new ArrayList<String>(); // 首页列表的标题

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		/** 读取本地城市和启动时同步的首页列表 */
		DBHelper dbh = new DBHelper(this);
		city = dbh.getLocalCity();
		// DBHelper creates ten empty slots, so only slots with a title become rows, ordered by
		// slot id; with slots 1 and 2 filled the list has two rows.
		Cursor cr = dbh.getReadableDatabase().rawQuery(
				"SELECT cid, title FROM wl_sytitle where title is not null and title != '' order by id", null);
		while (cr.moveToNext()) {
			cids.add(cr.getString(0));
			titles.add(cr.getString(1));
		}
		cr.close();
		// The database is closed after reading; the activity keeps only the strings it copied into
		// its fields.
		dbh.close();
		((TextView) findViewById(R.id.main_city)).setText(city);

		ListView list = (ListView) findViewById(R.id.main_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/** 打开公司页面 */
				Intent intent = new Intent(MainActivity.this, CompanyActivity.class);
				// The list has no header, so position maps straight to cids; position 1 opens the
				// second filled slot.
				intent.putExtra("cid", cids.get(position));
				startActivity(intent);
			}
		});

		/** 线路搜索：从本地城市出发 */
		((Button) findViewById(R.id.main_route)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				intent.putExtra("opentype", "1");
				// Passes the city read in onCreate; an empty value makes the search page fall back
				// to the database city.
				intent.putExtra("city", city);
				startActivity(intent);
			}
		});
		/** 工商搜索 */
		((Button) findViewById(R.id.main_business)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				// No city is passed, because a business search shows no city field and sends none.
				intent.putExtra("opentype", "2");
				startActivity(intent);
			}
		});
	}
}
