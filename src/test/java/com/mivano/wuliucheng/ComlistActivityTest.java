/*
 * Robolectric tests of the company list screen against TestBackend, which answers canned JSON for
 * each path after a 200 ms delay, so every test has to wait for the background load to close the
 * waiting dialog. page builds list replies, open starts the screen with its three extras and
 * waits, and rows renders the adapter's rows as title:city pairs. The tests cover route paging
 * with a pinned company, reloading through the market spinner, the single history row for a
 * repeated search, business paging with its recorded keyword, and an unreachable backend.
 */
package com.mivano.wuliucheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ComlistActivityTest {
	private TestBackend backend;

	@Before
	public void setUp() throws Exception {
		// Every test gets this market reply; the spinner then holds three entries, with these two
		// names at positions 1 and 2.
		backend = new TestBackend().reply("gonggao/getmarket", "{\"list\":[{\"name\":\"金源\"},{\"name\":\"商城\"}]}");
		// The delay keeps the waiting dialog up long enough that open really has to wait for the
		// reply.
		backend.delayMillis = 200;
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** A list reply of count matches, with rows first..last; rows of id 0 are non-members (star 0). */
	static String page(int count, int first, int last) {
		// page(12, 1, 10) claims 12 matches while holding rows 1 to 10, which leaves a second page
		// of two rows for load-more.
		StringBuilder sb = new StringBuilder("{\"count\":" + count + ",\"list\":[");
		for (int i = first; i <= last; i++) {
			// star is the id modulo 6, so it cycles from 0 to 5; zhida holds &nbsp;, which shows
			// as a space in the row's city text.
			sb.append(i == first ? "" : ",").append("{\"id\":\"").append(i).append("\",\"companyname\":\"公司").append(i)
					.append("\",\"iszhida\":1,\"zhida\":\"临沂-北京&nbsp;天津\",\"zhongzhuan\":\"上海\",\"comyear\":\"3\",\"star\":")
					.append(i % 6).append('}');
		}
		return sb.append("]}").toString();
	}

	static ComlistActivity open(String fztitle, String keywords, String stype) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComlistActivity.class);
		intent.putExtra("fztitle", fztitle).putExtra("mKeywords", keywords).putExtra("stype", stype);
		ComlistActivity activity = Robolectric.buildActivity(ComlistActivity.class, intent).setup().get();
		// Taken right after setup, this is the waiting dialog opened while the screen was created.
		Dialog waiting = ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper(); // the window is laid out before the rows arrive
		// Up to 100 rounds of 50 ms (about 5 s), running the main-thread tasks the reply posts
		// until they close the dialog; the assert then fails if it is still open.
		for (int i = 0; i < 100 && waiting.isShowing(); i++) {
			ShadowLooper.idleMainLooper();
			sleep();
		}
		assertFalse(waiting.isShowing());
		return activity;
	}

	/**
	 * Wraps InterruptedException so the static helpers need no throws clause.
	 */
	static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The rows the list shows, once laid out: each row's title and city text. */
	static String rows(ListView list) {
		// Runs pending main-thread work so the adapter reflects the latest reply before rows are
		// read.
		ShadowLooper.idleMainLooper();
		StringBuilder sb = new StringBuilder();
		// The load-more footer is left out, and each row is inflated fresh from the adapter with
		// no convert view.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) row.findViewById(R.id.comlist_item_title)).getText()).append(':')
					.append(((TextView) row.findViewById(R.id.comlist_item_city)).getText()).append(';');
		}
		return sb.toString();
	}

	static View loadMore(ComlistActivity activity) {
		return activity.findViewById(R.id.loadmore_btn);
	}

	@Test
	public void routeListShowsRowsPinnedCompanyAndPages() {
		backend.reply("gonggao/zxlist/", page(12, 1, 10)).reply("gonggao/zdlist",
				"{\"count\":1,\"list\":[{\"cid\":\"88\",\"companyname\":\"顺达物流\",\"comyear\":\"5\",\"zhiding\":\"北京\",\"zhida\":\"专线\",\"star\":5}]}");
		ComlistActivity activity = open("临沂", "北京", "1");
		ListView list = (ListView) activity.findViewById(R.id.zxlist);

		// The count minus the footer is the 10 rows of the first page.
		assertEquals(10, list.getAdapter().getCount() - 1);
		assertEquals("公司1:临沂⇔北京 天津;", rows(list).split(";")[0] + ";");
		// The first list request carries the keywords, a page size of 10, a start of 0 and the
		// departure city.
		assertTrue(backend.requestsTo("zxlist/?").get(0).endsWith("keywords=北京&tiaoshu=10&start=0&fztitle=临沂"));
		// the pinned company, with its crown
		View pinned = activity.findViewById(R.id.ny_zhiding);
		assertEquals(64f, ((LinearLayout.LayoutParams) pinned.getLayoutParams()).weight, 0);
		assertEquals("顺达物流", ((TextView) activity.findViewById(R.id.zhiding_item_title)).getText().toString());
		CharSequence route = ((TextView) activity.findViewById(R.id.zhiding_item_city)).getText();
		assertTrue(route.toString().startsWith("临沂⇔北京"));
		// Exactly one ImageSpan in the pinned company's route text: the crown.
		assertEquals(1, ((Spanned) route).getSpans(0, route.length(), ImageSpan.class).length);
		// load-more appends the next page
		assertEquals(View.VISIBLE, loadMore(activity).getVisibility());
		backend.reply("gonggao/zxlist/", page(12, 11, 12));
		loadMore(activity).performClick();
		// The second page is appended: 10 + 2 = 12 rows, requested with start=10.
		assertEquals(12, list.getAdapter().getCount() - 1);
		assertTrue(backend.requestsTo("zxlist/?").get(1).contains("start=10"));
		// a row opens the company page
		list.performItemClick(null, 11, 0);
		Intent company = shadowOf(activity).getNextStartedActivity();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("12", company.getStringExtra("cid"));
	}

	@Test
	public void marketChoiceReloadsFromMarketList() {
		backend.reply("gonggao/zxlist/", page(3, 1, 3)).reply("gonggao/zxlist4market/", page(1, 7, 7));
		ComlistActivity activity = open("临沂", "北京", "1");
		Spinner market = (Spinner) activity.findViewById(R.id.market);
		assertEquals(3, market.getAdapter().getCount());
		assertEquals("商城", market.getAdapter().getItem(2));
		// A count of 3 fits on one page, so load-more stays hidden.
		assertEquals(View.GONE, loadMore(activity).getVisibility());

		market.setSelection(2);
		ListView list = (ListView) activity.findViewById(R.id.zxlist);
		// Choosing a market replaces the rows with the market list's single row rather than
		// appending it.
		assertEquals("公司7:临沂⇔北京 天津;", rows(list));
		assertTrue(backend.requestsTo("zxlist4market/?").get(0).endsWith("fztitle=临沂&market=商城"));
	}

	@Test
	public void repeatedRouteSearchRefreshesItsOneHistoryRow() {
		backend.reply("gonggao/zxlist/", page(1, 1, 1));
		open("临沂", "北京", "1");
		// Backdates the first search so the check below can tell that reopening refreshed the time
		// of the one existing row instead of adding a second.
		new com.mivano.service.DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("update wl_historysearch set addtime = '2000-01-01 00:00:00'");
		open("临沂", "北京", "1");
		String history = WelcomeActivityTest.query("SELECT tid, startcity, endcity, addtime FROM wl_historysearch");
		assertTrue(history, history.matches("1,临沂,北京,20[2-9]\\d-[^;]*;"));
	}

	@Test
	public void businessListShowsRowsPagesAndRecordsKeyword() {
		backend.reply("gonggao/gslist", page(15, 0, 9));
		ComlistActivity activity = open("", "物流", "2");
		ListView list = (ListView) activity.findViewById(R.id.zxlist);

		// The id 0 row (star 0) shows its transfer city after 周转: where other rows show their
		// route.
		assertTrue(rows(list).startsWith("公司0:周转:上海;公司1:临沂⇔北京 天津;"));
		assertEquals(View.VISIBLE, loadMore(activity).getVisibility());
		backend.reply("gonggao/gslist", page(15, 10, 14));
		loadMore(activity).performClick();
		assertEquals(15, list.getAdapter().getCount() - 1);
		assertTrue(backend.requestsTo("gslist?").get(1).endsWith("keywords=物流&tiaoshu=10&start=10"));
		// Two requests, the first page and load-more, still leave one business history row with
		// tid 2.
		assertEquals("2,物流;", WelcomeActivityTest.query("SELECT tid, companykey FROM wl_historysearch"));
	}

	@Test
	public void unreachableBackendLeavesListEmptyAndClosesWaiting() {
		// Stopped before opening, so every request fails; the waiting dialog must still close, and
		// the list holds only its footer.
		backend.stop();
		ComlistActivity activity = open("临沂", "北京", "1");
		ListView list = (ListView) activity.findViewById(R.id.zxlist);
		assertEquals(0, list.getAdapter().getCount() - 1);
		assertEquals(View.GONE, loadMore(activity).getVisibility());
	}
}
