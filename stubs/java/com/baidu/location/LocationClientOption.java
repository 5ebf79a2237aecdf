// Stand-in for Baidu's location SDK (a device service that no registry serves): the request
// options. The stand-in's one reported city needs none of them, so they are taken and not kept.
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}
}
