package com.raltatia.datacollection.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Singleton. The context passed on the first getInstance call supplies the ConnectivityManager,
 * and contexts passed on later calls are ignored.
 */
public class NetworkInfoProvider {
	private static NetworkInfoProvider instance;
	private static ConnectivityManager connectivityManager;

	public static NetworkInfoProvider getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkInfoProvider();
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return instance;
	}

	private NetworkInfoProvider() {
	}

	/**
	 * @return {-1, -1} if there is no active network, else an int array whose first
	 *         element is the type and whose second element is the subtype
	 */
	public int[] getConnectionTypeAndSubtype() {
		NetworkInfo networkInfo = getActiveNetworkInfo();
		if (networkInfo == null) {
			return new int[] { -1, -1 };
		}
		return new int[] { networkInfo.getType(), networkInfo.getSubtype() };
	}

	/**
	 * Reports false when there is no active network at all, as well as when the active network is
	 * not connected.
	 */
	public boolean isConnected() {
		NetworkInfo networkInfo = getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	private NetworkInfo getActiveNetworkInfo() {
		return connectivityManager.getActiveNetworkInfo();
	}
}
