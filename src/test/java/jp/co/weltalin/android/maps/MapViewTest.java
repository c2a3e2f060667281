/*
 * Robolectric tests, on native graphics, that drive a MapView through its TileView surface, the
 * main looper's clock and synthesised touch events, then check the state that its ctl controller
 * exposes (centre, scale, layer, flags) and what the Recorder overlay logged. Recorder both paints
 * a red square and appends each callback's name, so a test can tell whether overlays were drawn
 * and which gestures reached them. startTimer gives the surface a bitmap-backed holder so frames
 * can be read back as pixels. idle moves the looper's clock on, so that delayed work such as
 * animation steps and long-press checks actually runs.
 */
package jp.co.weltalin.android.maps;

import static jp.co.weltalin.android.maps.MapFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * MapView: タイマー、ジェスチャー、アニメーション
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so state left by one test does not carry
        // into the next.
        stopAll();
    }

    /** lockCanvas が絵に描けるサーフェス */
    static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Sized 480x800, which makes pixel (240, 400), the one the tests read for the map centre,
         * its middle.
         */
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            // Each call wraps the same bitmap in a new Canvas, so every frame draws onto one image
            // that the test can inspect after the view has unlocked it.
            return new Canvas(bitmap);
        }
    }

    /** 呼ばれたことを記録するオーバーレイ */
    static class Recorder extends Overlay implements MapView.MapTouchListener {
        /**
         * Raw Vector of callback names in arrival order; tests use contains for gestures and size
         * to count every call.
         */
        Vector calls = new Vector();
        /**
         * Holds the GeoPoint from the most recent onTap or onLongPress, so tests can compare it
         * with fromPixels at the touched spot.
         */
        GeoPoint point;

        /**
         * The 10x10 red square at the top-left corner makes pixel (5, 5) red only if overlays are
         * drawn after the map.
         */
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            Paint red = new Paint();
            red.setColor(Color.RED);
            canvas.drawRect(0, 0, 10, 10, red);
            calls.addElement("draw");
            return false;
        }

        public boolean onTouch(MapView v, MotionEvent event) {
            calls.addElement("touch");
            // Every callback here returns false so that the Recorder never claims an event;
            // dragPansTheMap checks that the map still pans while it listens.
            return false;
        }

        public boolean onTap(GeoPoint p, MapView map) {
            point = p;
            calls.addElement("tap");
            return false;
        }

        public boolean onLongPress(MapView v, Object obj, PinOverlay pin, GeoPoint gp) {
            point = gp;
            calls.addElement("longPress");
            return false;
        }

        public boolean onPinchIn(MapView v) {
            calls.addElement("pinchIn");
            return false;
        }

        public boolean onPinchOut(MapView v) {
            calls.addElement("pinchOut");
            return false;
        }
    }

    /**
     * The holder is passed to surfaceCreated so that the view's drawing loop has a real canvas,
     * and it is returned so the caller can read the drawn pixels.
     */
    private static BitmapHolder startTimer(MapView mv) {
        BitmapHolder holder = new BitmapHolder();
        ((TileView)mv.getChildAt(0)).surfaceCreated(holder);
        return holder;
    }

    private static void idle(int ms) {
        // Moves the main looper's clock forward by ms and runs every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(MapView mv, long down, long time, int action, int x, int y) {
        // down is the gesture's start time and time is this event's time; gesture detection looks
        // at the gap between them, and metaState is 0.
        MotionEvent ev = MotionEvent.obtain(down, time, action, x, y, 0);
        mv.dispatchTouchEvent(ev);
        // Events from obtain come from a shared pool, so each one is returned once it has been
        // dispatched.
        ev.recycle();
    }

    /** 2本指の事象 (縦に並べる) */
    private static void touch2(MapView mv, long down, long time, int action, int y0, int y1) {
        // Two fingers with ids 0 and 1, both at x = 240, at heights y0 and y1, so the span between
        // them is y1 - y0.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for(int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 240;
            coords[i].y = i == 0 ? y0 : y1;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // pointerCount 2, metaState and buttonState 0, x/y precision 1, and deviceId, edgeFlags,
        // source and flags all 0.
        MotionEvent ev = MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        mv.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void timerDrawsMapThenOverlaysUntilSurfaceDestroyed() {
        MapView mv = newMapView(TOKYO);
        Recorder overlay = new Recorder();
        mv.getOverlays().add(overlay);
        TileView tv = (TileView)mv.getChildAt(0);
        // With the view's own holder this only creates the event handler; drawing begins once
        // mHolder is replaced by the bitmap holder below.
        tv.surfaceCreated(tv.getHolder());      // its canvas is null here
        assertNotNull(mv.mapEventHandler);
        BitmapHolder holder = new BitmapHolder();
        tv.mHolder = holder;
        // 100 ms is enough for at least one timer tick to draw the map and then the overlays.
        idle(100);
        assertTrue(overlay.calls.contains("draw"));
        // The centre shows the map's own colour while (5, 5) shows the Recorder's red, so the
        // overlay was painted on top of the map.
        assertEquals(Color.rgb(192, 191, 187), holder.bitmap.getPixel(240, 400));
        assertEquals(Color.RED, holder.bitmap.getPixel(5, 5));
        // repaint is cleared once a frame has been drawn.
        assertFalse(mv.ctl.repaint);

        tv.surfaceDestroyed(holder);
        int drawn = overlay.calls.size();
        // repaint is forced on after surfaceDestroyed, yet 500 ms of idling adds no draw call,
        // which proves the timer stopped with the surface.
        mv.ctl.repaint = true;
        idle(500);
        assertEquals(drawn, overlay.calls.size());
    }

    @Test
    public void dragPansTheMap() {
        MapView mv = newMapView(TOKYO);
        Recorder overlay = new Recorder();
        mv.getOverlays().add(overlay);
        // Taken before the drag: (140, 350) lies 100 px left and 50 px above the centre (240,
        // 400), and the finger travels +100, +50, so that point should end up in the middle.
        GeoPoint target = mv.ctl.fromPixels(140, 350);
        long t = SystemClock.uptimeMillis();
        touch(mv, t, t, MotionEvent.ACTION_DOWN, 240, 400);
        touch(mv, t, t + 10, MotionEvent.ACTION_MOVE, 290, 400);
        touch(mv, t, t + 20, MotionEvent.ACTION_MOVE, 340, 450);
        touch(mv, t, t + 30, MotionEvent.ACTION_UP, 340, 450);
        assertNear(target, mv.ctl.getCenter(), 12);
        // Exactly four entries means one touch per event, with no tap or long press mixed into the
        // drag.
        assertEquals(4, overlay.calls.size());   // every event reached onTouch
    }

    @Test
    public void zoomInAndOutAboutTheCentre() {
        MapView mv = newMapView(TOKYO);
        // A surface is supplied so the zoom animation has frames to run on; the idles that follow
        // let it finish.
        startTimer(mv);
        int scale = mv.ctl.getNowScale();
        GeoPoint centre = mv.ctl.getCenter();
        mv.ctl.zoomIn();
        idle(1000);
        // zoomIn halves the scale; the ±1 allows for integer halving, e.g. a scale of 5 may become
        // 2.
        assertEquals(scale / 2, mv.ctl.getNowScale(), 1);
        assertNear(centre, mv.ctl.getCenter(), 12);
        mv.ctl.zoomOut();
        idle(1000);
        assertEquals(scale, mv.ctl.getNowScale());
        assertNear(centre, mv.ctl.getCenter(), 12);
        // factor returns to exactly 1, so no leftover scaling remains after the zoom in and back
        // out.
        assertEquals(1, mv.ctl.factor, 0);
    }

    @Test
    public void doubleTapZoomsInAboutThePoint() {
        MapView mv = newMapView(TOKYO);
        startTimer(mv);
        int scale = mv.ctl.getNowScale();
        // Taken before zooming: two taps 100 ms apart at (340, 500) should zoom in and leave this
        // point at the centre.
        GeoPoint tapped = mv.ctl.fromPixels(340, 500);
        long t = SystemClock.uptimeMillis();
        touch(mv, t, t, MotionEvent.ACTION_DOWN, 340, 500);
        touch(mv, t, t + 30, MotionEvent.ACTION_UP, 340, 500);
        touch(mv, t + 100, t + 100, MotionEvent.ACTION_DOWN, 340, 500);
        touch(mv, t + 100, t + 130, MotionEvent.ACTION_UP, 340, 500);
        idle(1000);
        assertEquals(scale / 2, mv.ctl.getNowScale(), 1);
        assertNear(tapped, mv.ctl.getCenter(), 12);
    }

    @Test
    public void animateToEndsOnItsTarget() {
        MapView mv = newMapView(TOKYO);
        startTimer(mv);
        // (840, 700) lies off the 480-wide screen, so the animation must pan beyond one screen.
        GeoPoint target = mv.ctl.fromPixels(840, 700);
        mv.ctl.animateTo(target);
        idle(2000);
        // animetoflg is cleared once the animation has reached its target.
        assertFalse(mv.ctl.animetoflg);
        assertNear(target, mv.ctl.getCenter(), 12);
        target = mv.ctl.fromPixels(-300, 100);
        mv.ctl.animateTo(target);
        // stopAnimation(true) is called with no idling in between, and the map centre still lands
        // on the target at once.
        mv.ctl.stopAnimation(true);
        assertNear(target, mv.ctl.getCenter(), 12);
    }

    @Test
    public void pinchOutSettlesOnADeeperLayer() {
        MapView mv = newMapView(TOKYO);
        Recorder overlay = new Recorder();
        mv.getOverlays().add(overlay);
        int layer = mv.ctl.layer;
        long t = SystemClock.uptimeMillis();
        touch(mv, t, t, MotionEvent.ACTION_DOWN, 240, 300);
        // Second finger down: pointer index 1 is shifted into the action bits; the fingers start
        // 200 px apart (300 and 500).
        touch2(mv, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500);
        for(int i = 1; i <= 3; i++) {
            // Each move spreads both fingers by 50 px, so by i = 3 they are at 150 and 650, 500 px
            // apart, 2.5 times the starting span.
            touch2(mv, t, t + 10 + 10 * i, MotionEvent.ACTION_MOVE, 300 - 50 * i, 500 + 50 * i);
        }
        touch2(mv, t, t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 650);
        touch(mv, t, t + 70, MotionEvent.ACTION_UP, 240, 150);
        // The pinch ends on the next deeper layer, one less than before, without having to idle.
        assertEquals(layer - 1, mv.ctl.layer);
        assertTrue(overlay.calls.contains("pinchOut"));
        // animeflg of 0 shows the pinch settled without leaving an animation running, even with no
        // timer started.
        assertEquals(0, mv.ctl.animeflg);
    }

    @Test
    public void tapAndLongPressReachListeners() {
        MapView mv = newMapView(TOKYO);
        Recorder overlay = new Recorder();
        mv.getOverlays().add(overlay);
        long t = SystemClock.uptimeMillis();
        touch(mv, t, t, MotionEvent.ACTION_DOWN, 100, 200);
        touch(mv, t, t + 30, MotionEvent.ACTION_UP, 100, 200);
        // The 500 ms idle lets any delayed tap handling run before the tap is checked.
        idle(500);
        assertTrue(overlay.calls.contains("tap"));
        assertNear(mv.ctl.fromPixels(100, 200), overlay.point, 12);

        // A new time base, so the second gesture starts after the first one has ended.
        t = SystemClock.uptimeMillis();
        touch(mv, t, t, MotionEvent.ACTION_DOWN, 300, 600);
        // The finger is held for 1000 ms of looper time before UP, long enough to count as a long
        // press.
        idle(1000);
        touch(mv, t, t + 1000, MotionEvent.ACTION_UP, 300, 600);
        assertTrue(overlay.calls.contains("longPress"));
        assertNear(mv.ctl.fromPixels(300, 600), overlay.point, 12);
    }

    @Test
    public void leavingTheWindowStopsTheLoader() throws Exception {
        TileServer server = new TileServer(null);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        MapView mv = new MapView(activity.get());
        activity.get().setContentView(mv);
        // Layout runs during the idle; the width check confirms the view really sits in a laid-out
        // window.
        idle(100);
        assertTrue(mv.getWidth() > 0);
        activity.pause().stop().destroy();
        // accept is called only after the activity has been destroyed; the 500 ms real sleep is
        // needed because loading runs off the looper, and an empty query list shows nothing was
        // fetched.
        accept(mv, server.url());
        Thread.sleep(500);
        assertTrue(server.queries.isEmpty());
        server.server.stop(0);
    }
}
