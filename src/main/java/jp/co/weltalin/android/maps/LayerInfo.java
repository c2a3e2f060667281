package jp.co.weltalin.android.maps;

/**
 * レイヤー情報
 * 1レイヤーは1つのズームレベル z の地図。論理座標は幅 256 x 2^z ピクセルのメルカトル図で、
 * x は経度180°W、y は赤道が 0 (南向きに増える)。
 */
public class LayerInfo {
    private static int SIZE = 256;     // タイルサイズ
    // 地下鉄地図の範囲
    private static Coordinate METRO_TOP_LEFT = new Coordinate(35.80, 139.55);
    private static Coordinate METRO_BOTTOM_RIGHT = new Coordinate(35.55, 139.95);

    public int id;                  // レイヤー番号 (配列の位置)
    public int scale;               // スケール (1ピクセルの距離 m x 10000)
    public int scid;                // サーバーのスケールID
    public int level;               // ズームレベル
    public int maxTileX;            // タイルXの最大値
    public int scaleline;           // 100ピクセルの距離 (m)
    public String type;             // 地図種別
    public String srvtype = "yahoosplit";
    public int topRng = 0;          // 中心Yの範囲 (両方0は範囲なし)
    public int bottomRng = 0;
    public boolean select_ok = true;
    public Coordinate org = new Coordinate();

    /**
     * レイヤー一覧を取得する (スケールの小さい順)
     * @param type String 地図種別
     * @param vendor String "alps" (日本) または "inc" (日本以外: map と osm のみ)
     * @return LayerInfo[] レイヤー一覧、その種別がなければ null
     */
    public static LayerInfo[] getLayers(String type, String vendor) {
        boolean metro = type.startsWith("metro");
        if(vendor.equals("inc") && !type.equals("map") && !type.equals("osm")) {
            return null;
        }
        int top = metro ? 18 : 21;
        int bottom = metro ? 14 : 1;
        LayerInfo[] layers = new LayerInfo[top - bottom + 1];
        for(int i = 0; i < layers.length; i++) {
            LayerInfo li = new LayerInfo();
            li.id = i;
            li.type = type;
            li.level = top - i;
            // 地下鉄はズームレベルそのまま、他は scidturn で戻す
            li.scid = metro ? li.level : 21 - li.level;
            li.maxTileX = (1 << li.level) - 1;
            li.scale = (int)Math.round(1.0E11 / Math.pow(2, li.level + 6));
            li.scaleline = li.scale / 100;
            layers[i] = li;
        }
        return layers;
    }

    /**
     * 緯度経度を論理座標に変換する
     */
    public DoublePoint latLon2Log(Coordinate pos) {
        double w = (maxTileX + 1.0) * SIZE;
        double lat = Math.toRadians(pos.lat);
        return new DoublePoint((pos.lon + 180.0) / 360.0 * w,
                -Math.log(Math.tan(Math.PI / 4 + lat / 2)) * w / (2 * Math.PI));
    }

    /**
     * 論理座標を緯度経度に変換する
     */
    public Coordinate log2LatLon(DoublePoint p) {
        double w = (maxTileX + 1.0) * SIZE;
        double lat = 2 * Math.atan(Math.exp(-p.y * 2 * Math.PI / w)) - Math.PI / 2;
        return new Coordinate(Math.toDegrees(lat), p.x / w * 360.0 - 180.0);
    }

    /**
     * 地下鉄地図は中心が範囲内の場合だけ移動できる
     * @param x int 移動後の中心X
     * @param y int 移動後の中心Y
     */
    public boolean chackMetroMapMove(int x, int y) {
        if(!type.startsWith("metro")) {
            return true;
        }
        DoublePoint tl = latLon2Log(METRO_TOP_LEFT);
        DoublePoint br = latLon2Log(METRO_BOTTOM_RIGHT);
        return x >= tl.x && x <= br.x && y >= tl.y && y <= br.y;
    }
}
