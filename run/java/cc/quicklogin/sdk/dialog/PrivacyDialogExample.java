package cc.quicklogin.sdk.dialog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import cc.quicklogin.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example (not a test; see README): how another program opens the privacy page dialog, with a url,
 * a header colour and a title colour (colour resources) and a back icon.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogExample {

	@Test
	public void example() {
		// A bare Activity is enough to host the dialog, since the dialog only needs a window and
		// resources.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Arguments: page url, header colour resource, back icon name (null because a drawable is
		// passed), back drawable, title colour resource.
		PrivacyDialog dialog = new PrivacyDialog(activity, "http://m.logistics.example/privacy.html",
				android.R.color.holo_blue_dark, null, activity.getResources().getDrawable(android.R.drawable.ic_menu_revert),
				android.R.color.white);
		dialog.show();

		WebView page = dialog.findViewById(R.id.webview);
		// Robolectric's WebView loads no page, so the title is handed to the chrome client by
		// hand, as a real page would.
		shadowOf(page).getWebChromeClient().onReceivedTitle(page, "隐私政策");
		System.out.println("WebView loads: " + shadowOf(page).getLastLoadedUrl());
		TextView title = dialog.findViewById(R.id.title);
		// %08x prints the ARGB colour, e.g. white prints as ffffffff.
		System.out.println("Header: " + title.getText() + String.format(", text #%08x", title.getCurrentTextColor()));
		dialog.findViewById(R.id.back).performClick();
		// The back icon dismisses the dialog, so this prints false.
		System.out.println("After the back icon, showing: " + dialog.isShowing());
	}
}
