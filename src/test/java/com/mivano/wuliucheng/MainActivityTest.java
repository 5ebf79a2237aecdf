/*
 * Writes the city and two home slots straight into the local database, builds the home screen, and
 * checks the city text, that only filled slots are listed, that a row opens the company page with
 * its cid, and the extras each search button sends.
 */
package com.mivano.wuliucheng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mivano.service.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void homeShowsCityAndHomeListAndOpensSearchesAndCompanies() {
		DBHelper dbh = new DBHelper(RuntimeEnvironment.getApplication());
		// The database's onCreate already made row 1 and ten empty slots, so updates are enough to
		// seed it.
		dbh.getWritableDatabase().execSQL("update wl_fzinfo set localcity = '杭州' where id = 1");
		dbh.getWritableDatabase().execSQL("update wl_sytitle set cid = '7', title = '顺达物流' where id = 1");
		dbh.getWritableDatabase().execSQL("update wl_sytitle set cid = '9', title = '通达快运' where id = 2");
		// Closed before the activity opens its own helper on the same database.
		dbh.close();
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("杭州", ((TextView) home.findViewById(R.id.main_city)).getText().toString());
		ListView list = (ListView) home.findViewById(R.id.main_list);
		// Two of the ten slots have titles, so the list has two rows.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("通达快运", list.getAdapter().getItem(1));
		// Position 1 is the second slot, so the company page gets cid 9.
		list.performItemClick(null, 1, 0);
		Intent company = shadowOf(home).getNextStartedActivity();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("9", company.getStringExtra("cid"));

		home.findViewById(R.id.main_route).performClick();
		Intent route = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("1", route.getStringExtra("opentype"));
		assertEquals("杭州", route.getStringExtra("city"));
		home.findViewById(R.id.main_business).performClick();
		assertEquals("2", shadowOf(home).getNextStartedActivity().getStringExtra("opentype"));
	}
}
