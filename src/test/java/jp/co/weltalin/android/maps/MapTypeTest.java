package jp.co.weltalin.android.maps;

import static jp.co.weltalin.android.maps.MapFixture.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * 地図種別の切り替え (タイルサーバーが受けた要求で確かめる)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTypeTest {
    private TileServer server;

    @Before
    public void setUp() throws Exception {
        server = new TileServer(null);
    }

    @After
    public void tearDown() {
        stopAll();
        server.server.stop(0);
    }

    /** 切り替えの後の要求 */
    private String request(String part) throws InterruptedException {
        String q = server.waitFor(part);
        server.queries.clear();
        return q;
    }

    @Test
    public void setSatellite() throws Exception {
        MapView mv = newMapView(TOKYO);
        mv.ctl.setSatellite(true);
        accept(mv, server.url());
        assertTrue(request("mode=photo").contains("&z=17&output=jpg&"));
        mv.ctl.setZoom(12);          // zoom 10: photo asks z=25
        assertTrue(request("mode=photo").contains("&z=25&output=jpg&"));
        mv.ctl.setSatellite(false);
        assertEquals("map", mv.ctl.getMaptype());
        assertTrue(request("mode=hd-mobile").contains("&z=10&output=png&"));
    }

    @Test
    public void packageto() throws Exception {
        MapView mv = newMapView(TOKYO);
        accept(mv, server.url());
        String[][] cases = {
            {"hybrid", "&z=17&output=jpg&mode=hybrid&"},
            {"b1", "&z=17&output=png&mode=map-b1&"},
            {"metrob1", "&z=14&output=png&mode=metro-b1&"},   // metro: its own zoom
            {"metrob2", "&z=14&output=png&mode=metro-b2&"},
            {"metrob3", "&z=14&output=png&mode=metro-b3&"},
        };
        for(String[] c : cases) {
            mv.ctl.packageto(c[0], true);
            assertEquals(c[0], mv.ctl.getMaptype());
            assertTrue(c[1].contains("mode=" + mv.ctl.getType(mv.ctl.getNowLayer()) + "&"));
            String q = request(c[1]);
            assertTrue(q, q.replaceAll("&.*", "").split(",").length <= 5);
        }
        mv.ctl.packageto("map", 0);   // keeps the metro scale
        assertTrue(request("mode=hd-mobile").contains("&z=14&output=png&"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.server.getAddress().getPort()));
        try {
            mv.ctl.packageto("osm", true);
            assertTrue(request("mode=osm").matches("mode=osm&r=1&x=\\d+&y=\\d+&z=14"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void styleMap() throws Exception {
        MapView mv = newMapView(TOKYO);
        mv.ctl.pacakagestyle("map", "base:midnight", 0);
        accept(mv, server.url());
        String q = request("mode=map&style=base%3Amidnight&");
        assertTrue(q.contains("&z=17&output=png&"));
        assertTrue(q, q.replaceAll("&.*", "").split(",").length <= 3);
        // the same tiles laid again come from the cache; another style is asked for
        waitForTiles(mv);
        server.queries.clear();
        mv.ctl.resetCenter();
        waitForTiles(mv);
        Thread.sleep(500);
        assertTrue(server.queries.toString(), server.queries.isEmpty());
        mv.ctl.pacakagestyle("map", "rail:on", 0);
        request("mode=map&style=rail%3Aon&");
    }

    @Test
    public void photoOutsideJapanFallsBackToMap() throws Exception {
        MapView mv = newMapView(PARIS);
        mv.ctl.packageto("photo", true);
        assertEquals("map", mv.ctl.getMaptype());
        accept(mv, server.url());
        assertTrue(request("code=").contains("&output=png&mode=hd-mobile&"));
    }

    @Test
    public void metroKeepsTheCentreInsideItsArea() {
        MapCtl ctl = newMapView(TOKYO).ctl;
        ctl.packageto("metrob1", true);
        GeoPoint before = ctl.getCenter();
        ctl.move(100000, 0);
        assertEquals(before.m_longitudeE6, ctl.getCenter().m_longitudeE6);
        ctl.move(100, 0);
        assertTrue(ctl.getCenter().m_longitudeE6 > before.m_longitudeE6);
        ctl.packageto("map", true);
        before = ctl.getCenter();
        ctl.move(100000, 0);
        assertTrue(ctl.getCenter().m_longitudeE6 > before.m_longitudeE6);
    }
}
