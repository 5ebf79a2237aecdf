/*
 * Robolectric tests that drive WelcomeActivity against a TestBackend, which serves the app's HTTP
 * calls through a local proxy and answers them by path suffix, while the location client reports
 * whatever the "location.city" system property holds. Each test starts the activity, then checks
 * the intents it starts, the dialogs it shows and the rows written to DBHelper's database, which
 * query flattens into strings. setUp gives every test a version reply of "1.0", and tearDown stops
 * the proxy and clears the city so neither leaks into the next test.
 */
package com.mivano.wuliucheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.mivano.service.DBHelper;
import com.mivano.service.LocationApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private TestBackend backend;

	@Before
	public void setUp() throws Exception {
		// Replies are kept in a LinkedHashMap keyed by path end, so a test that calls
		// reply("app/version", ...) again replaces this default answer rather than adding a second
		// one.
		backend = new TestBackend().reply("app/version", "{\"version\":\"1.0\",\"url\":\"http://m.logistics.example/wuliucheng.apk\"}");
	}

	@After
	public void tearDown() {
		backend.stop();
		// location.city is a JVM-wide property, so a city set by one test would otherwise reach
		// the next test's location callback.
		System.clearProperty("location.city");
	}

	/** The intent the welcome screen starts after its 5 s timer. */
	static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
		// 200 polls of 100 ms allow about 20 s. peek leaves the intent queued, so a later
		// getNextStartedActivity call can still see it.
		for (int i = 0; i < 200; i++) {
			Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no activity started");
	}

	/**
	 * Joins the columns of each row with commas and ends every row with ';', so rows (a,b) and
	 * (c,d) give "a,b;c,d;". An empty result gives "", and a SQL NULL shows as "null" because
	 * getString returns null and StringBuilder writes it as "null".
	 */
	static String query(String sql) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor cr = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (cr.moveToNext()) {
			for (int i = 0; i < cr.getColumnCount(); i++) {
				sb.append(i == 0 ? "" : ",").append(cr.getString(i));
			}
			sb.append(';');
		}
		cr.close();
		return sb.toString();
	}

	@Test
	public void startupSyncStoresCityDataAndOpensHome() throws Exception {
		// The stored city drops the last character, so "杭州市" becomes "杭州", the value the tjlist
		// request and the stored rows are expected to carry.
		System.setProperty("location.city", "杭州市");
		backend.reply("gonggao/fzlist", "{\"fzlist\":[\"临沂\",\"杭州\"]}")
				.reply("gonggao/tjlist", "{\"count\":2,\"list\":[{\"cid\":\"7\",\"title\":\"顺达物流\"},{\"cid\":\"9\",\"title\":\"通达快运\"}]}")
				.reply("gonggao/getmarket", "{\"list\":[{\"name\":\"四季青\"},{\"name\":\"钱江\"}]}");
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		Intent next = waitForStartedActivity(welcome);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		assertEquals("杭州,[\"临沂\",\"杭州\"];", query("SELECT localcity, title FROM wl_fzinfo where id=1"));
		// Row 3 exists with all-null columns even though tjlist reported a count of only 2.
		assertEquals("1,7,顺达物流,杭州;2,9,通达快运,杭州;3,null,null,null;",
				query("SELECT id, cid, title, fztitle FROM wl_sytitle where id <= 3"));
		assertEquals("四季青,杭州;钱江,杭州;", query("SELECT name, fztitle FROM wl_market"));
		assertTrue(backend.requestsTo("gonggao/tjlist").get(0).endsWith("fztitle=杭州"));
		// The m value must be 36 hex digits or dashes, followed by "1", with "&uid=10" after it.
		assertTrue(backend.requestsTo("app/umac?m=").get(0).matches(".*m=[0-9a-f-]{36}1&uid=10"));
	}

	@Test
	public void newVersionShowsNoticeInsteadOfSync() {
		backend.reply("app/version", "{\"version\":\"2.0\",\"url\":\"http://m.logistics.example/wuliucheng.apk\"}");
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click handlers post their work to the main looper, so it must be idled before the
		// started intent can be read.
		ShadowLooper.idleMainLooper();
		Intent download = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://m.logistics.example/wuliucheng.apk", download.getDataString());

		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
		assertTrue(backend.requestsTo("gonggao/").isEmpty());
	}

	@Test
	public void locationStoresCityWithoutLastCharacter() {
		LocationApplication app = (LocationApplication) RuntimeEnvironment.getApplication();
		app.dbh = new DBHelper(app);
		System.setProperty("location.city", "杭州市");
		// start() calls each registered listener synchronously, so the row can be queried straight
		// afterwards.
		app.mLocationClient.start();
		assertEquals("杭州;", query("SELECT localcity FROM wl_fzinfo where id=1"));

		System.clearProperty("location.city");
		// With the property cleared, the reported city is null, and the table must still hold the
		// one earlier "杭州" row.
		app.mLocationClient.start();
		assertEquals("杭州;", query("SELECT localcity FROM wl_fzinfo"));
	}

	@Test
	public void noNetworkLeadsToWifiSettingsAndFailedSyncStillOpensHome() throws Exception {
		// A 500 status applies to every path, so no server reply can be stored.
		backend.status = 500;
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class);
		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// This must happen before setup(), so that onCreate already sees no active network and
		// shows the dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity welcome = controller.setup().get();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());

		Intent next = waitForStartedActivity(welcome);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("临沂,null;", query("SELECT localcity, title FROM wl_fzinfo"));
		assertEquals("", query("SELECT title FROM wl_sytitle where title is not null"));
		assertEquals("", query("SELECT name FROM wl_market"));
	}
}
