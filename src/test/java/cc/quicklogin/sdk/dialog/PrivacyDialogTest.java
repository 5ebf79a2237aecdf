/*
 * Robolectric tests of PrivacyDialog shown over a bare activity. The first test checks the loaded
 * url, the colours resolved from resource ids, a title that follows the page's received title, a
 * progress bar that hides at 100, and that the back icon closes the dialog. The second checks
 * that, with no drawable given, the back icon is looked up by its name.
 */
package cc.quicklogin.sdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cc.quicklogin.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void showsPageWithItsTitleAndColoursAndBackCloses() {
		// A separate drawable instance, so the identity check on the back icon proves the dialog
		// uses the drawable it is given unchanged.
		ColorDrawable icon = new ColorDrawable(0xff000000);
		PrivacyDialog dialog = new PrivacyDialog(activity, "http://m.logistics.example/privacy.html",
				android.R.color.holo_blue_dark, null, icon, android.R.color.white);
		dialog.show();

		WebView page = dialog.findViewById(R.id.webview);
		assertEquals("http://m.logistics.example/privacy.html", shadowOf(page).getLastLoadedUrl());
		TextView title = dialog.findViewById(R.id.title);
		// The colour arguments are resource ids, so they are compared with the colours those ids
		// resolve to.
		assertEquals(activity.getResources().getColor(android.R.color.white), title.getCurrentTextColor());
		assertEquals(activity.getResources().getColor(android.R.color.holo_blue_dark),
				((ColorDrawable) dialog.findViewById(R.id.privacy_rl).getBackground()).getColor());
		// Calls the chrome client the dialog registered on its WebView directly, the way a loaded
		// page would report its title and progress.
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "隐私政策");
		assertEquals("隐私政策", title.getText().toString());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		// The bar is visible at 40 and GONE at 100.
		assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());

		ImageView back = dialog.findViewById(R.id.back);
		assertTrue(back.getDrawable() == icon);
		back.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void withoutDrawableTheBackIconIsLookedUpByName() {
		// A null drawable with the name "star1" makes the dialog look the icon up by name and find
		// one.
		PrivacyDialog named = new PrivacyDialog(activity, "about:blank", android.R.color.black, "star1", null, android.R.color.white);
		named.show();
		assertNotNull(((ImageView) named.findViewById(R.id.back)).getDrawable());
		named.dismiss();

		// An unknown name leaves the back icon empty instead of failing to show the dialog.
		PrivacyDialog unknown = new PrivacyDialog(activity, "about:blank", android.R.color.black, "no_such_icon", null, android.R.color.white);
		unknown.show();
		assertNull(((ImageView) unknown.findViewById(R.id.back)).getDrawable());
	}
}
