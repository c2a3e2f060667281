package jp.co.weltalin.android.maps;

/**
 * 緯度経度 (度)
 */
public class Coordinate {
    // The world is 4x10^7 m round, as the layers' scales take it.
    private static final double RADIUS = 2.0E7 / Math.PI;

    public double lat;      // 緯度
    public double lon;      // 経度

    public Coordinate() {
    }

    public Coordinate(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    /**
     * 2点間の距離 (大円距離)
     * @param pos Coordinate 相手の座標
     * @return double 距離 (m)
     */
    public double distance(Coordinate pos) {
        double dlat = Math.toRadians(pos.lat - lat);
        double dlon = Math.toRadians(pos.lon - lon);
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(pos.lat))
                * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 2 * RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /**
     * 四捨五入
     */
    public static int round(double d) {
        return (int)Math.floor(d + 0.5);
    }
}
