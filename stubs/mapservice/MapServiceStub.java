/*
 * Stand-in for the map service's two servers, which are not rebuilt here: the attestation server
 * and the tile server (the service's renderer). It runs on this machine only.
 * - .../attestation: always refuses ("NG"), so a MapView started as an app starts fetches no tile.
 * - ?code=x_y,x_y,...&z=..&output=png|jpg: the packed answer that MapCtl.createTiles reads; each
 *   tile a 256x256 image of one plain colour computed from its x, y and z.
 * - ?mode=osm&x=..&y=..&z=..: the bare image (reached through the JVM proxy setting).
 * Start: java stubs/mapservice/MapServiceStub.java PORT
 */
package mapservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class MapServiceStub implements HttpHandler {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new MapServiceStub());
        server.start();
        System.out.println("map service stand-in on port " + server.getAddress().getPort());
    }

    /** The plain colour of tile (x, y) at zoom z. */
    public static int color(int x, int y, int z) {
        return new Color((x * 53 + z * 17) & 0xFF, (y * 97 + z * 31) & 0xFF, (x * 29 + y * 61 + z * 7) & 0xFF).getRGB();
    }

    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        byte[] body;
        if (ex.getRequestURI().getPath().endsWith("/attestation")) {
            body = "NG".getBytes("UTF-8");
        } else if ("osm".equals(q.get("mode"))) {
            body = image(Integer.parseInt(q.get("x")), Integer.parseInt(q.get("y")), Integer.parseInt(q.get("z")), "png");
        } else {
            int z = Integer.parseInt(q.get("z"));
            String[] ids = q.get("code").split(",");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeLE(out, ids.length, 2);
            for (String id : ids) {
                String[] xy = id.split("_");
                byte[] header = id.getBytes("UTF-8");
                byte[] img = image(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), z, q.get("output"));
                writeLE(out, header.length, 2);
                out.write(header);
                writeLE(out, img.length, 4);
                out.write(img);
            }
            body = out.toByteArray();
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] image(int x, int y, int z, String format) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(color(x, y, z)));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg".equals(format) ? "jpg" : "png", out);
        return out.toByteArray();
    }

    private static void writeLE(OutputStream out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xFF);
        }
    }
}
