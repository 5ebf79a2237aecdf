/*
 * Shows a paged list of companies downloaded as JSON from a remote server, in one of two modes
 * chosen by the "stype" intent extra. Mode 1 searches by city and keyword, with a market filter
 * spinner and an optional pinned company above the list; mode 2 searches by keyword alone. The
 * first page is fetched on a background thread that posts its rows to handlerzx or handler, which
 * append them to mzxData on the main thread, refresh the SimpleAdapter and dismiss the progress
 * dialog opened by initWidget. Later pages come from the footer button or the spinner, whose
 * listeners call the same fetch methods directly and append into mzxData. A local SQLite database
 * reached through DBHelper caches each city's market names and records search history.
 */
package com.mivano.wuliucheng;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivano.service.DBHelper;
import com.mivano.service.SyncHttp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComlistActivity extends Activity implements OnClickListener {

    /**
     * Keyword text from the launching intent; it is sent URL-encoded to every list query and shown
     * in keywordsEdit, whose text getzxList reads back as the second half of a route label.
     */
    private String mKeywords;/*搜索关键词*/

    private LayoutInflater mInflater;
    private ListView mzxList;
    private SimpleAdapter mNewsListAdapter;
    /**
     * Zero-based page index; each query sends start = mpagenum * 10, so page 2 asks for rows from
     * offset 20. It is reset to 0 whenever the spinner selection changes.
     */
    private int mpagenum = 0;//翻页
    private Button loadMoreBtn;
    /**
     * Search mode from the "stype" extra: 1 runs the city/market company search, 2 the keyword
     * business search, and any other value only shows a toast and loads nothing.
     */
    private int stype;
    private DBHelper dbhelper;
    private SQLiteDatabase db;
    /**
     * City used in the queries and in the searchselect label; it starts as 临沂 until the intent
     * extra replaces it.
     */
    private String fztitle;
    private TextView Searselect;
    private TextView keywordsEdit;
    private Spinner market;
    private TextView ny_searchdayu;
    /**
     * Backing list of mNewsListAdapter. Rows map comlist_item_title, comlist_item_city,
     * comlist_item_years and comlist_item_star to the item views, plus comlist_item_id, which the
     * item click passes on as cid.
     */
    private ArrayList<HashMap<String, Object>> mzxData; //列表数据
    /**
     * Pinned-company reply, written on the worker thread by getzdList and read on the main thread
     * by setzdList once handlerzx gets the message, so the message send orders the two. It stays
     * null when the request fails or returns -1.
     */
    private JSONObject zdjsonObject;
    private LinearLayout ny_zhiding;
    private LinearLayout market_voice;
    private TextView zhiding_item_title;
    private TextView zhiding_item_city;
    private ImageView zhiding_item_star;
    private TextView zhiding_item_years;
    /**
     * cid of the pinned company, read when the pinned header is tapped.
     */
    private String zhiding_item_id;
    private Button voice;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comlist);
		/*初始化控件*/
		initWidget();
	}

	public void initWidget(){
		/*搜索页面*/
    	/*界面控件*/
    	pd = ProgressDialog.show(ComlistActivity.this, "公司列表", "加载中，请稍后……");
    	Searselect = (TextView) findViewById(R.id.ny_searchselect);
    	keywordsEdit = (TextView) findViewById(R.id.ny_searchtext);
    	ny_searchdayu = (TextView) findViewById(R.id.ny_searchdayu);
    	market = (Spinner) findViewById(R.id.market);
    	voice = (Button) findViewById(R.id.voice);
    	ny_zhiding = (LinearLayout) findViewById(R.id.ny_zhiding);
    	market_voice = (LinearLayout) findViewById(R.id.market_voice);
    	zhiding_item_title = (TextView) findViewById(R.id.zhiding_item_title);
    	zhiding_item_city = (TextView) findViewById(R.id.zhiding_item_city);
    	zhiding_item_star = (ImageView) findViewById(R.id.zhiding_item_star);
    	zhiding_item_years = (TextView) findViewById(R.id.zhiding_item_years);
    	/*初始化*/
    	mzxData = new ArrayList<HashMap<String, Object>>();
        mInflater = getLayoutInflater();
    	fztitle = "临沂";
    	mKeywords = "";
    	stype=1;
    	dbhelper = new DBHelper(this);
        // Every use of db in this class (market cache and history updates) happens inside
        // initWidget, before it is closed at the end of this method.
        db = dbhelper.getReadableDatabase();
        mpagenum=0;
        
        // The key array and id array pair up by position, e.g. comlist_item_star fills
        // R.id.comlist_item_star. The adapter reads mzxData itself, so rows appended later appear
        // after notifyDataSetChanged.
        mNewsListAdapter = new SimpleAdapter( this, mzxData, R.layout.comlist_item,
        		new String[]{"comlist_item_title", "comlist_item_city", "comlist_item_years","comlist_item_star"},
        		new int[]{R.id.comlist_item_title, R.id.comlist_item_city, R.id.comlist_item_years,R.id.comlist_item_star});
        mzxList = (ListView)findViewById(R.id.zxlist);
        
        /*添加底部加载更多*/
		View footerView = mInflater.inflate(R.layout.loadmore,
				null);
		/*添加多个Footview*/
		mzxList.addFooterView(footerView);
		loadMoreBtn = (Button) footerView.findViewById(R.id.loadmore_btn);
		loadMoreBtn.setOnClickListener(loadMoreListener);
		
        mzxList.setAdapter(mNewsListAdapter);
        /*返回*/
        Button mGoBack = (Button) findViewById(R.id.ny_top_L);
	    // Both the back and the home button start MainActivity rather than finishing this
	    // activity.
	    mGoBack.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = new Intent(ComlistActivity.this,MainActivity.class);
					ComlistActivity.this.startActivity(intent);
				}
			});
	    
	    /*首页*/
        Button mGoHome = (Button) findViewById(R.id.ny_top_R);
        mGoHome.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(ComlistActivity.this,MainActivity.class);
				ComlistActivity.this.startActivity(intent);
			}
		});
        
        /*语音*/
        voice.setOnClickListener(new OnClickListener() { 
            
            public void onClick(View v) { 
                /*跳转到搜索页*/
            	Intent intent = new Intent();
            	intent.setClass(ComlistActivity.this, SearchActivity.class);
            	// opentype tells SearchActivity which search to open: 3 from the voice button, 1
            	// from the route-search widgets and 2 from the business keyword field below.
            	intent.putExtra("opentype", "3");
            	ComlistActivity.this.startActivity(intent);
            } 
        });
        /*判断搜索数据*/
	    try {/*根据传值的不同，会执行不同的程序*/
			// Extras are read in order and the catch swallows failures, so a missing stype makes
			// parseInt throw after fztitle and mKeywords have already taken their extras, leaving
			// stype at its default of 1.
			Intent intentlast=getIntent();/*获取上个页面传递的值*/
			fztitle=intentlast.getStringExtra("fztitle");
			Log.i("fztitle",fztitle);
			mKeywords=intentlast.getStringExtra("mKeywords");
			stype=Integer.parseInt(intentlast.getStringExtra("stype"));
		} catch (Exception e) {
		}
		
		
        /*赋值*/
	    Searselect.setText(fztitle);
	    keywordsEdit.setText(mKeywords);
	    // Mode 1: fill the market spinner, record the city/keyword pair in history, send taps on
	    // the three search widgets to SearchActivity with opentype 1, then load the pinned company
	    // and the first page in the background.
	    if(stype==1){/*公司搜索*/
	    	/*设置spiner*/
	    	showmarket();
	    	/*更新公司搜索历史记录*/
	    	updatezxhistory(fztitle,mKeywords);
		    Searselect.setOnClickListener(new OnClickListener() {/*跳转到搜索页*/

				public void onClick(View v) {
					/*跳转到搜索页*/
					Intent intent = new Intent();
	            	intent.setClass(ComlistActivity.this, SearchActivity.class);
	            	intent.putExtra("city", fztitle);
	            	intent.putExtra("keywords",mKeywords);
	            	intent.putExtra("opentype","1");
	            	/*公司搜索*/
	            	ComlistActivity.this.startActivity(intent);					
				}
			});
		    ny_searchdayu.setOnClickListener(new OnClickListener() {/*跳转到搜索页*/

				public void onClick(View v) {
					/*跳转到搜索页*/
					Intent intent = new Intent();
	            	intent.setClass(ComlistActivity.this, SearchActivity.class);
	            	intent.putExtra("city", fztitle);
	            	intent.putExtra("keywords",mKeywords);
	            	intent.putExtra("opentype","1");
	            	/*公司搜索*/
	            	ComlistActivity.this.startActivity(intent);					
				}
			});
		    keywordsEdit.setOnClickListener(new OnClickListener() {/*跳转到搜索页*/

				public void onClick(View v) {
					/*跳转到搜索页*/
					Intent intent = new Intent();
	            	intent.setClass(ComlistActivity.this, SearchActivity.class);
	            	intent.putExtra("city", fztitle);
	            	intent.putExtra("keywords",mKeywords);
	            	intent.putExtra("opentype","1");
	            	/*公司搜索*/
	            	ComlistActivity.this.startActivity(intent);					
				}
			});
		    /*显示公司信息*/
		    new Thread(new Runnable() {
		        // Sent as msg.what: 1 when getzxList reports further pages, otherwise 0, including
		        // when an exception escaped the calls.
		        int pdwhat = 0;  
		        // The rows are gathered apart and handed to handlerzx, which adds them to the
		        // adapter's list on the main thread.
		        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		        public void run() {
		        	try {
		        		// Runs before the page query so that zdjsonObject is set by the time
		        		// handlerzx calls setzdList.
		        		getzdList(mKeywords, fztitle);
		        		if(getzxList(rows,mKeywords,mpagenum,fztitle)){
		        			pdwhat=1;
		        		}
					} catch (Exception e) {
					}
					
					/*结束等待*/
					    handlerzx.obtainMessage(pdwhat, rows).sendToTarget();
		            }
		    }).start();
	    }else if(stype==2){/*工商搜索*/
	    	/*spiner 终点 搜索项*/
	    	market.setLayoutParams(new LinearLayout.LayoutParams(0,0,0));
	    	/*终点 切换*/
	    	Searselect.setLayoutParams(new LinearLayout.LayoutParams(0,0,0));
	    	ny_searchdayu.setLayoutParams(new LinearLayout.LayoutParams(0,0,0));
	    	keywordsEdit.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT,55));
	    	market_voice.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.FILL_PARENT,8));
	    	keywordsEdit.setPadding(5, 0, 0, 0);
	    	/*更新工商搜索历史记录*/
	    	updategshistory(mKeywords);
	    	keywordsEdit.setOnClickListener(new OnClickListener() {/*跳转到搜索页*/

				public void onClick(View v) {
					/*跳转到搜索页*/
					Intent intent = new Intent();
	            	intent.setClass(ComlistActivity.this, SearchActivity.class);
	            	intent.putExtra("city", "");
	            	intent.putExtra("keywords",mKeywords);
	            	intent.putExtra("opentype","2");
	            	/*工商搜索*/
	            	ComlistActivity.this.startActivity(intent);					
				}
			});
	    	/*显示公司信息*/
		    new Thread(new Runnable() {
		        // As with the route list, handler applies the rows and the load-more state on the
		        // main thread.
		        int pdwhat = 0;
		        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		        public void run() {
		        	try {
		        		// Only page 0 is requested here, so pdwhat becomes 1 only when the server
		        		// counts more than 10 matches.
		        		if(getgsList(rows, mKeywords, mpagenum)){
		        			pdwhat=1;
		        		}
					} catch (Exception e) {
					}
					/*结束等待*/
					    handler.obtainMessage(pdwhat, rows).sendToTarget();
		            }
		    }).start();
	    }else{
	    	Toast toast = Toast.makeText(this, "没有要查询的类型",Toast.LENGTH_SHORT);
	    	toast.show();
	    }
	    /*添加监听init*/
	    mzxList.setOnItemClickListener(new OnItemClickListener() {

			// position maps straight onto mzxData since the list has no header view; the row's
			// comlist_item_id goes to CompanyActivity as cid.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(ComlistActivity.this, CompanyActivity.class);
				intent.putExtra("cid", mzxData.get(position).get("comlist_item_id").toString());
	        	ComlistActivity.this.startActivity(intent);										
			}
		});
	    /*查询完毕后，关闭数据库*/
	    db.close();
	    /*查询完毕后，关闭数据库*/
	    dbhelper.close();
	}
	/*分页*/
	public void showpages(boolean isshow){
		// GONE rather than INVISIBLE, so the hidden button takes no space in the footer.
		if(isshow){
			loadMoreBtn.setVisibility(View.VISIBLE);
    	}else{
    		loadMoreBtn.setVisibility(View.GONE);
    	}
	}
	/**
	 * 加载更多
	 */
	private OnClickListener loadMoreListener = new OnClickListener() {
		public void onClick(View v) {
			// The page index advances before the request, so the first press asks for page 1,
			// offset 10. It advances even when the keyword is empty and nothing is fetched.
			mpagenum = mpagenum + 1;
			if(mKeywords!=null && mKeywords.length()>0 ){
				try {/*查询全部*/
					// In business mode the spinner has no adapter, so getSelectedItem returns
					// null, toString throws, and the catch below runs the business search instead.
					if(market.getSelectedItem().toString().equals("全部")){
						showpages(getzxList(mzxData,mKeywords,mpagenum,fztitle));
						/*查询单个市场*/
					}else{
						showpages(getzxList4market(mzxData,mKeywords,mpagenum,fztitle,market.getSelectedItem().toString()));
					}
				} catch (Exception e) {
					try {
						showpages(getgsList(mzxData, mKeywords, mpagenum));
					} catch (Exception e1) {

					}
				}
			}

			// The fetch methods appended to mzxData on this thread, so refreshing here shows the
			// new rows.
			mNewsListAdapter.notifyDataSetChanged();
		}
	};
	/*公司列表*/
	public boolean getzxList(ArrayList<HashMap<String, Object>> newslist,String keywords,int start,String fztitle){
		boolean isloadmore = false;
		String url = "http://m.logistics.example/index.php/gonggao/zxlist/";
		int tiaoshu = 10;
		// start is a page index, so page 3 requests offset 30; only keywords is URL-encoded.
		String params = "keywords=" + Uri.encode(keywords)+ "&tiaoshu=" + tiaoshu+ "&start=" + start*tiaoshu+ "&fztitle=" + fztitle;
		SyncHttp syncHttp = new SyncHttp();
        try {
			String retStr = syncHttp.httpGet(url, params);
			// A reply of -1 is treated as a network failure.
			if(retStr.equals("-1")){
				showToast("请检查您的网络");
			}else{
				JSONObject jsonObject = new JSONObject(retStr);
				int totalnum = jsonObject.getInt("count");
                if (totalnum>0)
                {
                    JSONArray json_zxlist = jsonObject.getJSONArray("list");
                    for(int i=0;i<json_zxlist.length();i++){
                        	/*搜索界面的值*/
                        	String selectCity=Searselect.getText().toString();
                        	String editCity=keywordsEdit.getText().toString();
                    		JSONObject newsObject = (JSONObject) json_zxlist.opt(i);
                    		/*赋值*/
        					HashMap<String, Object> hashMap = new HashMap<String, Object>();
        					hashMap.put("comlist_item_title", newsObject.getString("companyname"));
        					int iszhida = newsObject.getInt("iszhida");
        					// The pattern removes HTML entity arrows, dashes, colons and the
        					// selected city name from the route text. The city and keyword texts are
        					// quoted, so any regex characters in them match as themselves.
        					String relex = "(?:-|&nbsp;|&nbsp|&hArr;|:|：|--|&larr;&rarr;|&larr;|&rarr;|"+Pattern.quote(selectCity)+")";
        					/*值得过滤的字段*/
        					if(!editCity.equals("") && iszhida>0){
        						relex = "(?:-|&nbsp;|&nbsp|&hArr;|:|：|--|&larr;&rarr;|&larr;|&rarr;|"+Pattern.quote(selectCity)+"|"+Pattern.quote(editCity)+")";
        					}else{
        						relex = "(?:-|&nbsp;|&nbsp|&hArr;|:|：|--|&larr;&rarr;|&larr;|&rarr;|"+Pattern.quote(selectCity)+")";
        					}
        					// Tags are stripped first, then each pattern match becomes a space:
        					// with city X, <b>X&rarr;Y&nbsp;Z</b> becomes '  Y Z', and after the
        					// trim two lines down, 'Y Z'.
        					String zhida = newsObject.getString("zhida").replaceAll("<[^>]+>", "").replaceAll(relex, " ");/*正文*/
        					/*替换本地名称*/
        					zhida = zhida.replace(selectCity, "").trim();
        					// The class [' '] matches spaces and apostrophes, so each run of them
        					// collapses to one space.
        					zhida = Pattern.compile("[' ']+").matcher(zhida).replaceAll(" ");
        					// Long text keeps only its first word, cut to 8 characters if still
        					// longer than 9: 'ABCDEFGHIJK LM' becomes 'ABCDEFGHIJK', then
        					// 'ABCDEFGH'.
        					if(zhida.length()>9){
	            				zhida = zhida.split(" ")[0];
	            				if(zhida.length()>9){zhida = zhida.substring(0, 8);}
	            			}
        					// With keyword text and iszhida above 0 the label reads city⇔keyword
        					// followed by the cleaned text; otherwise it is 周转: followed by the
        					// keyword text alone.
        					if(!editCity.equals("") && iszhida>0){
        						zhida = selectCity+"⇔"+editCity+" "+zhida;
        					}else{
        						zhida = "周转:"+editCity;
        					}
        					hashMap.put("comlist_item_years", "会员：第"+newsObject.getString("comyear")+"年");
        					int star = newsObject.getInt("star");
        					// Star levels 1 to 5 pick a drawable; any other value blanks the route
        					// label, stores text instead of an image and marks the row as a
        					// non-member.
        					if(star==5){
        						hashMap.put("comlist_item_star",R.drawable.star5);
        					}else if(star==4){
        						hashMap.put("comlist_item_star",R.drawable.star4);
        					}else if(star==3){
        						hashMap.put("comlist_item_star",R.drawable.star3);
        					}else if(star==2){
        						hashMap.put("comlist_item_star",R.drawable.star2);
        					}else if(star==1){
        						hashMap.put("comlist_item_star",R.drawable.star1);
        					}else{
        						zhida = "";
        						hashMap.put("comlist_item_star","未开通");
        						hashMap.put("comlist_item_years", "非会员");
        					}
        					hashMap.put("comlist_item_city", zhida);
        					hashMap.put("comlist_item_id", newsObject.getString("id"));
        					newslist.add(hashMap);
                    }
                    // Worked example for the check below: a count of 25 gives true on page 1 (25 >
                    // 20) and false on page 2 (25 > 30).
                    Log.i("totalnum",  String.valueOf(totalnum));
                    // True while the server's total count goes past the pages loaded so far, so
                    // the load-more button hides on the last page.
                    if(totalnum>(start+1)*tiaoshu){
                    	isloadmore =true;
                    	Log.w("listerr","1");
                    }else{
                    	isloadmore =false;
                    	Log.w("listerr","2");
                    }
                }
                else {
                	showToast("没有发现更多的信息");
                }
			}
		} catch (Exception e) {
            showToast("没有发现更多的信息");
		}
        return isloadmore;
	}
	/**
	 * Builds rows exactly as getzxList does, but from the per-market endpoint with the spinner's
	 * market name added to the query. It shows toasts with Toast.makeText directly and is called
	 * only from the spinner and load-more listeners, which run on the main thread.
	 */
	public boolean getzxList4market(ArrayList<HashMap<String, Object>> newslist,String keywords,int start,String fztitle,String marketName){
		boolean isloadmore = false;
		String url = "http://m.logistics.example/index.php/gonggao/zxlist4market/";
		int tiaoshu = 10;
		String params = "keywords=" + Uri.encode(keywords)+ "&tiaoshu=" + tiaoshu+ "&start=" + start*tiaoshu+ "&fztitle=" + fztitle+ "&market=" + marketName;
		SyncHttp syncHttp = new SyncHttp();
        try {
			String retStr = syncHttp.httpGet(url, params);
			Toast toast;
			if(retStr.equals("-1")){
				toast = Toast.makeText(this, "请检查您的网络",Toast.LENGTH_SHORT);
				toast.show();
			}else{
				JSONObject jsonObject = new JSONObject(retStr);
				int totalnum = jsonObject.getInt("count");
                if (totalnum>0)
                {
                    JSONArray json_zxlist = jsonObject.getJSONArray("list");
                    for(int i=0;i<json_zxlist.length();i++){
                        	/*搜索界面的值*/
                        	String selectCity=Searselect.getText().toString();
                        	String editCity=keywordsEdit.getText().toString();
                    		JSONObject newsObject = (JSONObject) json_zxlist.opt(i);
                    		/*赋值*/
        					HashMap<String, Object> hashMap = new HashMap<String, Object>();
        					hashMap.put("comlist_item_title", newsObject.getString("companyname"));
        					int iszhida = newsObject.getInt("iszhida");
        					String relex = "(?:-|&nbsp;|&nbsp|&hArr;|:|：|--|&larr;&rarr;|&larr;|&rarr;|"+Pattern.quote(selectCity)+")";
        					/*值得过滤的字段*/
        					if(!editCity.equals("") && iszhida>0){
        						relex = "(?:-|&nbsp;|&nbsp|&hArr;|:|：|--|&larr;&rarr;|&larr;|&rarr;|"+Pattern.quote(selectCity)+"|"+Pattern.quote(editCity)+")";
        					}else{
        						relex = "(?:-|&nbsp;|&nbsp|&hArr;|:|：|--|&larr;&rarr;|&larr;|&rarr;|"+Pattern.quote(selectCity)+")";
        					}
        					String zhida = newsObject.getString("zhida").replaceAll("<[^>]+>", "").replaceAll(relex, " ");/*正文*/
        					/*替换本地名称*/
        					zhida = zhida.replace(selectCity, "").trim();
        					zhida = Pattern.compile("[' ']+").matcher(zhida).replaceAll(" ");
        					if(zhida.length()>9){
	            				zhida = zhida.split(" ")[0];
	            				if(zhida.length()>9){zhida = zhida.substring(0, 8);}
	            			}
        					if(!editCity.equals("") && iszhida>0){
        						zhida = selectCity+"⇔"+editCity+" "+zhida;
        					}else{
        						zhida = "周转:"+editCity;
        					}
        					hashMap.put("comlist_item_years", "会员：第"+newsObject.getString("comyear")+"年");
        					int star = newsObject.getInt("star");
        					if(star==5){
        						hashMap.put("comlist_item_star",R.drawable.star5);
        					}else if(star==4){
        						hashMap.put("comlist_item_star",R.drawable.star4);
        					}else if(star==3){
        						hashMap.put("comlist_item_star",R.drawable.star3);
        					}else if(star==2){
        						hashMap.put("comlist_item_star",R.drawable.star2);
        					}else if(star==1){
        						hashMap.put("comlist_item_star",R.drawable.star1);
        					}else{
        						zhida = "";
        						hashMap.put("comlist_item_star","未开通");
        						hashMap.put("comlist_item_years", "非会员");
        					}
        					hashMap.put("comlist_item_city", zhida);
        					hashMap.put("comlist_item_id", newsObject.getString("id"));
        					newslist.add(hashMap);
                    }
                    Log.i("totalnum",  String.valueOf(totalnum));
                    if(totalnum>(start+1)*tiaoshu){
                    	isloadmore =true;
                    	Log.w("listerr","1");
                    }else{
                    	isloadmore =false;
                    	Log.w("listerr","2");
                    }
                }
                else {
                	// A zero count clears every row already in the list, not only this page's.
                	newslist.clear();
                	toast = Toast.makeText(this, "没有发现更多的信息",Toast.LENGTH_SHORT);
        	    	toast.show();
                }
			}
		} catch (Exception e) {
            Toast toast = Toast.makeText(this, "没有发现更多的信息",Toast.LENGTH_SHORT);
	    	toast.show();
		}
        return isloadmore;
	}
	/*指定公司的处理，*/
	public void getzdList(String keywords,String fztitle){
		String url = "http://m.logistics.example/index.php/gonggao/zdlist";
		String params = "keywords=" + Uri.encode(keywords) + "&fztitle=" + fztitle;
		SyncHttp syncHttp = new SyncHttp();
        try {
			String retStr = syncHttp.httpGet(url, params);
			if(retStr.equals("-1")){
				showToast("请检查您的网络");
			}else{
				zdjsonObject = new JSONObject(retStr);
			}
		} catch (Exception e) {
			Log.w("zhidingerr", e.getMessage());
		}
	}
	
	/*显示指定公司信息*/
	public void setzdList(){
		JSONObject jsonObject = this.zdjsonObject;
		ny_zhiding.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0,0));
    	mzxList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0,390));
		try {
				int totalnum = jsonObject.getInt("count");
				if (totalnum == 1)
				{
					ny_zhiding.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0,64));
					Log.i("zderr","1");
					mzxList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0,326));
					Log.i("zderr","2");
					/*搜索界面的值*/
                	String selectCity=Searselect.getText().toString();
                	Searselect.setText(fztitle);
					JSONArray json_zxlist = jsonObject.getJSONArray("list");
				    JSONObject newsObject = (JSONObject) json_zxlist.opt(0);
				    zhiding_item_title.setText(newsObject.getString("companyname"));
				    zhiding_item_id = newsObject.getString("cid");
				    zhiding_item_years.setText("会员：第"+newsObject.getString("comyear")+"年");
				    String zhiding = newsObject.getString("zhiding");
                    String zhida = newsObject.getString("zhida");
				    // The img tag makes Html.fromHtml call the ImageGetter below with the source
				    // 'huangguan'.
				    zhida = selectCity+"⇔"+zhiding+"<img src='huangguan'/> "+zhida;
				    CharSequence charSequence = Html.fromHtml(zhida,new Html.ImageGetter() {
							public Drawable getDrawable(String source) {
								// getResourceId maps the source name to an R.drawable field; the
								// huangguan image is drawn at two thirds of its size, so 60×30
								// becomes 40×20.
								Drawable drawable = getResources().getDrawable(getResourceId(source));
								if(source.equals("huangguan")){
									drawable.setBounds(0,0, drawable.getIntrinsicWidth()*2/3, drawable.getIntrinsicHeight()*2/3);
								}else{
									drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
								}
								return drawable;
							}
					},null); 
					zhiding_item_city.setText(charSequence);
					int star = newsObject.getInt("star");
					// Unlike the list rows, star values outside 1 to 5 leave the header's star
					// background as it was.
					if(star==5){
						zhiding_item_star.setBackgroundResource(R.drawable.star5);
					}else if(star==4){
						zhiding_item_star.setBackgroundResource(R.drawable.star4);
					}else if(star==3){
						zhiding_item_star.setBackgroundResource(R.drawable.star3);
					}else if(star==2){
						zhiding_item_star.setBackgroundResource(R.drawable.star2);
					}else if(star==1){
						zhiding_item_star.setBackgroundResource(R.drawable.star1);
					}
				    ny_zhiding.setOnClickListener(new OnClickListener() {
						
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.setClass(ComlistActivity.this, CompanyActivity.class);
							intent.putExtra("cid", zhiding_item_id);
				        	ComlistActivity.this.startActivity(intent);										
						}
					});
				}
		} catch (Exception e) {
			}
	}
	/**
	 * Builds the spinner entries: 全部 first, then each cached market name for the city, so 3 cached
	 * rows give an array of 4. When the != test finds fztitle differs from getlocalcity, the cache
	 * is refreshed from the server first.
	 */
	public String[] getmarketList(String fztitle){
		if(fztitle!=getlocalcity()){
			updatemarket(fztitle);
		}

	    /*获取市场列表*/
	    Cursor cr = db.rawQuery("SELECT name FROM wl_market where fztitle = ?", new String[]{String.valueOf(fztitle)});
	    String[] str = new String[cr.getCount()+1];
	    str[0] = "全部";
	    int i =1;
	    while (cr.moveToNext()) {  
	    	str[i] = cr.getString(0);
	    	i++;
		}  
	    cr.close();
		return str;
	}
	/**
	 * Replaces the cached markets for a city with the server's list: existing rows are deleted
	 * only after a reply other than -1, then one row is inserted per list entry. A body of []
	 * leaves the city with no rows, and errors are swallowed.
	 */
	public void updatemarket(String fztitle){
		String url = "http://m.logistics.example/index.php/gonggao/getmarket";
		String params = "fztitle=" + fztitle;
		SyncHttp syncHttp = new SyncHttp();
        try {
			String retStr = syncHttp.httpGet(url, params);
			Toast toast;
			if(retStr.equals("-1")){
				toast = Toast.makeText(this, "请检查您的网络",Toast.LENGTH_SHORT);
				toast.show();
			}else{
	    		Cursor cr = db.rawQuery("SELECT name FROM wl_market where fztitle = ?", new String[]{String.valueOf(fztitle)});
	    		if(cr.getCount()>0){
	    			String sql="delete from "+"`wl_market`"+" where fztitle=?";
	    	    	db.execSQL(sql, new Object[]{fztitle});
	    		}
	    		cr.close();
				if(!retStr.equals("[]")){
					JSONObject jsonObject = new JSONObject(retStr);
					JSONArray json_tj_box = jsonObject.getJSONArray("list");
					for(int i=0;i<json_tj_box.length();i++){
						JSONObject newsObject = (JSONObject) json_tj_box.opt(i);
						String sql="INSERT INTO "+"`wl_market`(name,fztitle) VALUES "+
		    				"(?, ?)";
		    	    	db.execSQL(sql, new Object[]{newsObject.getString("name"), fztitle});
					}
				}
			}
		} catch (Exception e) {
		}
	}
	/*公司搜索*/
	public boolean getgsList(List<HashMap<String, Object>> newslist,String keywords,int start){		
		String url = "http://m.logistics.example/index.php/gonggao/gslist";
		int tiaoshu = 10;
		String params = "keywords=" + Uri.encode(keywords)+ "&tiaoshu=" + tiaoshu+ "&start=" + start*tiaoshu;
		SyncHttp syncHttp = new SyncHttp();
        try {
			String retStr = syncHttp.httpGet(url, params);
			if(retStr.equals("-1")){
				showToast("请检查您的网络");
				return false;
			}else{
				JSONObject jsonObject = new JSONObject(retStr);
				int totalnum = jsonObject.getInt("count");
                if (totalnum>0)
                {
                    JSONArray json_zxlist = jsonObject.getJSONArray("list");
                    for(int i=0;i<json_zxlist.length();i++){
                    		JSONObject newsObject = (JSONObject) json_zxlist.opt(i);
                    		/*赋值*/
        					HashMap<String, Object> hashMap = new HashMap<String, Object>();
        					hashMap.put("comlist_item_title", newsObject.getString("companyname"));
        					String relextrim = "(?:&nbsp;|&nbsp)";
        					String relex = "(?:-|--|&larr;&rarr;|&larr;|&rarr;|&rArr;|&hArr;)";
        					// Only the &nbsp forms become spaces here; arrows and dashes are
        					// swapped for ⇔ after the spaces collapse, so 'A&rarr;B' reads 'A⇔B'.
        					String zhida = newsObject.getString("zhida").replaceAll("<[^>]+>", "").replaceAll(relextrim, " ");/*正文*/
        					zhida = Pattern.compile("[' ']+").matcher(zhida).replaceAll(" ").trim();
        					zhida = zhida.replaceAll(relex, "⇔");
        					// Text of 10 or more characters is cut to its first 10, so 12
        					// characters keep 10 and exactly 10 stay whole.
        					if(zhida.length()>9){
        						zhida = zhida.substring(0, 10);
        					}
        					hashMap.put("comlist_item_id", newsObject.getString("id"));
        					hashMap.put("comlist_item_years", "会员：第"+newsObject.getString("comyear")+"年");
        					int star = newsObject.getInt("star");
        					if(star==5){
        						hashMap.put("comlist_item_star",R.drawable.star5);
        					}else if(star==4){
        						hashMap.put("comlist_item_star",R.drawable.star4);
        					}else if(star==3){
        						hashMap.put("comlist_item_star",R.drawable.star3);
        					}else if(star==2){
        						hashMap.put("comlist_item_star",R.drawable.star2);
        					}else if(star==1){
        						hashMap.put("comlist_item_star",R.drawable.star1);
        					}else{
        						// Non-members keep their raw star under comlist_item_starfix, a
        						// key the adapter does not bind, and show the zhongzhuan text
        						// after 周转: instead of the route.
        						hashMap.put("comlist_item_starfix",star);
        						hashMap.put("comlist_item_years", "非会员");
        						/*中转*/
        						String zhongzhuan = newsObject.getString("zhongzhuan").replaceAll("<[^>]+>", "").replaceAll(relextrim, " ");/*正文*/
        						zhongzhuan = Pattern.compile("[' ']+").matcher(zhongzhuan).replaceAll(" ");
        						zhida = "周转:"+zhongzhuan.trim();
        					}
        					hashMap.put("comlist_item_city", zhida);
        					newslist.add(hashMap);
        			}
        			// As with the other lists, true means rows remain after this page.
        			if(totalnum>(start+1)*tiaoshu){
        				return true;
        			}else{
        				return false;
        			}
                }
			}
		} catch (Exception e) {
	    	return false;
		}
		
		return false;
	}
	/**
	 * Created while the activity's fields initialize on the main thread, so it handles messages
	 * there. It applies the business-mode first page: footer visibility from msg.what, rows
	 * appended, adapter refreshed, dialog dismissed.
	 */
	Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
            //读取完成，窗口消失  
        	showpages(msg.what==1);
        	mzxData.addAll((List<HashMap<String, Object>>) msg.obj);
        	mNewsListAdapter.notifyDataSetChanged();
        	pd.dismiss();  
        }
    }; 
    /**
     * Route-mode counterpart of handler. It first shows the pinned company from zdjsonObject, and
     * it shows the footer button when msg.what is 1 but never hides it when msg.what is 0.
     */
    Handler handlerzx = new Handler() {  
        public void handleMessage(Message msg) {  
        	try {
				setzdList();
			} catch (Exception e) {
			}
        	if(msg.what==1){
        		showpages(true);
        	}
        	mzxData.addAll((List<HashMap<String, Object>>) msg.obj);
        	mNewsListAdapter.notifyDataSetChanged();
        	pd.dismiss();  
        }
    };
    /**
     * Created in initWidget and dismissed by whichever handler receives the first page.
     */
    private ProgressDialog pd = null;  
    /** Shows text on the main thread: the lists load on worker threads, which have no looper for a toast. */
    private void showToast(final String text) {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			Toast.makeText(ComlistActivity.this, text, Toast.LENGTH_SHORT).show();
    		}
    	});
    }
    /**
     * Fills the spinner from getmarketList. On each selection it resets to page 0, clears mzxData
     * and loads the first page for all markets or for the chosen one, synchronously inside the
     * listener.
     */
    private void showmarket(){
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(  
                 this, android.R.layout.simple_spinner_item,getmarketList(fztitle));  
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	/*将adapater 添加到spinner中*/
             market.setAdapter(adapter);  
             // Starts on 全部, the entry at index 0.
             market.setSelection(0, true);
                 /*添加事件spinner事件监听*/  
             market.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
						mpagenum=0;
						mzxData.clear();
		 	        	/*搜索全部*/
		        		String selectedstr = market.getSelectedItem().toString();
		        		if(selectedstr.equals("全部")){
		        			showpages(getzxList(mzxData,mKeywords,mpagenum,fztitle));
		        		/*查询单个市场*/
		        		}else{
		        			showpages(getzxList4market(mzxData,mKeywords,mpagenum,fztitle,selectedstr));
		        		}
		        		mNewsListAdapter.notifyDataSetChanged();
					 
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});  
    }
    /*获取本地城市*/
    public String getlocalcity(){
    	// Stays empty when wl_fzinfo has no row with id 1; the query opens its own readable handle
    	// from dbhelper rather than using db.
    	String city="";
    	String SQL = "SELECT localcity FROM wl_fzinfo where id='1'";
	    Cursor cr = dbhelper.getReadableDatabase().rawQuery(SQL, null);
	    if (cr.moveToNext()) {  
	    	city = cr.getString(0);
		}
	    cr.close();
		return city;
    }
    /*更新公司查询历史记录*/
    public void updatezxhistory(String startcity,String endcity){
    	/*获取历史搜索*/
    	final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        String nowtime = df.format(new Date());
        try {
        	// Upserts by (startcity, endcity): a new pair is inserted with tid 1, an existing one
        	// only gets the current time. The caller passes the keyword as endcity, and errors are
        	// swallowed.
        	String SQL = "SELECT id FROM wl_historysearch where startcity = ? and endcity = ?";
    	    Cursor cr = db.rawQuery(SQL, new String[]{String.valueOf(startcity), String.valueOf(endcity)});
    	    if(cr.getCount()<1){
        	String sql="INSERT INTO "+"`wl_historysearch`(tid,startcity,endcity,addtime) VALUES "+
				    		"(1,?,?,?)";
				db.execSQL(sql, new Object[]{startcity, endcity, nowtime});
    	    }else{
    	    	String sql="update wl_historysearch set addtime = ? where startcity = ? and endcity = ?";
    	    	db.execSQL(sql, new Object[]{nowtime, startcity, endcity});
    	    }
    	    cr.close();
		} catch (Exception e) {
		}
		
		
    }
    /*更新工商查询历史记录*/
    public void updategshistory(String keywords){
    	/*获取历史搜索*/
    	final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
        String nowtime = df.format(new Date());
        try {
        	// Same upsert keyed by companykey, with tid 2 marking business searches.
        	String SQL = "SELECT id FROM wl_historysearch where companykey = ?";
    	    Cursor cr = db.rawQuery(SQL, new String[]{String.valueOf(keywords)});
    	    if(cr.getCount()<1){
        	String sql="INSERT INTO "+"`wl_historysearch`(tid,companykey,addtime) VALUES "+
				    		"(2,?,?)";
				db.execSQL(sql, new Object[]{keywords, nowtime});
    	    }else{
    	    	String sql="update wl_historysearch set addtime = ? where companykey = ?";
    	    	db.execSQL(sql, new Object[]{nowtime, keywords});
    	    }
    	    cr.close();
		} catch (Exception e) {
		}
		
		
    }
    
    
    /**
     * Looks up a public static field of R.drawable by name through reflection and returns its int
     * value, or 0 after printing the stack trace when no such field exists.
     */
    public int getResourceId(String name) { 
        Class c = R.drawable.class; 
        int id = 0; 
        try { 
            java.lang.reflect.Field field = c.getField(name); 
            id = Integer.parseInt(field.get(null).toString()); 
        } catch (Exception e) { 
            e.printStackTrace(); 
            return 0; 
        } 
        return id; 
    }

	/**
	 * Required by the OnClickListener interface the activity implements; it does nothing, since
	 * each clickable view here has its own listener.
	 */
	public void onClick(View v) {
	}
	
}
