/*
 * Starts the app from its launch intent under Robolectric, then polls the main looper until the
 * launcher screen starts another activity and builds that one as well, following at most one such
 * hop. open builds each screen, runs its posted work and prints what it shows, then prints the
 * message of the latest dialog if it is still showing. print walks the view tree and prints
 * visible texts, while texts flattens the views of one list row into a single line.
 */
package com.mivano.wuliucheng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (not a test; see README): opens the app from its launcher activity under Robolectric,
 * with the manifest's application class, the real timer and database, follows the screen that
 * opens next, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = open(launch);
		// Up to 300 rounds of 100 ms (about 30 s), each running the main-thread tasks that
		// background work has posted; peek leaves the started intent queued for the read below.
		for (int i = 0; i < 300 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		// getNextStartedActivity takes the intent off the queue; an intent without a component
		// can't be turned into a class by open, so the run ends there.
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			System.out.println("== nothing opened after " + screen.getClass().getSimpleName());
			return;
		}
		open(next);
	}

	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		// Runs work posted during create and resume before the screen is printed, so lists filled
		// by posted tasks already hold their rows.
		ShadowLooper.idleMainLooper();
		System.out.println("== " + type.getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
		// The latest dialog may belong to an earlier screen, so its message is printed only while
		// it is still showing.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog] " + shadowOf(dialog).getMessage());
		}
		return screen;
	}

	/** The texts a view shows, and a line for each row of a list. */
	private static void print(View view, String indent) {
		// A view that is GONE or INVISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// ListView is tested before ViewGroup because it is one; its rows come from the adapter
		// rather than its laid-out children. Footers are subtracted on the assumption that they
		// come last: a count of 11 with one footer prints rows 1 to 10.
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getAdapter().getView(i, null, list), row);
				System.out.println(indent + "[row " + (i + 1) + "]" + row);
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println(indent + text);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	/**
	 * Unlike print, this checks no visibility, so hidden texts in a row are included, and an empty
	 * text still adds its leading space.
	 */
	private static void texts(View view, StringBuilder row) {
		if (view instanceof TextView) {
			row.append(' ').append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}
}
