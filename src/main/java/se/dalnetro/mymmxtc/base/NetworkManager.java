/*
 * Receives connectivity broadcasts and turns them into calls on the ConnectionManager passed to
 * init. While active, a switch to a different network triggers onNetworkChanged and a lost
 * connection triggers onNetworkLost. While inactive it only records the new network and raises a
 * pending flag, and applyChanges later makes that network current. The first connection seen after
 * startup is recorded without a callback.
 */
package se.dalnetro.mymmxtc.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Tracks connectivity changes and notifies the ConnectionManager
 */
public class NetworkManager extends BroadcastReceiver {
	private ConnectionManager connectionManager = null;

	private String currentNetwork;
	private int currentConnectivity;

	private String newNetwork;
	private int newConnectivity;

	private boolean isChangesPending = false;
	private boolean isConnected = false;
	private boolean isActive = true;
	private boolean isPastStartup = false;

	public void init(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Log.d("myMMXtc", "unable to retreive CONNECTIVITY_SERVICE");
			return;
		}

		// Each broadcast clears the pending flag first, so a later disconnect also drops a change
		// seen while inactive.
		isChangesPending = false;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		isConnected = (info != null) && info.isConnected();
		if (isConnected) {
			Core.getInstance().setNetworkType(info.getType() == ConnectivityManager.TYPE_WIFI);
			Log.d("myMMXtc", "--- network changed, network: " + info.getExtraInfo());
		} else {
			// Replacing the name with a marker makes the next connection, even to the same
			// network, compare unequal: on "A", lost, then back on "A" gives onNetworkLost
			// followed by onNetworkChanged.
			currentNetwork = "mmx__lostNetwork__mmx";
			Log.d("myMMXtc", "--- network lost");
		}

		if (isActive) {
			if (isConnected) {
				if (currentNetwork != null && currentNetwork.equals(info.getExtraInfo())) {
					Log.d("myMMXtc", "--- network already on this network");
					return;
				}
				currentNetwork = info.getExtraInfo();
				currentConnectivity = info.getType();
				if (isPastStartup) {
					connectionManager.onNetworkChanged();
				}
				// Set after the first connected broadcast, so startup only records the network and
				// later switches notify.
				isPastStartup = true;
			} else {
				connectionManager.onNetworkLost();
			}
		} else if (isConnected) {
			newNetwork = info.getExtraInfo();
			newConnectivity = info.getType();
			// Null-safe comparison: a null name differs only from a non-null current name.
			if (newNetwork == null ? currentNetwork != null : !newNetwork.equals(currentNetwork)) {
				isChangesPending = true;
			}
			if (newConnectivity != currentConnectivity) {
				isChangesPending = true;
			}
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	public boolean isChangesPending() {
		Log.d("myMMXtc", "--- isChangesPending=" + isChangesPending);
		return isChangesPending;
	}

	public String getNetworkName() {
		return currentNetwork;
	}

	public void setActive(boolean isActive) {
		this.isActive= isActive;
	}

	/**
	 * Leaves isChangesPending as it is; the next broadcast resets it.
	 */
	public void applyChanges() {
		currentNetwork = newNetwork;
		currentConnectivity = newConnectivity;
	}
}
