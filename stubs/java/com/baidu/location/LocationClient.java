// Stand-in for Baidu's location SDK (a device service that no registry serves). start() reports one
// location at once to each registered listener; its city is the run's "location.city" setting, or
// null when that is unset, as a device with no fix would report.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	/**
	 * Listeners run synchronously here, unlike Baidu's asynchronous client.
	 */
	public void start() {
		BDLocation location = new BDLocation(System.getProperty("location.city"));
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}

	public void stop() {
	}
}
