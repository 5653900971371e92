package com.peltevan.tswifi.untils;

import android.app.Activity;
import android.app.Application;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application: keeps the open screens in the order they registered, so exit(keep) can
 * close them, and keeps the latest location fix for the screens that need it.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private List<Activity> activities = new ArrayList<Activity>();

    private AMapLocationClient mLocationClient;

    private double lat;
    private double lon;
    // "null" until the first fix, which MainActivity checks for.
    private String address = "null";

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mLocationClient = new AMapLocationClient(this);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                    lat = amapLocation.getLatitude();
                    lon = amapLocation.getLongitude();
                    address = amapLocation.getAddress();
                }
            }
        });
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes every open registered screen after the first keep ones; exit(0) closes them all.
     */
    public void exit(int keep) {
        List<Activity> open = new ArrayList<Activity>();
        for (Activity a : activities) {
            if (!a.isFinishing()) {
                open.add(a);
            }
        }
        for (int i = keep; i < open.size(); i++) {
            open.get(i).finish();
        }
        activities = new ArrayList<Activity>(open.subList(0, Math.min(keep, open.size())));
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getAddress() {
        return address;
    }
}
