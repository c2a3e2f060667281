/*
 * Tracks the device position and keeps the map centred on it. Each fix is converted to a
 * microdegree GeoPoint and a degree Coordinate, the map is recentred, and a compass overlay is
 * placed at the fix with its accuracy. Location updates are requested only from onProviderEnabled.
 * disableMyLocation removes the updates and stops the compass, and every touch or tap on the map
 * calls it. Many of the remaining overlay and sensor methods return fixed values.
 */
package jp.co.weltalin.android.maps;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;

import jp.co.weltalin.android.maps.navi.CompassOverlay;

/**
 * MapViewに表示する現在位置pinのためのオーバーレイ
 */
public class MyLocationOverlay extends Overlay implements 
           LocationListener,MapView.MapTouchListener{
    /**
     * Last fix in microdegrees, as returned by getMyLocation; set to null when a fix lands exactly
     * on latitude and longitude zero.
     */
    private GeoPoint center = new GeoPoint();
    private LocationManager lm;
    private Context cont;
    private Coordinate pos = new Coordinate();
    private Drawable pin;
    private CompassOverlay m_compassOverlay = null;
    private MapView myview;
    private Object obj;
    private PopupOverlay popupOverlay;

    
    /**
     * @param maps MAPVIEWのインスタンス
     * 
     * 渡されたMAPVIEWに位置情報を表示する
     */
    public MyLocationOverlay(Context context,MapView maps) {
        this.cont = context;
        this.myview = maps;
    }

    /**
     * 位置情報が変わった時に呼び出される
     */
    public void onLocationChanged(Location loca) {
             	
        // 表示したい緯度経度で初期化
        // 測位ＯＦＦ（中心点なし）時は（緯度、経度）はすべて「0」になる
        // 取得した緯度経度をGeoPoint型に変換
        center = new GeoPoint((int)(loca.getLatitude() * 1E6 ), 
                (int)(loca.getLongitude() *1E6 ));
        // Same fix in degrees; the map controller is recentred with this value.
        pos = new Coordinate(loca.getLatitude(),loca.getLongitude());
        
        float accuracy = loca.getAccuracy();	// 測位精度
        
        // A fix at exactly 0,0 is treated as no position, so the map and compass are left
        // untouched; for example latitude 35.681236 becomes 35681236 and takes the else branch.
        if (center.m_latitudeE6 == 0 && center.m_longitudeE6 == 0){
            // 自位置表示 OFF 中心点をnullにする
            center = null;
        }else{
            // 自位置表示 ON
            if( myview != null){
                // Moves the map so the new fix is at its centre.
                myview.ctl.moveCenter(pos);
            }
       
            // Created lazily on the first fix, and again after disableMyLocation has cleared it.
            if( null == m_compassOverlay ){
                m_compassOverlay = new CompassOverlay(cont, myview);
            }
            // Rebuilt from pos with the same scaling as center; the accuracy in metres is
            // truncated, so 12.7 becomes 12.
            m_compassOverlay.setpos(new GeoPoint((int)(pos.getLatitude() * 1E6), 
                    (int)(pos.getLongitude() * 1E6)), (int)accuracy);
                            
            // Removing before adding keeps the overlay in the list only once, however many fixes
            // arrive.
            myview.getOverlays().remove(m_compassOverlay);
            myview.getOverlays().add(m_compassOverlay);
        
            //再描画
            myview.ctl.repaint = true;
        }
        
        // The returned value is not used here.
        getMyLocation();
    }

    /**
     * 取得した緯度経度をreturn
     * 
     * @return 取得した緯度経度
     */
    public GeoPoint getMyLocation() {
        return center;
    }

    @Override
    /**
     * GPSのON
     */
    public void onProviderEnabled(String provider) {
        // GPS updates are asked for at most once per 1000 ms with no minimum distance, while
        // network updates use 0 and 0, so they arrive as often as that provider delivers them;
        // every enable event registers this listener again.
        if("gps".equals(provider)){
            lm = (LocationManager)cont.getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000, 0, this);
        }else if("network".equals(provider)){
            lm = (LocationManager)cont.getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);            
        }
    }

    /**
     * GPSのOFF
     */
    public void onProviderDisabled(String provider) {
    }
    /**
     * 自位置表示開始
     */
    public boolean enableMyLocation()
    {
        return true;
    }
    
    /**
     * 自位置表示終了
     */
    public void disableMyLocation()
    {
        // Clearing lm makes a second call do nothing; removing updates stops onLocationChanged
        // from recentring the map.
        if( lm != null ){
            lm.removeUpdates(this);
            lm = null;
        }

        // The compass is stopped and dropped, so the next fix builds a fresh one.
        if( m_compassOverlay != null ){
            m_compassOverlay.stopCompass();
            m_compassOverlay = null;
        }
    }
    
    /**
     * The runnable runs at once on the calling thread without waiting for a fix; false is returned
     * only for a null runnable.
     */
    public boolean runOnFirstFix(Runnable runnable){
        if(runnable != null){
            runnable.run();
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * GPSの有効・無効チェック
     */
    public boolean isMyLocationEnabled(){
        ContentResolver cr = cont.getContentResolver();
        // Returns the comma-joined list of allowed providers from the system settings.
        String providers = Settings.Secure.getString(cr,Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Location counts as enabled when either "gps" or "network" appears as a substring of that
        // list.
        if(providers.indexOf("gps",0) < 0 && 
                providers.indexOf("network",0) < 0){
            return false;
        }else{
            return true;
        }
    }
    /* (非 Javadoc)
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void disableCompass() {
        
    }

    protected boolean dispatchTap() {
        return false;
    }

    /**
     * Draws nothing itself; the pin is shown through the compass overlay added in
     * onLocationChanged.
     */
    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        return false;
    }

    protected void drawCompass(Canvas canvas, float bearing) {
        
    }

    protected void drawMyLocation(Canvas canvas, MapView mapView,
            Location lastFix, GeoPoint myLocation, long when) {
        
    }

    public boolean enableCompass() {
        return false;
    }

    public Location getLastFix() {
        return null;
    }

    public float getOrientation() {
        return 0;
    }

    public boolean isCompassEnabled() {
        return false;
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
        
    }

    public void onSensorChanged(int sensor, float[] values) {
        
    }

    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
        return false;
    }

    /**
     * Any touch on the map stops following the position, so the user's panning is not undone by
     * the next fix.
     */
    public boolean onTouch(MapView v, MotionEvent event) {
        // 自位置表示OFFにする
        disableMyLocation();        
        
        return false;
    }

    /* (非 Javadoc)
     * @see jp.co.weltalin.android.maps.MapView.MapTouchListener#onTap(jp.co.weltalin.android.maps.GeoPoint, jp.co.weltalin.android.maps.MapView)
     */
    public boolean onTap(GeoPoint p, MapView map) {
        // A tap also stops following, as onTouch does, and returns false.
        disableMyLocation();
        return false;
    }

    /* (非 Javadoc)
     * @see jp.co.weltalin.android.maps.MapView.MapTouchListener#onLongPress(jp.co.weltalin.android.maps.MapView, java.lang.Object, jp.co.weltalin.android.maps.PinOverlay, jp.co.weltalin.android.maps.GeoPoint)
     */
    public boolean onLongPress(MapView v, Object obj,PinOverlay pin, GeoPoint gp) {
        return false;
    }

    @Override
    public boolean onPinchIn(MapView v) {
        return false;
    }

    @Override
    public boolean onPinchOut(MapView v) {
        return false;
    }

}
