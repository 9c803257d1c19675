/*
 * Reads device identifiers, carrier and network type, the app's package name, manifest meta-data
 * and cell tower data from Android system services, using the Context given to the constructor. It
 * also starts network-provider location updates whose fixes are stored in SdkState. SdkState.init
 * builds the single instance and reads the identifiers from it, and RequestWorker and
 * SessionInitializer reach it through SdkState. The listener field lets each requestLocation call
 * cancel the listener left by the previous call.
 */
package com.normetor.sdk.android.execute;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class retrieves all material information related to the connected device
 */
final class DeviceInfo {

    private TelephonyManager telephonyManager;

    private Context context;

    /** 上一次请求位置的监听, 新的请求前注销 */
    private LocationListener locationListener;

    protected DeviceInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.context = context;
    }

    /**
     * The value comes straight from the TelephonyManager; SdkState.init falls back to the Wi-Fi
     * MAC address when it is null or empty.
     */
    protected final String getImei() {

        return telephonyManager.getDeviceId();
    }

    protected final String getMacAddress() {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getMacAddress();

    }

    /**
     * Compares the start of the network operator code with four fixed prefixes, where 46000 and
     * 46002 give the same name. Any other code, including an empty one, returns null, and
     * SessionInitializer then leaves out the "sim" parameter.
     */
    protected final String getOperatorName() {

        String simOperator = null;
        String operator = telephonyManager.getNetworkOperator();

        if (operator.startsWith("46000") || operator.startsWith("46002")) {
            simOperator = "中国移动";
        }

        else if (operator.startsWith("46001")) {
            simOperator = "中国联通";
        }

        else if (operator.startsWith("46003")) {
            simOperator = "中国电信";
        }

        return simOperator;

    }

    /**
     * Only the ten network types listed below get a name; any other type returns null, and
     * SessionInitializer then leaves out the "network" parameter.
     */
    protected final String getNetworkType() {

        String netWorkType = null;

        switch (telephonyManager.getNetworkType()) {

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                netWorkType = "UNKNOWN";
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                netWorkType = "GPRS";
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                netWorkType = "EDGE";
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                netWorkType = "UMTS";
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                netWorkType = "HSDPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                netWorkType = "HSPA";
                break;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                netWorkType = "HSUPA";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                netWorkType = "EVDO_0";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                netWorkType = "EVDO_A";
                break;

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                netWorkType = "1xRTT";
                break;

        }

        return netWorkType;

    }

    /**
     * Looks up the package info for the context's own package name; if that lookup fails, the
     * empty string is returned after logging.
     */
    protected final String getPackageName() {
        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("JuheData", "PackageManager.NameNotFoundException");
        }
        return packageName;
    }

    /**
     * This method gets the current geographical coordinates based on the
     * network signal of referred mobile devices.
     */
    protected final void requestLocation() {

        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = locationManager.getAllProviders();

        // Without a network provider the method returns early, so the location SdkState already
        // holds is left as it was.
        if (!providers.contains(LocationManager.NETWORK_PROVIDER)) {

            return;
        }
        /* get last known location from local cache */
        SdkState.setLastLocation(locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        /* update device local cache */
        if (locationListener != null) {
            // Unregisters the previous call's listener, so at most one listener from this instance
            // is registered at a time.
            locationManager.removeUpdates(locationListener);
        }
        // The listener stores the first fix it receives and then unregisters itself, so each call
        // delivers at most one update.
        locationListener = new LocationListener() {
            @Override
            public final void onStatusChanged(String provider, int status,
                    Bundle extras) {

            }

            @Override
            public final void onProviderEnabled(String provider) {

            }

            @Override
            public final void onProviderDisabled(String provider) {

            }

            @Override
            public final void onLocationChanged(Location location) {
                SdkState.setLastLocation(location);
                locationManager.removeUpdates(this);
            }
        };
        // Uses a minimum interval of 100 ms and a minimum distance of 0. This runs on the thread
        // that calls RequestWorker.execute, through SdkState.getLastLocation, before any
        // background thread starts.
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 100, 0, locationListener);
    }

    /**
     * Reads the application's meta-data through getPackageName(). It returns "" when the lookup
     * fails or the app declares no meta-data, and returns Bundle.getString's result (null) when
     * the key is absent.
     */
    protected final String getMetaData(String key){
        
        String metaData = "";
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
            // 宿主应用没有声明meta-data时为null
            if (data != null) {
                metaData = data.getString(key);
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return metaData;
        
        
    }
    
    
    
    protected final Map<String, Integer> getCellInfo() {

        Map<String, Integer> map = new HashMap<String, Integer>();

        CellLocation location = telephonyManager.getCellLocation();

        if (location instanceof GsmCellLocation) {

            try {
                // The MNC is the operator code after its first three characters, for example
                // "46001" gives 1. A short or non-numeric code throws before cid and lac are
                // added, and the exception is caught, leaving the map empty.
                map.put(
                        "mnc",
                        Integer.valueOf(telephonyManager.getNetworkOperator().substring(3)));
                map.put("cid", ((GsmCellLocation) location).getCid());
                map.put("lac", ((GsmCellLocation) location).getLac());
                
                
            } catch (Exception e) {
                e.printStackTrace();

            }

        } else if (location instanceof CdmaCellLocation) {
            map.put("sid", ((CdmaCellLocation) location).getSystemId());
            map.put("nid", ((CdmaCellLocation) location).getNetworkId());
            map.put("bid", ((CdmaCellLocation) location).getBaseStationId());
        }

        return map;
    }

}
