/*
 * Asks every enabled non-passive provider for updates on the main looper and stops all of them at
 * the first fix, which it stores in myBDcoordinate. Callers start with opetateClient and poll
 * getIsFinish; once that is true, myBDcoordinate can still be null if no provider was enabled.
 */
package com.tallevo.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * 定位: 向系统的LocationManager请求一次位置
 */
public class GetLocationService {

	/** 定位结果, 没有时为null */
	public volatile Location myBDcoordinate;

	private volatile boolean isFinish = false;

	private LocationManager manager;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			myBDcoordinate = location;
			desClient();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public GetLocationService(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void opetateClient() {
		List<String> providers = manager.getProviders(true);
		// If only the passive provider is enabled, the search finishes at once with no location.
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		if (providers.isEmpty()) {
			isFinish = true;
			return;
		}
		for (String provider : providers) {
			manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
		}
	}

	public boolean getIsFinish() {
		return isFinish;
	}

	/**
	 * Needs a fix first: myBDcoordinate must not be null here or in getLatValue.
	 */
	public double getLongValue() {
		return myBDcoordinate.getLongitude();
	}

	public double getLatValue() {
		return myBDcoordinate.getLatitude();
	}

	public void desClient() {
		manager.removeUpdates(listener);
		isFinish = true;
	}
}
