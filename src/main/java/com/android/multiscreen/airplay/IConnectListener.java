/*
 * Callbacks from NetworkWatcher for the hotspot opening and Wi-Fi being lost or gained.
 */
package com.android.multiscreen.airplay;

public interface IConnectListener {
	public void apOpened();
	public void wifiDisconnected();
	public void wifiConnected();
}
