/*
 * Opens the company screen with cid 88, waits up to about 2 s (100 rounds of 20 ms) for its
 * waiting dialog to close, and checks that its WebView loaded the company page whose url ends in
 * that cid. It then checks that the right top button starts the home screen and that the left one
 * finishes the activity.
 */
package com.mivano.wuliucheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {

	@Test
	public void companyPageLoadsItsUrlAndItsButtonsLeave() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyActivity.class).putExtra("cid", "88");
		CompanyActivity activity = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
		// Taken right after setup, this is the waiting dialog opened while the screen was created.
		Dialog waiting = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && waiting.isShowing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertFalse(waiting.isShowing());
		WebView page = (WebView) activity.findViewById(R.id.companyview);
		assertEquals("http://3g.freight.example/index.php/gonggao/company/88", shadowOf(page).getLastLoadedUrl());

		activity.findViewById(R.id.ny_top_R).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.ny_top_L).performClick();
		assertTrue(activity.isFinishing());
	}
}
