/*
 * Runs a splash screen that checks the network and compares the app version with the update
 * service. If no newer version is reported, a one-shot timer task runs five seconds later on a
 * background thread and copies server data into local SQLite tables before opening MainActivity.
 * The fields db and dbh are opened in that task and shared by the sync methods, which reopen db if
 * it is closed. Step order matters: the location client is started with dbh, wl_fzinfo is
 * refreshed, and the city stored in wl_fzinfo row 1 then keys the list and market fetches.
 */
package com.mivano.wuliucheng;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.mivano.service.DBHelper;
import com.mivano.service.LocationApplication;
import com.mivano.service.SyncHttp;
import com.mivano.service.UpdateManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends Activity{
	
	/**
	 * Writable handle shared by the sync methods; opened inside the timer task and closed after
	 * the last sync step.
	 */
	private SQLiteDatabase db;
	private DBHelper dbh;
	/**
	 * City read from wl_fzinfo row 1 and sent as the fztitle parameter.
	 */
	private String city;
	private LocationApplication LocationA;
	private UpdateManager mUpdateManager;
	private String AppVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        initWidget();
	}
	private void initWidget() {
		Netstatus();
		AppVersion=getAppVersionName(getApplicationContext());
		mUpdateManager = new UpdateManager(this);
		// When a newer version is reported, the update dialog takes over navigation and none of
		// the sync below runs.
		boolean isNewVersion=mUpdateManager.checkUpdateInfo(AppVersion);
		if(isNewVersion){
			mUpdateManager.showNoticeDialog(this,MainActivity.class);
		}else{
			final Timer timer=new Timer();
			timer.schedule(new TimerTask(){

				@Override
				public void run() {
					timer.cancel();// the one task runs; the timer's thread ends after it
					// Created on the timer thread, so dbh stays null until this task starts;
					// updatecity and getlocalcity both depend on it.
					dbh = new DBHelper(WelcomeActivity.this);
					db=dbh.getWritableDatabase();
					updatecity(dbh);
					updatefzList();
					// Reads whatever wl_fzinfo row 1 holds at this moment; the location client
					// started by updatecity reports its fix asynchronously.
					city=getlocalcity();
					updatesytjList(city);
					updatemarket(city);	
					sendrobotid(getrobotid());
					// Closed only after every step, because each sync method reuses the same
					// handle.
					db.close();
					dbh.close();	
					Intent intent=new Intent(WelcomeActivity.this,MainActivity.class);
			        startActivity(intent);
			        WelcomeActivity.this.finish();
				}
			}, 5000);
		}
	
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// updatecity starts the location client and its fix arrives later, so it stops only here
		((LocationApplication) getApplication()).mLocationClient.stop();
	}
	/** Shows text on the main thread: the sync runs on the timer's thread, which has no looper for a toast. */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(WelcomeActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	public void updatefzList(){
		String fzurl="http://api.logistics.example/index.php/gonggao/fzlist";
		String fzparams = "";
		SyncHttp fzsyncHttp = new SyncHttp();
		String arrModel=null;
		try {
			String retStr = fzsyncHttp.httpGet(fzurl, fzparams);
			// A reply of "-1" means the request failed; returning here leaves wl_fzinfo unchanged.
			if(retStr.equals("-1")){
				showToast("请检查您的网络");
				return;
			}else{
				JSONObject jsonObject = new JSONObject(retStr);
			    // The fzlist value is stored as a raw string, not parsed further.
			    arrModel=jsonObject.getString("fzlist");
			}	
		}catch(Exception err1){
			Log.i("fzlisterr", err1.toString());
		}
		try{	
			if(!db.isOpen()){
	    		db=dbh.getWritableDatabase();
	    	}
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
			String nowtime=df.format(new Date());	
			// arrModel stays null when the request or the JSON parse failed, so row 1 is only
			// overwritten after a good reply.
			if(arrModel!=null){
			    db.execSQL("update wl_fzinfo set title =?,addtime=? where id=1", new Object[]{arrModel, nowtime});			  
			}	    					
		}catch(Exception err2){
			
		}
	}
	public void updatecity(DBHelper dbh){
		try{
			LocationA=(LocationApplication) getApplication();
			// Hands the helper to the application object, which owns the location client.
			LocationA.dbh=dbh;
			LocationClient mLocationClient=LocationA.mLocationClient;
			LocationClientOption option=new LocationClientOption();
			 option.setOpenGps(true);// 打开gps  
			 option.setCoorType("gcj02");//设置坐标类型  
			 option.setIsNeedAddress(true);
		     mLocationClient.setLocOption(option);
		     mLocationClient.start();
		}catch(Exception err){
			
		}
		
	}
	public void updatesytjList(String fztitle){
		String url="http://api.logistics.example/index.php/gonggao/tjlist";
		// The value is appended unencoded; an empty city gives "fztitle=".
		String params="fztitle="+fztitle;		
		SyncHttp syncHttp=new SyncHttp();
		try {
			String retStr=syncHttp.httpGet(url, params);
			Log.i("retStr", retStr);
			if(retStr.equals("-1")){
				showToast("请检查您的网络");
			}else{
				JSONObject jsonObject = new JSONObject(retStr);
				int totalnum=jsonObject.getInt("count");
				// With a count of zero the list is not read and existing rows keep their old
				// titles.
				if(totalnum>0){	 
		    		if(!db.isOpen()){
		    			db=dbh.getWritableDatabase();
		    		}
		    		 
		    		JSONArray json_tj_box = jsonObject.getJSONArray("list");
		    		// Element i overwrites the row with id i+1, so element 0 updates id 1.
		    		// Elements whose id has no existing row change nothing, because UPDATE inserts
		    		// no rows.
		    		for(int i=0;i<json_tj_box.length();i++){
		    			JSONObject newsObject = (JSONObject)json_tj_box.opt(i);
		    			String sql="update `wl_sytitle` set cid=?,title=?, fztitle=? where id=?";
		    			Log.i("sql",sql);
		    			db.execSQL(sql, new Object[]{newsObject.getString("cid"), newsObject.getString("title"), fztitle, String.valueOf(i+1)});
		    		}
		    	}
			}
			
		} catch (Exception e) {
			Log.i("sql",e.getMessage());
		}
	}
	public void updatemarket(String fztitle){	
		String url="http://api.logistics.example/index.php/gonggao/getmarket";
		String params="fztitle="+fztitle;
		SyncHttp syncHttp = new SyncHttp();
		try{
			String retStr = syncHttp.httpGet(url, params);
	    	if(retStr.equals("-1")){
				showToast("请检查您的网络");
	    	}else{
				JSONObject jsonObject = new JSONObject(retStr);
				if(!db.isOpen()){
	    			db=dbh.getWritableDatabase();
	    		}		    		 
	    		JSONArray json_tj_box = jsonObject.getJSONArray("list");	    		
	    		String cursql="SELECT name FROM wl_market where fztitle = ?";
	    		// Rows for this city are replaced as a whole: the old ones are deleted and the new
	    		// list is inserted.
	    		Cursor cr=db.rawQuery(cursql, new String[]{fztitle});    		
	    		if(cr.getCount()>0){
			    	String sql="delete from `wl_market` where fztitle=?";
			    	db.execSQL(sql, new Object[]{fztitle});
	    		}
	    		cr.close();
	    		// An empty list leaves the city with no market rows after the delete.
	    		for(int i=0;i<json_tj_box.length();i++){
	    			JSONObject newsObject = (JSONObject)json_tj_box.opt(i);	
	    			String sql="INSERT INTO `wl_market`(name,fztitle) VALUES (?, ?)";
	    			db.execSQL(sql, new Object[]{newsObject.getString("name"), fztitle});	
	    		}
	    	}
		}catch(Exception err){
			Log.i("marketerr", err.getLocalizedMessage());
		}
	}
	public String getlocalcity(){
    	// Local handle from the same helper; it shadows the db field and is not closed here.
    	SQLiteDatabase db = dbh.getReadableDatabase();
	     String sql="SELECT localcity FROM wl_fzinfo where id='1'"; 
	     Cursor cr=db.rawQuery(sql, null);	
	     // Returns an empty string when row 1 is absent.
	     String city="";
	     if(cr.moveToNext()){
	         city=cr.getString(0);       
	     }
		cr.close();
		return city;
	}
	public boolean Netstatus(){
 	       ConnectivityManager manager=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
 	       NetworkInfo networkinfo=manager.getActiveNetworkInfo();
 	       // A missing or unavailable network only shows a dialog that links to Wi-Fi settings;
 	       // startup continues either way.
 	       if(networkinfo==null ||!networkinfo.isAvailable()){
 	    	   new AlertDialog.Builder(this).setMessage("没有可以使用的网络").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int which) {						
   					startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
   				}
   			}).show();
 	    	   return false;
 	       }else{
 	    	   return true;
 	       }
 	}
    public static String getAppVersionName(Context context) {      
        String versionName = "";      
        try {      
           PackageManager pm = context.getPackageManager();      
           PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);      
           versionName = pi.versionName;      
           // Returns an empty string for a null or empty version name, and also when the package
           // lookup throws.
           if (versionName == null || versionName.length() <= 0) {      
               return "";      
            }      
       } catch (Exception e) {      
       }      
       return versionName;      
    }
	public void sendrobotid(String robotid){

		String url="http://api.logistics.example/index.php/app/umac";		
		// The id is followed by a literal 1, so an id of "abc" gives "m=abc1&uid=10".
		String params="m="+robotid+"1&uid=10";	
		SyncHttp syncHttp=new SyncHttp();		
		try{
			String retStr=syncHttp.httpGet(url, params);			
			if(retStr.equals("-1")){
				showToast("请检查您的网络");
			}			
		}catch(Exception err){
			Log.i("robotiderr",err.getMessage());
		}
	}
	// Device-specific id built from the device id, SIM serial and Android id
	public String getrobotid(){		
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);  		  
		final String tmDevice, tmSerial, androidId;  
		// Concatenating with "" turns a null result into the string "null", so hashCode never
		// receives null.
		tmDevice = "" + tm.getDeviceId();  
		tmSerial = "" + tm.getSimSerialNumber();  
		androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// The high 64 bits come from the Android id's hash. The low bits put the device-id hash in
		// the upper half and OR the SIM-serial hash into the lower half.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());  
		String uniqueId = deviceUuid.toString();  
		return uniqueId;

	}
}
