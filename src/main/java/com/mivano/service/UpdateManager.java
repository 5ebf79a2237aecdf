package com.mivano.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Asks the backend for the current version of the app and offers its download.
 */
public class UpdateManager {
	/**
	 * The empty params give the request no query string.
	 */
	private static final String VERSION_URL = "http://api.logistics.example/index.php/app/version";
	private Context mContext;
	/**
	 * Set only by checkUpdateInfo; the update button relies on it.
	 */
	private String downloadUrl;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/** True when the backend names a version other than currentVersion; false when they match or the request fails. */
	public boolean checkUpdateInfo(String currentVersion) {
		String retStr = new SyncHttp().httpGet(VERSION_URL, "");
		if (retStr.equals("-1")) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(retStr);
			// Read before the version comparison, so it is set even when the versions match; a
			// missing "url" or "version" key lands in the catch and returns false.
			downloadUrl = jsonObject.getString("url");
			return !jsonObject.getString("version").equals(currentVersion);
		} catch (Exception e) {
			return false;
		}
	}

	/** "更新" opens the download link; "以后再说" starts next and finishes activity. */
	public void showNoticeDialog(final Activity activity, final Class<?> next) {
		// Call after checkUpdateInfo returned true, so that downloadUrl names the download.
		new AlertDialog.Builder(activity).setTitle("软件版本更新").setMessage("有最新的软件版本，请更新")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This button leaves the activity open, while the other one moves on.
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, next));
						activity.finish();
					}
				}).show();
	}
}
