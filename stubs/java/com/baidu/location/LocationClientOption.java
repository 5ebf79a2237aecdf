// Stand-in for Baidu's location SDK (a device service that no registry serves): the request options.
package com.baidu.location;

public class LocationClientOption {
	private boolean openGps;
	private String coorType;
	private boolean needAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
