/*
 * Shows an AMap 2D map of WiFi spots stored in the tswifi_wifi class of the AVOS cloud, plus the
 * device's own position. onCreate builds the map, wires the map callbacks and both buttons to this
 * activity, then queries tswifi_wifi rows with no filter, drawing each as a marker tagged with its
 * objectId. Alongside this, a location client places a "my position" marker tagged "11" and then
 * stops. Typing a name and pressing Enter searches rows by name and zooms to the first match.
 * Tapping a WiFi marker's info window opens WifiMapInfoActivity with that objectId, and the "11"
 * tag keeps the own-position marker from doing so.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WifiMapActivity extends BaseActivity implements AMap.OnMarkerClickListener, LocationSource, AMap.OnInfoWindowClickListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, View.OnClickListener, AMap.InfoWindowAdapter {
	private MapView mapView;
	private AMap aMap;
	private UiSettings uiSettings;
	private ImageView back;

	private EditText wifiSearch;
	private TextView position;
	/**
	 * One MarkerOptions shared by the location listener and ToMapView. Both callers set position,
	 * icon, title and draggable before addMarker, so those four values never carry over from one
	 * use to the next.
	 */
	private MarkerOptions markerOption;
	/**
	 * Default camera centre that setUpMap applies before any location fix arrives.
	 */
	private LatLng lat_lng = new LatLng(30.576279, 104.071216);
	private AMapLocation aLocation;
	private Button markerButton;
	private Marker marker2;
	private LocationSource.OnLocationChangedListener mListener;
	private Marker marker1;
	private String address;
	public AMapLocationClientOption mLocationOption = null;
	public AMapLocationClient mLocationClient = null;
	private RadioGroup radioOption;
	private TextView markerText;
	/**
	 * Set by the map_back_now tap. After that, fixes place a non-draggable own-position marker
	 * instead of a draggable one, and no address toast is shown.
	 */
	private boolean positionTapped = false;

	/**
	 * Rows from check()'s query, read by addMarkersToMap. It stays null until that query succeeds.
	 */
	private List<AVObject> listWifis;

	@Override
	public String setPagerName() {
		return "wifi地图界面";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifimap);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		// init must run before InitLocation, because the location listener uses markerOption and
		// aMap, and init creates both.
		init();
		InitLocation();
	}

	/**
	 * 初始化定位
	 */
	private void InitLocation() {
		mLocationClient = new AMapLocationClient(this);
		mLocationClient.setLocationListener(mLocationListener);
		mLocationOption = new AMapLocationClientOption();
		// Continuous high-accuracy mode with a 2000 ms interval, mock locations refused, and
		// address lookup on so that getAddress has text for the toast. In practice the listener
		// stops the client after its first good fix.
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		mLocationOption.setNeedAddress(true);
		mLocationOption.setOnceLocation(false);
		mLocationOption.setWifiActiveScan(true);
		mLocationOption.setMockEnable(false);
		mLocationOption.setInterval(2000);
		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.startLocation();
	}

	/**
	 * Called for each fix. Error code 0 means success; any other code is only logged and the
	 * client keeps locating. On success, both branches add a new own-position marker, open its
	 * info window and centre at zoom 14. They differ only in draggable and in whether the address
	 * toast appears.
	 */
	public AMapLocationListener mLocationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if (amapLocation != null) {
				if (amapLocation.getErrorCode() == 0) {
					// 定位成功回调信息，设置相关消息
					amapLocation.getLocationType();// 获取当前定位结果来源，如网络定位结果，详见定位类型表
					amapLocation.getLatitude();// 获取纬度
					amapLocation.getLongitude();// 获取经度
					amapLocation.getAccuracy();// 获取精度信息
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date = new Date(amapLocation.getTime());
					df.format(date);// 定位时间
					LatLng latLng = new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude());
					if (!positionTapped) {
						markerOption.position(latLng);
						markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_location));
						markerOption.title("我的位置");
						markerOption.draggable(true);
						Toast.makeText(getApplication(), amapLocation.getAddress() + "位置", Toast.LENGTH_SHORT).show();
						Marker marker = aMap.addMarker(markerOption);
						// The "11" tag marks the own-position marker; onInfoWindowClick ignores
						// markers carrying it.
						marker.setObject("11");
						marker.showInfoWindow();
						aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
						aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
					} else {
						markerOption.position(latLng);
						markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_location));
						markerOption.title("我的位置");
						markerOption.draggable(false);
						Marker marker = aMap.addMarker(markerOption);
						marker.setObject("11");
						marker.showInfoWindow();
						aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
						aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
					}
					// Stops after the first successful fix. The map_back_now button restarts the
					// client, and the next successful fix stops it again.
					mLocationClient.stopLocation();
				} else {
					Log.e("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:"
							+ amapLocation.getErrorInfo());
				}
			}

		}
	};

	private void init() {
		wifiSearch = (EditText) findViewById(R.id.map_search_edit);
		position = (TextView) findViewById(R.id.map_back_now);
		back = (ImageView) findViewById(R.id.map_left);
		markerOption = new MarkerOptions();
		// aMap is null on first creation, so the map, its settings and its listeners are set up
		// once per activity instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			uiSettings = aMap.getUiSettings();
			setUpMap();
		}
		wifiSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Enter's key up searches, so one press sends one query. Returning false lets
				// the EditText handle the key as well.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					checkWifi();
				}
				return false;
			}
		});

	}

	/**
	 * Empty text sends no query. whereContains matches wifi_name by substring, so "cafe" finds
	 * "cafe_2F". Only the first returned row is shown; an empty result gives a toast. Errors are
	 * printed and passed to toJson.
	 */
	private void checkWifi() {
		if (wifiSearch.getText().toString().length() > 0) {
			AVQuery<AVObject> query = new AVQuery<>("tswifi_wifi");
			query.whereContains("wifi_name", wifiSearch.getText().toString());
			query.findInBackground(new FindCallback<AVObject>() {
				@Override
				public void done(List<AVObject> list, AVException e) {
					if (e == null) {
						if (list.size() > 0) {
							ToMapView(list.get(0));
						} else {
							toast("不存在此WIFI信息");
						}

					} else {
						e.printStackTrace();
						toJson(e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Uses the shared markerOption with the wifi icon and the row's name, adds a non-draggable
	 * marker and zooms to level 20 on the spot. This marker gets no object tag, so tapping its
	 * info window does nothing.
	 */
	private void ToMapView(AVObject obj) {
		LatLng latLng = new LatLng(
				obj.getAVGeoPoint("wifi_adressobject").getLatitude(),
				obj.getAVGeoPoint("wifi_adressobject").getLongitude());
		markerOption.position(latLng);
		markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_wifi));
		markerOption.title(obj.getString("wifi_name"));
		markerOption.draggable(false);
		Marker marker = aMap.addMarker(markerOption);
		marker.showInfoWindow();
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(20));
	}

	/**
	 * Includes user_id so that addMarkersToMap can read the linked user's user_name without
	 * another request. On success, the callback stores the list and draws it at once.
	 */
	private void check() {
		AVQuery<AVObject> query = new AVQuery<>("tswifi_wifi");
		query.include("user_id");
		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					listWifis = list;
					addMarkersToMap();
				} else {
					e.printStackTrace();
					toJson(e.getMessage());
				}
			}
		});
	}

	/**
	 * Registers this activity as the map's drag, load, marker-click and info-window-click listener
	 * and as its info-window adapter. It centres on lat_lng at zoom 16, hides the zoom buttons,
	 * shows the scale bar, and finally starts the WiFi query.
	 */
	private void setUpMap() {
		aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
		aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
		aMap.moveCamera(CameraUpdateFactory.newLatLng(lat_lng));
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		aMap.setMyLocationRotateAngle(180);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setScaleControlsEnabled(true);
		position.setOnClickListener(this);
		back.setOnClickListener(this);
		check();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// a client that has had no fix yet, or only errors, is still locating
		mLocationClient.onDestroy();
	}

	/**
	 * Builds a fresh MarkerOptions for each row rather than using the shared one, placing a wifi
	 * icon at the row's wifi_adressobject point. The title is the linked user's user_name when
	 * user_id is set, otherwise wifi_name. A null list draws nothing.
	 */
	private void addMarkersToMap() {
		if (listWifis != null) {
			for (AVObject obj : listWifis) {
				MarkerOptions markeOption = new MarkerOptions();
				LatLng latLng = new LatLng(
						obj.getAVGeoPoint("wifi_adressobject").getLatitude(),
						obj.getAVGeoPoint("wifi_adressobject").getLongitude());
				markeOption.position(latLng);
				markeOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_wifi));
				if (obj.getAVUser("user_id") != null) {
					markeOption.title(obj.getAVUser("user_id").getString("user_name"));
				} else {
					markeOption.title(obj.getString("wifi_name"));
				}
				markeOption.draggable(false);
				Marker marker = aMap.addMarker(markeOption);
				// The objectId tag is what onInfoWindowClick later passes on as the wifiId extra.
				marker.setObject(obj.getObjectId());
			}
		}
	}

	public void drawMarkers() {

	}

	// 定义 Marker 点击事件监听
	// marker 对象被点击时回调的接口
	// 返回 true 则表示接口已响应事件，否则返回false
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the event unconsumed, so the map still applies its default
		// marker-click handling.
		marker.showInfoWindow();
		return false;
	}

	/**
	 * 让marker跳动一下
	 */
	public void jumpPoint(final Marker marker) {
		// Animates a marker dropping onto its own position with a bounce over 1500 ms. It starts
		// 100 screen pixels above the marker, converted back to a LatLng through the projection.
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		Projection proj = aMap.getProjection();
		Point startPoint = proj.toScreenLocation(marker.getPosition());
		// A negative y offset moves up on screen, so the start point lies above the marker.
		startPoint.offset(0, -100);
		final LatLng startLatLng = proj.fromScreenLocation(startPoint);
		final LatLng endLatLng = marker.getPosition();
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// For example, at 750 ms elapsed the input is 0.5. The position then blends the
				// two points by t, giving t*end + (1-t)*start on each axis.
				float t = interpolator.getInterpolation((float) elapsed / duration);
				double lng = t * endLatLng.longitude + (1 - t) * startLatLng.longitude;
				double lat = t * endLatLng.latitude + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				aMap.invalidate();// 刷新地图
				// Reposts about every 16 ms for as long as the interpolated value stays below 1.
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * 监听点击infowindow窗口事件回调
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only a non-null tag other than "11" opens the detail screen. Tags set by addMarkersToMap
		// qualify; the own-position marker and ToMapView's untagged marker do not.
		if (marker.getObject() != null && !marker.getObject().equals("11")) {
			Intent intent = new Intent();
			intent.setClass(this, WifiMapInfoActivity.class);
			intent.putExtra("wifiId", (String) marker.getObject());
			startActivity(intent);
		}
	}

	/**
	 * 监听拖动marker时事件回调
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
		String curDes = marker.getTitle() + "拖动时当前位置:(lat,lng)\n(" + marker.getPosition().latitude + ","
				+ marker.getPosition().longitude + ")";
		if (markerText != null) {
			markerText.setText(curDes);
		}
	}

	/**
	 * 监听拖动marker结束事件回调
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		if (markerText != null) {
			markerText.setText(marker.getTitle() + "停止拖动");
		}
	}

	/**
	 * 监听拖动marker开始事件回调
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
		if (markerText != null) {
			markerText.setText(marker.getTitle() + "开始拖动");
		}
	}

	/**
	 * 监听amap地图加载成功事件回调
	 */
	@Override
	public void onMapLoaded() {
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	// 如果想全部自定义，就把infoWindow视图和内容视图重叠，这个方法只需要返回一个map视图即可
	@Override
	public View getInfoWindow(Marker marker) {
		// Inflates a new map_top_text view for each info window shown and fills its map_text label
		// through render.
		View infoWindow = getLayoutInflater().inflate(R.layout.map_top_text, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	// 这个方法就是获取图文布局视图中的内容和视图的，获取的好处就是方便将获取的内容绑定视图上
	public void render(Marker marker, View view) {
		// A null title leaves the label empty; otherwise the whole title is coloured black at 11
		// sp.
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.map_text));
		if (title != null) {
			SpannableString titleText = new SpannableString(title);
			titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleText.length(), 0);
			titleUi.setTextSize(11);
			titleUi.setText(titleText);
		} else {
			titleUi.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		// map_back_now sets positionTapped and restarts the location client, which the listener
		// stopped after its previous fix. The next successful fix adds a non-draggable
		// own-position marker.
		switch (v.getId()) {
		// 点击屏幕上的返回按钮，默认Activity返回栈上的Acitivity上业务逻辑
		case R.id.map_left:
			finish();
			break;
		case R.id.map_back_now:
			positionTapped = true;
			mLocationClient.startLocation();
			break;
		}
	}
}
