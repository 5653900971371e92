/*
 * Shows the details of one tswifi_wifi row whose objectId arrives as the "wifiId" extra. The row
 * is fetched in the background, kept in WIFI, and shown as a name, a reverse-geocoded address and
 * an image. The connect button hands the row's wifi_ssid and wifi_mac to LockActivity. The share
 * button first checks that the current user has a tswifi_unlockwifi row for this WiFi, and only
 * then opens ShareFriendsActivity with that row's linked WiFi object.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.peltevan.tswifi.untils.MyApplication;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

public class WifiMapInfoActivity extends BaseActivity {
	private ImageView back;
	private ImageView wifiImage;
	private TextView wifiName;
	private TextView wifiAdd; // wifi地址
    private Button connect;
    private Button share;
	private String wifiId;
	/**
	 * Null until getWifi's callback delivers a row; onClick and getFriends both read it.
	 */
	private AVObject WIFI;

	@Override
	public String setPagerName() {
		return "地图wifi详情界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_info);
		MyApplication.getInstance().addActivity(this);
		initViews();
	}

	private void initViews() {
		back = (ImageView) findViewById(R.id.person_wifi_left);
		wifiName = (TextView) findViewById(R.id.wifi_name);
		wifiAdd = (TextView) findViewById(R.id.wifi_address_log);
		wifiImage = (ImageView) findViewById(R.id.wifi_image);
        connect = (Button) findViewById(R.id.all_people_chat_del);
        share = (Button) findViewById(R.id.all_people_chat_invate);
        connect.setOnClickListener(this);
        share.setOnClickListener(this);
		back.setOnClickListener(this);
		wifiId = getIntent().getStringExtra("wifiId");
		// Without the extra, nothing is fetched and the views keep their layout contents.
		if(wifiId != null){
			getWifi(wifiId);
		}
	}

	private void getWifi(String wifiId) {
		AVQuery q = new AVQuery("tswifi_wifi");
		q.whereEqualTo("objectId", wifiId);
		q.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK); // 如果没有查询到缓存，那么去网络查询
		q.setMaxCacheAge(30 * 60); // 设置最长缓存时间，单位为秒
		q.include("wifi_adressobject");
		// At most one row comes back for the objectId filter. An error or a null row leaves WIFI
		// null.
		q.getFirstInBackground(new GetCallback<AVObject>() {
			@Override
			public void done(AVObject obj, AVException e) {
				if (e == null) {
					if (obj != null) {
						WIFI = obj;
						initDatas(obj);
					}
				} else {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The name appears at once. The address arrives later from the reverse-geocode callback, which
	 * uses a radius of 200 and autonavi coordinates. Without a geo point, the address text is left
	 * untouched. The image loads asynchronously through Picasso only when wifi_img exists.
	 */
	private void initDatas(AVObject obj) {
		wifiName.setText(obj.getString("wifi_name"));
		GeocodeSearch geocoderSearch = new GeocodeSearch(this);
		if (obj.getAVGeoPoint("wifi_adressobject") != null) {
			AVGeoPoint point = obj.getAVGeoPoint("wifi_adressobject");
			LatLonPoint latLonPoint = new LatLonPoint(point.getLatitude(), point
					.getLongitude());
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
					"autonavi");
			geocoderSearch
					.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
						@Override
						public void onRegeocodeSearched(RegeocodeResult result,
								int rcode) {
							// a failed search (no network, an error code) gives no address
							if (result != null && result.getRegeocodeAddress() != null) {
								wifiAdd.setText(result.getRegeocodeAddress().getFormatAddress());
							}
						}
						@Override
						public void onGeocodeSearched(GeocodeResult geocodeResult,
								int rcode) {
						}
					});
			geocoderSearch.getFromLocationAsyn(query);
		}
		if (obj.getAVFile("wifi_img") != null) {
			Picasso.with(this).load(obj.getAVFile("wifi_img").getUrl()).into(wifiImage);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.all_people_chat_del:
            // WIFI is set only after getWifi's query returns a row; until then the tap does nothing.
            if (WIFI == null) {
                break;
            }
		    Intent intents = new Intent();
            intents.setClass(this, LockActivity.class);
            // LockActivity receives wifi_ssid under the "SSID" key and wifi_mac under the
            // "WIFI_SSID" key.
            intents.putExtra("SSID", WIFI.getString("wifi_ssid"));
            intents.putExtra("WIFI_SSID", WIFI.getString("wifi_mac"));
            startActivity(intents);
			break;
		case R.id.all_people_chat_invate:
		    getFriends();
			break;
		case R.id.person_wifi_left:
			finish();
			break;
		}
	}

    /**
     * ANDs two tswifi_unlockwifi queries, so a row must match both this WiFi and the current user.
     * Including wifi_id fetches the linked object that goes into the intent. Only the first match
     * is used; no match shows a toast, and errors are only printed.
     */
    private void getFriends() {
        AVQuery<AVObject> query = new AVQuery<>("tswifi_unlockwifi");
        query.whereEqualTo("wifi_id",WIFI);
        AVQuery<AVObject> query2 = new AVQuery<>("tswifi_unlockwifi");
        query2.whereEqualTo("user_id",AVUser.getCurrentUser());
        AVQuery<AVObject> query3 = AVQuery.and(Arrays.asList(query,query2));
        query3.include("wifi_id");
        query3.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> datas, AVException e) {
                if(e==null){
                    if(datas!= null && datas.size()>0){
                        Intent intents = new Intent();
                        intents.setClass(WifiMapInfoActivity.this, ShareFriendsActivity.class);
                        intents.putExtra("wifi",datas.get(0).getAVObject("wifi_id"));
                        startActivity(intents);
                    }else{
                        toast("您未解锁此WIFI，不能分享给好友!");
                    }

                }else {
                    e.printStackTrace();
                }
            }
        });

    }
}
