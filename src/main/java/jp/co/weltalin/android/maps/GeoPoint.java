package jp.co.weltalin.android.maps;

/**
 * 緯度経度 (百万分の一度単位)
 */
public class GeoPoint {
    public int m_latitudeE6;     // 緯度 x 1E6
    public int m_longitudeE6;    // 経度 x 1E6

    public GeoPoint() {
    }

    /**
     * @param latitudeE6 int 緯度 x 1E6
     * @param longitudeE6 int 経度 x 1E6
     */
    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.m_latitudeE6 = latitudeE6;
        this.m_longitudeE6 = longitudeE6;
    }
}
