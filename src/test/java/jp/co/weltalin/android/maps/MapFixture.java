package jp.co.weltalin.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import mapservice.MapServiceStub;

import org.robolectric.RuntimeEnvironment;

/**
 * 試験の共通部品: MapView が作るとおりの 480x800 の地図、要求を記録するタイルサーバー、試験自身の認証
 */
class MapFixture {
    static final GeoPoint TOKYO = new GeoPoint(35681236, 139767125);
    static final GeoPoint PARIS = new GeoPoint(48856613, 2352222);

    static Vector views = new Vector();

    static void assertNear(GeoPoint a, GeoPoint b, int tolerance) {
        assertEquals(a.m_latitudeE6, b.m_latitudeE6, tolerance);
        assertEquals(a.m_longitudeE6, b.m_longitudeE6, tolerance);
    }

    static MapView newMapView(GeoPoint center) {
        MapView mv = new MapView(RuntimeEnvironment.getApplication());
        views.addElement(mv);
        mv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        mv.layout(0, 0, 480, 800);
        mv.ctl.setCenter(center);
        return mv;
    }

    /** 試験で作った地図の読み込みスレッドを止める (@After) */
    static void stopAll() {
        for(int i = 0; i < views.size(); i++) {
            ((MapView)views.elementAt(i)).ctl.endMapThread();
        }
        views.clear();
    }

    /** 試験自身の受け入れる回答で認証を通す */
    static void accept(MapView mv, String mapUrl) {
        mv.ctl.endAttestation(new Attestation(new ByteArrayInputStream(("OK " + mapUrl).getBytes())));
    }

    /** ctl.draw の絵で、画面を覆う各タイルが自分の x, y, z の色を持つか */
    static boolean showsTiles(MapView mv) {
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        mv.ctl.draw(new Canvas(b));
        for(int x = 5; x < 480; x += 64) {
            for(int y = 5; y < 800; y += 64) {
                int[] id = mv.ctl.getTileIdPos(x, y);
                if(id[3] < 2 || id[3] > 253 || id[4] < 2 || id[4] > 253) {
                    continue;
                }
                if(b.getPixel(x, y) != MapServiceStub.color(id[0], id[1], id[2])) {
                    return false;
                }
            }
        }
        return true;
    }

    static void waitForTiles(MapView mv) throws InterruptedException {
        for(int i = 0; i < 500 && !showsTiles(mv); i++) {
            Thread.sleep(20);
        }
        assertTrue(showsTiles(mv));
    }

    /** MapServiceStub (または決まった回答) で答え、受けた要求を記録するサーバー */
    static class TileServer implements HttpHandler {
        final Vector queries = new Vector();
        final HttpServer server;
        private byte[] answer;

        TileServer(byte[] answer) throws IOException {
            this.answer = answer;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this);
            server.start();
        }

        public void handle(HttpExchange ex) throws IOException {
            queries.addElement(ex.getRequestURI().getRawQuery());
            if(answer == null) {
                new MapServiceStub().handle(ex);
                return;
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/tile";
        }

        /** part を含む要求を待つ */
        String waitFor(String part) throws InterruptedException {
            for(int i = 0; i < 500; i++) {
                for(int j = queries.size() - 1; j >= 0; j--) {
                    if(((String)queries.elementAt(j)).contains(part)) {
                        return (String)queries.elementAt(j);
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no request with " + part + " in " + queries);
        }
    }
}
