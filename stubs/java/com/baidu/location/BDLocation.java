// Stand-in for Baidu's location SDK (a device service that no registry serves): one reported location.
package com.baidu.location;

public class BDLocation {
	private final String city;

	public BDLocation(String city) {
		this.city = city;
	}

	/** The city of this location, such as "临沂市"; null when the fix has no address. */
	public String getCity() {
		return city;
	}
}
