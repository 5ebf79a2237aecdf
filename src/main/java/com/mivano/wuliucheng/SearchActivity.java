/*
 * Search form whose mode comes from the opentype extra: "2" is a business search with the city
 * field hidden, and any other value is a route search. With "3" the form also asks the system
 * speech recognizer for words and searches the first result from the database city. Every search,
 * typed, voiced or rerun from history, goes through search, which opens ComlistActivity. The
 * history list is reloaded on each resume from the rows whose tid matches the mode, and the
 * history field mirrors the adapter's rows so a tapped position indexes both.
 */
package com.mivano.wuliucheng;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.mivano.service.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**************************************************************************
 * Title: 搜索页面
 * 
 * Description:opentype 1 线路搜索，2 工商搜索，3 语音（线路搜索）；下方列出同类的搜索历史
 * 
 *************************************************************************/

public class SearchActivity extends Activity {

	/**
	 * Matched in onActivityResult so that only the result of the speech request is used.
	 */
	private static final int VOICE_REQUEST = 1;
	private DBHelper dbh;
	private boolean business; // 工商搜索
	private EditText cityEdit; // 出发城市
	private EditText keywordsEdit; // 目的地或公司名
	private ListView historyList;
	/**
	 * Rebuilt together with the adapter's rows in showHistory, so element i holds the city and
	 * keywords of list row i.
	 */
	private List<String[]> history = new ArrayList<String[]>(); // 每行：出发城市, 目的地或公司名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		dbh = new DBHelper(this);
		cityEdit = (EditText) findViewById(R.id.search_city);
		keywordsEdit = (EditText) findViewById(R.id.search_keywords);
		historyList = (ListView) findViewById(R.id.search_history);

		/** 上个页面传递的值 */
		Intent intent = getIntent();
		String opentype = intent.getStringExtra("opentype");
		String city = intent.getStringExtra("city");
		// Null, "1" and "3" all count as route searches; only "2" selects business.
		business = "2".equals(opentype);
		// A missing or empty city extra falls back to row 1 of wl_fzinfo, which a fresh database
		// fills with 临沂.
		cityEdit.setText(city == null || city.length() == 0 ? dbh.getLocalCity() : city);
		keywordsEdit.setText(intent.getStringExtra("keywords"));
		if (business) {
			// The hidden field still holds a city, but search drops it for business searches.
			cityEdit.setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.ny_top_L)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SearchActivity.this.finish();
			}
		});
		((Button) findViewById(R.id.ny_top_R)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the home screen on top without finishing this one.
				startActivity(new Intent(SearchActivity.this, MainActivity.class));
			}
		});
		((Button) findViewById(R.id.search_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				search(cityEdit.getText().toString(), keywordsEdit.getText().toString());
			}
		});
		historyList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/** 再次执行这条历史搜索 */
				search(history.get(position)[0], history.get(position)[1]);
			}
		});

		/** 语音：交给系统的语音识别 */
		if ("3".equals(opentype)) {
			Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// The recognizer replies later, in onActivityResult, after the form has already been
			// shown.
			startActivityForResult(voice, VOICE_REQUEST);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loaded in onResume rather than onCreate, so a search recorded while the list screen was
		// open appears on return.
		showHistory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, a cancelled recognition and a missing result intent are all
		// ignored.
		if (requestCode != VOICE_REQUEST || resultCode != RESULT_OK || data == null) {
			return;
		}
		ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		if (words != null && !words.isEmpty()) {
			/** 从本地城市出发的线路搜索 */
			keywordsEdit.setText(words.get(0));
			// A voice search is always a route search from the database city, whatever the city
			// field shows, and it uses only the first result.
			search(dbh.getLocalCity(), words.get(0));
		}
	}

	/** 打开公司列表：stype 1 线路搜索，2 工商搜索 */
	private void search(String city, String keywords) {
		Intent intent = new Intent(this, ComlistActivity.class);
		// A business search sends an empty fztitle and stype "2"; a route search sends the city
		// and "1".
		intent.putExtra("fztitle", business ? "" : city);
		intent.putExtra("mKeywords", keywords);
		intent.putExtra("stype", business ? "2" : "1");
		startActivity(intent);
	}

	/** 同类的搜索历史，最新的在前（tid 1 线路，tid 2 工商） */
	private void showHistory() {
		history.clear();
		List<String> rows = new ArrayList<String>();
		// tid "2" for business and "1" for route; newest addtime first, with the higher id first
		// among rows of equal time.
		Cursor cr = dbh.getReadableDatabase().rawQuery(
				"SELECT startcity, endcity, companykey FROM wl_historysearch where tid = ? order by addtime desc, id desc",
				new String[] { business ? "2" : "1" });
		while (cr.moveToNext()) {
			if (business) {
				// Business rows store an empty city so that a rerun passes the same arguments as a
				// typed business search.
				history.add(new String[] { "", cr.getString(2) });
				rows.add(cr.getString(2));
			} else {
				history.add(new String[] { cr.getString(0), cr.getString(1) });
				rows.add(cr.getString(0) + "⇔" + cr.getString(1));
			}
		}
		cr.close();
		// A fresh adapter on every resume replaces the rows of the previous visit.
		historyList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}
}
