package com.mivano.service;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;

/**
 * Holds the location client and the city it last reported, so every activity can reach them
 * through the application object.
 */
public class LocationApplication extends Application {
	public LocationClient mLocationClient;
	public GeofenceClient mGeofenceClient;
	public MyLocationListener mMyLocationListener;
	public String city;
	/**
	 * This must be assigned before the first location callback. Otherwise the update throws, the
	 * exception is logged, and nothing is stored.
	 */
	public DBHelper dbh;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
	}
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			try {
				city = location.getCity();//获取城市
				if (city != null && city.length() > 0) {
					  SQLiteDatabase db = dbh.getWritableDatabase();
		                // A trailing 市 is dropped, so a reported "杭州市" is stored as "杭州".
		                if (city.endsWith("市")) city=city.substring(0, city.length()-1);//截掉后面的“市”字
		                // Only the row with id 1 is updated. The city itself is bound as a
		                // parameter, not concatenated.
		                String sql = "update wl_fzinfo set localcity = ? where id="+1;
		                    db.execSQL(sql, new Object[] { city });
		                    db.close();
					}
			} catch (Exception e) {
				Log.i("locationerr", e.toString());
			}
		}
	}
}
