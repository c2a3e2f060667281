/*
 * Robolectric tests of MyLocationOverlay: fixes enter through the shadow LocationManager, headings
 * through an orientation sensor on the shadow SensorManager, and the results are read from the map
 * centre, from pixels drawn onto white, and from the CompassOverlay found among the map's
 * overlays. setUp registers the sensor, builds a map at TOKYO, adds the overlay and enables gps.
 * fix first advances the clock past one second and then delivers a location. Tests check that
 * fixes centre the map, that a touch stops the following, and that the enabled state tracks the
 * providers.
 */
package jp.co.weltalin.android.maps;

import static jp.co.weltalin.android.maps.MapFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import jp.co.weltalin.android.maps.navi.CompassOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * 現在位置とコンパス
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyLocationOverlayTest {
    /**
     * Field initialisers run again for each test, so every test gets new managers and a new sensor
     * instance.
     */
    private Context app = RuntimeEnvironment.getApplication();
    private LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
    private SensorManager sm = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
    private Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private MapView mv;
    private MyLocationOverlay overlay;

    @Before
    public void setUp() {
        // Registered before the map and overlay exist, so the sensor is already present whenever
        // they use the SensorManager.
        shadowOf(sm).addSensor(orientation);
        mv = newMapView(TOKYO);
        overlay = new MyLocationOverlay(app, mv);
        mv.getOverlays().add(overlay);
        // The LocationListener callback is invoked directly, as though gps had just been switched
        // on.
        overlay.onProviderEnabled("gps");
    }

    @After
    public void tearDown() {
        stopAll();
    }

    /** 1秒ごとの GPS の更新 */
    private void fix(double lat, double lon) {
        // Moving the clock 1100 ms first keeps consecutive fixes more than one second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // A 50 m accuracy; fixCentresTheMapAndDrawsTheCompass measures the drawn accuracy circle
        // from this value.
        loc.setAccuracy(50);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(loc);
        // Runs whatever the location delivery posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CompassOverlay compass() {
        CompassOverlay found = null;
        for(Object o : mv.getOverlays()) {
            if(o instanceof CompassOverlay) {
                // Fails if a second CompassOverlay turns up; returns null when the list contains
                // none.
                assertNull("one compass", found);
                found = (CompassOverlay)o;
            }
        }
        return found;
    }

    /** オーバーレイを白地に描く */
    private Bitmap drawOverlays() {
        // The white background leaves every pixel no overlay touched exactly WHITE, so pixel
        // checks can tell painted from unpainted.
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        for(Object o : mv.getOverlays()) {
            ((Overlay)o).draw(c, mv, false, 0);
        }
        return b;
    }

    @Test
    public void fixCentresTheMapAndDrawsTheCompass() {
        fix(35.69, 139.70);
        // 35.69 degrees becomes 35690000 in E6 units, compared within 12; getMyLocation at 366
        // must match exactly.
        assertEquals(35690000, mv.ctl.getCenter().m_latitudeE6, 12);
        assertEquals(139700000, mv.ctl.getCenter().m_longitudeE6, 12);
        assertEquals(35690000, overlay.getMyLocation().m_latitudeE6);
        Bitmap b = drawOverlays();
        assertEquals(Color.RED, b.getPixel(240, 400));       // the marker
        // r is the 50 m accuracy converted to pixels; requiring more than 40 keeps the probes 3 px
        // inside and outside well away from the marker.
        int r = (int)mv.ctl.metersToEquatorPixels(50);
        assertTrue(r > 40);
        assertEquals(Color.WHITE, b.getPixel(240 + r + 3, 400));
        assertNotEquals(Color.WHITE, b.getPixel(240 + r - 3, 400));
        // The pixel just inside the circle is not white and has full blue, while the one just
        // outside is untouched.
        assertEquals(255, Color.blue(b.getPixel(240 + r - 3, 400)));

        // The compass is checked only after this second fix, and the centre follows the new
        // latitude.
        fix(35.70, 139.71);
        assertNotNull(compass());
        assertEquals(35700000, mv.ctl.getCenter().m_latitudeE6, 12);
    }

    @Test
    public void headingTurnsTheMarker() {
        fix(35.69, 139.70);
        // At heading 0 the marker reaches 12 px above the centre.
        assertEquals(Color.RED, drawOverlays().getPixel(240, 388));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {90, 0, 0}).setTimestamp(1).build());
        // An orientation event by itself sets repaint.
        assertTrue(mv.ctl.repaint);
        Bitmap b = drawOverlays();
        // With heading 90 the red moves 12 px to the right and leaves the point above: the marker
        // turned a quarter turn clockwise.
        assertEquals(Color.RED, b.getPixel(252, 400));
        assertNotEquals(Color.RED, b.getPixel(240, 388));
    }

    @Test
    public void touchStopsTracking() {
        fix(35.69, 139.70);
        CompassOverlay compass = compass();
        // After one fix the compass is registered as a sensor listener.
        assertTrue(shadowOf(sm).hasListener(compass));
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A single ACTION_DOWN at (10, 10), with no move or up, is enough to end tracking.
        mv.dispatchTouchEvent(ev);
        GeoPoint centre = mv.ctl.getCenter();
        fix(35.60, 139.60);
        // The next fix leaves the centre where it was, and the compass is no longer listening for
        // sensor events.
        assertEquals(centre.m_latitudeE6, mv.ctl.getCenter().m_latitudeE6);
        assertFalse(shadowOf(sm).hasListener(compass));
    }

    @Test
    public void enabledFollowsTheAllowedProviders() {
        assertTrue(overlay.isMyLocationEnabled());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With gps off and no other provider enabled, the overlay reports itself disabled; turning
        // network on enables it again, so either provider is enough.
        assertFalse(overlay.isMyLocationEnabled());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(overlay.isMyLocationEnabled());
    }
}
