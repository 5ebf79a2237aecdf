/*
 * Robolectric tests of the search screen. open passes opentype, city and keywords as extras, and
 * nextList takes the next started intent, checks that it targets the list screen and joins its
 * fztitle, mKeywords and stype with "|". The first test seeds two route rows and one business row
 * of history and checks typed searches and history reruns for each mode. The second checks that a
 * voice result becomes a route search from the database city.
 */
package com.mivano.wuliucheng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mivano.service.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	static SearchActivity open(String opentype, String city, String keywords) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra("opentype", opentype).putExtra("city", city).putExtra("keywords", keywords);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	/** The list the search opens: its fztitle, mKeywords and stype. */
	static String nextList(Activity activity) {
		// getNextStartedActivity takes the intent off the queue, so successive calls see each
		// start once.
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComlistActivity.class.getName(), list.getComponent().getClassName());
		return list.getStringExtra("fztitle") + "|" + list.getStringExtra("mKeywords") + "|" + list.getStringExtra("stype");
	}

	@Test
	public void searchesOpenTheListsAndHistoryOfTheirTypeReruns() {
		DBHelper dbh = new DBHelper(RuntimeEnvironment.getApplication());
		String insert = "INSERT INTO wl_historysearch (tid, startcity, endcity, companykey, addtime) VALUES (?, ?, ?, ?, ?)";
		// The two route rows are dated so that the 上海 row is newer and lists first.
		dbh.getWritableDatabase().execSQL(insert, new Object[] { 1, "临沂", "北京", null, "2026-01-01 10:00:00" });
		dbh.getWritableDatabase().execSQL(insert, new Object[] { 1, "临沂", "上海", null, "2026-02-01 10:00:00" });
		dbh.getWritableDatabase().execSQL(insert, new Object[] { 2, null, null, "顺达", "2026-03-01 10:00:00" });
		dbh.close();

		SearchActivity route = open("1", "临沂", "天津");
		route.findViewById(R.id.search_btn).performClick();
		assertEquals("临沂|天津|1", nextList(route));
		ListView history = (ListView) route.findViewById(R.id.search_history);
		// The route list shows only the two tid 1 rows, newest first.
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("临沂⇔上海", history.getAdapter().getItem(0));
		// Position 1 is the older row, so the rerun searches 北京 from 临沂.
		history.performItemClick(null, 1, 0);
		assertEquals("临沂|北京|1", nextList(route));

		SearchActivity business = open("2", null, "物流");
		assertEquals(View.GONE, business.findViewById(R.id.search_city).getVisibility());
		business.findViewById(R.id.search_btn).performClick();
		// A business search sends an empty fztitle, whatever city the screen held.
		assertEquals("|物流|2", nextList(business));
		history = (ListView) business.findViewById(R.id.search_history);
		assertEquals(1, history.getAdapter().getCount());
		// The only business row, rerun with its stored keyword.
		history.performItemClick(null, 0, 0);
		assertEquals("|顺达|2", nextList(business));
	}

	@Test
	public void voiceSearchesTheRecognisedWordsFromTheLocalCity() {
		SearchActivity voice = open("3", null, null);
		// With no city extra, the field falls back to the fresh database's city.
		assertEquals("临沂", ((EditText) voice.findViewById(R.id.search_city)).getText().toString());
		// Opentype 3 starts speech recognition for a result while the screen is created.
		Intent ask = shadowOf(voice).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("北京", "背景")));
		shadowOf(voice).receiveResult(ask, Activity.RESULT_OK, heard);
		// The first result becomes a route search from the database city.
		assertEquals("临沂|北京|1", nextList(voice));
	}
}
