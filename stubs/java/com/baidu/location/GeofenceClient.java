// Stand-in for Baidu's location SDK (a device service that no registry serves): only used as a field's type.
package com.baidu.location;

public class GeofenceClient {
}
