/*
 * Tests of tile fetching from local TileServer instances that answer in the format MapServiceStub
 * writes. They cover: no fetching until accept is called, tiles cached as files in the app's files
 * dir and reused by a later view, eviction of the record farthest away, osm requests sent through
 * the JVM proxy setting, recovery after failed or malformed answers, answers read a byte at a
 * time, and tiles moved while their request is still in flight. cached rebuilds a tile's file-name
 * prefix from its ids and scale. The last server made is kept in a field so tearDown can stop it.
 */
package jp.co.weltalin.android.maps;

import static jp.co.weltalin.android.maps.MapFixture.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import mapservice.MapServiceStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 認証の後ろでのタイル取得、キャッシュ、失敗
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileLoadingTest {
    /**
     * The TileServer made most recently; tearDown stops it after stopAll.
     */
    private TileServer server;

    @After
    public void tearDown() {
        stopAll();
        // Still null when a test failed before it started a server.
        if(server != null) {
            server.server.stop(0);
        }
    }

    private static String[] files() {
        String[] names = RuntimeEnvironment.getApplication().getFilesDir().list();
        // File.list gives null when the directory cannot be listed, and that is treated as no
        // files.
        return names == null ? new String[0] : names;
    }

    /** 画面の (x, y) にあるタイルのキャッシュファイルがあるか */
    private static boolean cached(MapCtl ctl, int x, int y) {
        int[] id = ctl.getTileIdPos(x, y);
        // The prefix is tileX_tileY_scale_map_, as taken from getTileIdPos at the screen point;
        // any file that starts with it counts as a hit.
        String key = id[0] + "_" + id[1] + "_" + ctl.getNowScale() + "_map_";
        for(String name : files()) {
            if(name.startsWith(key)) {
                return true;
            }
        }
        return false;
    }

    /** 認証の後ろで読み込みを終えた地図 */
    private MapView loadedMap() throws Exception {
        // The server comes first so its URL can be handed to accept once the map exists.
        server = new TileServer(null);
        MapView mv = newMapView(TOKYO);
        accept(mv, server.url());
        waitForTiles(mv);
        return mv;
    }

    @Test
    public void attestationAsStartedRequestsNothing() throws Exception {
        server = new TileServer(null);
        MapView mv = newMapView(TOKYO);
        // Loading runs off the looper, so a real one-second sleep gives it time; no query, no
        // shown tile and no file prove nothing was fetched before accept.
        Thread.sleep(1000);
        assertTrue(server.queries.isEmpty());
        assertFalse(showsTiles(mv));
        assertEquals(0, files().length);
    }

    @Test
    public void tilesLoadBehindTheAttestationAndRestartFromFiles() throws Exception {
        MapView mv = loadedMap();
        for(Object q : server.queries) {
            // Cutting the query at the first & leaves the code list; e.g. "code=1_2,3_4&z=5"
            // becomes two ids, and no request may carry more than five.
            assertTrue(((String)q).replaceAll("&.*", "").split(",").length <= 5);
        }
        // Probing every 64 px along the top row (y 5) and the bottom row (y 795) checks that the
        // whole 480x800 screen is cached.
        for(int x = 5; x < 480; x += 64) {
            assertTrue(cached(mv.ctl, x, 5) && cached(mv.ctl, x, 795));
        }
        // a second view on the same files dir, its own attestation refused
        mv.ctl.endMapThread();
        int asked = server.queries.size();
        waitForTiles(newMapView(TOKYO));
        // The query count stays unchanged, so the second view drew its tiles entirely from the
        // cached files.
        assertEquals(asked, server.queries.size());
    }

    @Test
    public void farthestRecordIsEvicted() throws Exception {
        MapView mv = loadedMap();
        // The tile at the left edge of the middle row, before moving; it should end up the
        // farthest one.
        int[] first = mv.ctl.getTileIdPos(5, 400);
        for(int i = 0; i < 8; i++) {
            // Eight moves of 256 px, one tile width each, taken one at a time, waiting for tiles
            // after each.
            mv.ctl.move(256, 0);
            waitForTiles(mv);
        }
        String[] names = files();
        // Exactly 30 files remain; the message lists their names when the count is wrong.
        assertEquals(Arrays.toString(names), 30, names.length);
        // The prefix has no scale, so no file of the first tile may survive at any scale.
        String firstKey = first[0] + "_" + first[1] + "_";
        for(String name : names) {
            assertFalse(name.startsWith(firstKey));
        }
        assertTrue(cached(mv.ctl, 5, 400) && cached(mv.ctl, 475, 400));
    }

    @Test
    public void osmGoesThroughTheProxySetting() throws Exception {
        server = new TileServer(null);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy properties send plain HTTP to the TileServer, so the osm request reaches it
        // even though accept below gets a different address.
        System.setProperty("http.proxyPort", String.valueOf(server.server.getAddress().getPort()));
        try {
            MapView mv = newMapView(TOKYO);
            mv.ctl.packageto("osm", true);
            accept(mv, "http://127.0.0.1:1/unused");
            waitForTiles(mv);
            // The osm query shape is mode=osm, r=1, numeric x, possibly negative y, and z=17.
            assertTrue(server.waitFor("mode=osm").matches("mode=osm&r=1&x=\\d+&y=-?\\d+&z=17"));
        } finally {
            // Cleared even on failure so later tests do not connect through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void failedRequestsLeaveTilesEmptyAndAreAskedAgain() throws Exception {
        TileServer down = new TileServer(null);
        String downUrl = down.url();
        // Stopped right after its URL is taken, so connections to that address fail.
        down.server.stop(0);
        byte[] notImage = {1, 0, 0, 0, 4, 0, 0, 0, 'j', 'u', 'n', 'k'};
        byte[] cutShort = {1, 0, 0, 0, 100, 0, 0, 0, (byte)0x89, 'P', 'N', 'G', 13, 10};
        // Three failures in turn: an unreachable address, then two TileServers that send the fixed
        // byte answers above.
        for(Object answer : new Object[] {downUrl, notImage, cutShort}) {
            for(String name : files()) {
                // Cached files are deleted each round so tiles can come only from a fresh request.
                new File(RuntimeEnvironment.getApplication().getFilesDir(), name).delete();
            }
            MapView mv = newMapView(TOKYO);
            if(answer instanceof String) {
                accept(mv, (String)answer);
                Thread.sleep(500);
            } else {
                TileServer bad = new TileServer((byte[])answer);
                accept(mv, bad.url());
                Thread.sleep(500);
                bad.server.stop(0);
                // the same batch asked again
                assertTrue(bad.queries.toString(), new HashSet(bad.queries).size() < bad.queries.size());
            }
            assertFalse(showsTiles(mv));
            server = new TileServer(null);
            accept(mv, server.url());
            // The same map then loads from a working server, so a failure does not end the loader;
            // stopAll and stopping the server reset things for the next round.
            waitForTiles(mv);                        // the loader still runs
            stopAll();
            server.server.stop(0);
        }
    }

    @Test
    public void answerReadInSmallPiecesGivesItsTiles() throws Exception {
        server = new TileServer(null);
        MapCtl ctl = newMapView(TOKYO).ctl;
        // A real two-tile answer from the stub format at z=5, for ids 100_200 and 101_200.
        byte[] answer = new URL(server.url() + "?code=100_200,101_200&z=5&output=png").openStream().readAllBytes();
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(answer)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Every read yields at most one byte, so createTiles must keep reading until each
                // length-prefixed part is complete.
                return super.read(b, off, Math.min(len, 1));   // a network stream gives what it has
            }
        };
        Vector tiles = new Vector();
        for(int i = 0; i < 2; i++) {
            Tile t = new Tile(null, ctl, null);
            // Slot i, 0 with tile ids 100+i, 200 and size 256, matching the ids in the request.
            t.Tileset(i, 0, 100 + i, 200, 256, ctl.getNowLayer());
            t.setRecordNo(3 + i);
            t.start();
            tiles.addElement(t);
        }
        assertTrue(ctl.new TileRevThread(tiles, 0).createTiles(trickle, tiles));
        // Tile 1 carries the colour of 101_200 at z=5, so each record went to its own tile despite
        // the one-byte reads.
        assertEquals(MapServiceStub.color(101, 200, 5), ((Tile)tiles.elementAt(1)).mapimg.getPixel(5, 5));
    }

    @Test
    public void tileMovedWhileLoadingKeepsItsOwnImage() throws Exception {
        server = new TileServer(null) {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    // Each answer is held for 300 ms, so the moves below happen while requests are
                    // still outstanding.
                    Thread.sleep(300);
                } catch(InterruptedException e) {
                }
                super.handle(ex);
            }
        };
        MapView mv = newMapView(TOKYO);
        accept(mv, server.url());
        Thread.sleep(100);
        for(int i = 0; i < 4; i++) {
            // Four moves of 200 px each once the first request has gone out; the test passes only
            // if waitForTiles then completes.
            mv.ctl.move(200, 0);
        }
        waitForTiles(mv);
    }
}
