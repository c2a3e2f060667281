package jp.co.weltalin.android.maps;

import static jp.co.weltalin.android.maps.MapFixture.*;
import static org.junit.Assert.*;

import android.graphics.Point;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * 中心、投影、スケール、ベンダー、scrollBy (MapView が作り大きさを与えた MapCtl で)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapCtlTest {
    @After
    public void tearDown() {
        stopAll();
    }

    @Test
    public void centre() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        assertNear(TOKYO, ctl.getCenter(), 1);
        // short move (through move) and long move (through resetCenter)
        GeoPoint near = ctl.fromPixels(340, 450);
        GeoPoint far = ctl.fromPixels(240 + 5000, 400);
        for(GeoPoint p : new GeoPoint[] {near, far}) {
            ctl.moveCenter(new Coordinate(p.m_latitudeE6 / 1E6, p.m_longitudeE6 / 1E6));
            assertNear(p, ctl.getCenter(), 12);
            assertEquals(ctl.getCenter().m_latitudeE6, ctl.getMapCenter().lat * 1E6, 1);
        }
    }

    @Test
    public void projection() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        assertNear(ctl.getCenter(), ctl.fromPixels(240, 400), 1);
        assertEquals(new Point(240, 400), ctl.toPixels(ctl.getCenter(), null));
        GeoPoint east = ctl.fromPixels(340, 400);
        assertEquals(new Point(340, 400), ctl.toPixels(east, null));
        Point out = new Point();
        assertSame(out, ctl.toPixels(east, out));   // a reusable point is filled
        assertEquals(new Point(340, 400), out);
        assertNear(east, ctl.tochpoint(340, 400), 0);
        Point world = ctl.toWorldPixels(east, null);
        Point topLeft = ctl.getTopLeftWorldPixels();
        assertEquals(340, world.x - topLeft.x, 1);
        assertEquals(400, world.y - topLeft.y, 1);
        // corners, away from the centre, come back to their pixels
        assertEquals(new Point(0, 0), ctl.toPixels(ctl.fromPixels(0, 0), null));
        assertEquals(new Point(479, 799), ctl.toPixels(ctl.fromPixels(479, 799), null));
        // one pixel spans scale / 10000 m at the equator, shrunk by cos(latitude)
        double metresPerPixel = ctl.getNowScale() / 1E4 * Math.cos(Math.toRadians(35.681236));
        assertEquals(100 / metresPerPixel, ctl.metersToEquatorPixels(100), 1);
    }

    @Test
    public void tileIdUnderPixel() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        Point w = ctl.toWorldPixels(ctl.fromPixels(100, 200), null);
        int[] id = ctl.getTileIdPos(100, 200);
        assertEquals(Math.floorDiv(w.x, 256), id[0]);
        assertEquals(-Math.floorDiv(w.y, 256) - 1, id[1]);   // server y grows northward
        assertEquals(17, id[2]);
        assertEquals(Math.floorMod(w.x, 256), id[3], 1);
        assertEquals(Math.floorMod(w.y, 256), id[4], 1);
    }

    @Test
    public void scale() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        ctl.setScale(23842);
        assertEquals(23842, ctl.getNowScale());
        assertEquals(238, ctl.getScale());
        ctl.setApproximateScale(23842);
        assertEquals(47684, ctl.getNowScale());
        // 1,111 m across 480 px needs 23,148: the first layer above it
        ctl.zoomToSpan(10000, 10000);
        assertEquals(23842, ctl.getNowScale());
        ctl.setZoom(5);
        assertEquals(ctl.layers[4].scale, ctl.getNowScale());
        assertTrue(ctl.checkZoomin());
        assertTrue(ctl.checkZoomout());
    }

    @Test
    public void endsOfTheZoomTable() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        ctl.setZoom(1);
        assertEquals(745, ctl.getNowScale());
        assertFalse(ctl.checkZoomin());
        assertFalse(ctl.startZoomin());
        ctl.setZoom(ctl.layers.length);
        assertEquals(781250000, ctl.getNowScale());
        assertFalse(ctl.checkZoomout());
        assertFalse(ctl.startZoomout());
    }

    @Test
    public void appScaleListLimitsZoomOut() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        ctl.packageto("hybrid", true);
        int now = ctl.getNowScale();
        ctl.m_centerScaleList = new int[] {now / 2, now};
        assertFalse(ctl.checkZoomout());
        ctl.m_centerScaleList = new int[] {now / 2, now, now * 2};
        assertTrue(ctl.checkZoomout());
        ctl.packageto("map", true);   // map is not limited
        ctl.m_centerScaleList = new int[] {now / 2, now};
        assertTrue(ctl.checkZoomout());
    }

    @Test
    public void vendorFollowsTheCentre() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        ctl.packageto("photo", true);
        assertEquals("photo", ctl.getMaptype());
        ctl.setCenter(PARIS);      // outside Japan: the inc table has no photo
        assertEquals("map", ctl.getMaptype());
        assertNear(PARIS, ctl.getCenter(), 1);
        ctl.setCenter(TOKYO);
        ctl.packageto("photo", true);
        assertEquals("photo", ctl.getMaptype());
    }

    @Test
    public void scrollByMovesTheView() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        GeoPoint centre = ctl.getCenter();
        ctl.scrollBy(0, 0);
        assertNear(centre, ctl.getCenter(), 1);
        GeoPoint target = ctl.fromPixels(340, 450);
        ctl.scrollBy(100, 50);
        assertNear(target, ctl.getCenter(), 12);
        target = ctl.fromPixels(240 + 1000, 400);
        ctl.scrollBy(1000, 0);
        assertNear(target, ctl.getCenter(), 12);
    }

    @Test
    public void tileIdsWrapPast180() throws Exception {
        TileServer server = new TileServer(null);
        MapView mv = newMapView(new GeoPoint(0, 179999000));
        accept(mv, server.url());
        waitForTiles(mv);
        int max = mv.ctl.getNowLayer().maxTileX;
        assertTrue(server.waitFor("code=").matches("code=[0-9_,-]+&.*"));
        assertTrue(String.valueOf(server.queries).contains("=0_") || String.valueOf(server.queries).contains(",0_"));
        assertTrue(String.valueOf(server.queries).contains(max + "_"));
        server.server.stop(0);
    }
}
