// Stand-in for Baidu's location SDK (a device service that no registry serves): the callback interface.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
