/*
 * Shows one company's page in a WebView, built by appending the "cid" intent extra to a fixed
 * address. onCreate wires a back button that finishes this activity and a home button that opens
 * MainActivity, then shows a progress dialog, starts the page load on the UI thread and posts an
 * empty message so the Handler dismisses the dialog. goodNet separately reports whether a usable
 * network exists and offers the WiFi settings screen when none does.
 */
package com.mivano.wuliucheng;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

/**************************************************************************
 * Title: 公司显示页面
 * 
 * Description:公司页面显示模块
 * 
 *************************************************************************/

public class CompanyActivity extends Activity implements OnClickListener {

	private WebView mWebView; // 对应于前台的Web页面视图
	private String companyUrl; // 数据请求的URL
	private ProgressDialog pd; // 等待的进度条

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.company);

		/** 设置返回按钮 */
		Button mGoBack = (Button) findViewById(R.id.ny_top_L);
		// Finishing returns to whichever activity sits below this one in the back stack.
		mGoBack.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						/** 点击按钮返回上一个Activity */
						CompanyActivity.this.finish();
					}
				});

		/** 设置返回首页按钮 */
		Button mGoHome = (Button) findViewById(R.id.ny_top_R);
		mGoHome.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						/** 点击按钮返回首页 */
						Intent intent = new Intent(CompanyActivity.this,
								MainActivity.class);
						// No intent flags are set here, so this activity is not finished when the
						// home screen opens.
						startActivity(intent);
					}
				});
		/** 将Url转到Web页面 */
		mWebView = (WebView) findViewById(R.id.companyview);
		WebSettings webSettings = mWebView.getSettings();
		// Scripts on the company page run only because JavaScript is switched on.
		webSettings.setJavaScriptEnabled(true);
		Intent intent = getIntent();
		String cid = intent.getStringExtra("cid");
		// If the extra is absent, cid is null and string concatenation makes the URL end in
		// "company/null"; with cid "42" it ends in "company/42".
		companyUrl = "http://3g.freight.example/index.php/gonggao/company/" + cid;
		/** 显示等待的进度条 */
		pd = ProgressDialog.show(CompanyActivity.this, "公司页面", "加载中，请稍后……");
		/** 在主线程加载网页（WebView只能在主线程调用） */
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// loadUrl only starts an asynchronous load, so the toast shows only when this
					// call itself throws, not when the page later fails.
					mWebView.loadUrl(companyUrl);
				} catch (Exception e) {
					Toast toast = Toast.makeText(CompanyActivity.this,
							"请检查您的网络", Toast.LENGTH_SHORT);
					toast.show();
				}
				/** 取消进度条 */
				handler.sendEmptyMessage(0);
			}
		});
	}

	/** 定义Handler取消pd这个对话框 */
	Handler handler = new Handler() {
		// The handler is created with the activity on the main thread, so the dismiss runs on the
		// UI thread after the page load has been started.
		public void handleMessage(Message msg) {
			pd.dismiss(); // 取消对话框
		}
	};

	public void onClick(View v) {
	}

	// 检查网络是否可用，不可用时提示进入WiFi设置
	public boolean goodNet() {
		// getActiveNetworkInfo returns null when no network is active, which the null check below
		// covers.
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = con.getActiveNetworkInfo();
		if (networkinfo == null || !networkinfo.isAvailable()) {
			new AlertDialog.Builder(this)
					.setMessage("没有可以使用的网络")
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(new Intent(
											Settings.ACTION_WIFI_SETTINGS));
								}
							}).show();
			// The dialog does not block, so false returns at once while the dialog is still
			// showing.
			return false;

		} else if (networkinfo != null && networkinfo.isAvailable()) {
			return true;
		}
		return false;
	}
}
