package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 地図キャッシュの1レコード
 * キーは タイルX_タイルY_スケール_種別。画像はアプリのファイル領域に キー + "_yahoomap" で置かれる。
 */
public class MapCache {
    public boolean httpState = false;   // 取得中
    private int tile_x;
    private int tile_y;
    private int scale;
    private String type = "";
    private long time = -1;             // 更新時間 (-1 は空き)
    private Bitmap img = null;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getScale() {
        return scale;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return tile_x + "_" + tile_y + "_" + scale + "_" + type;
    }

    /**
     * 取得したタイルを、要求したタイル (Tile.start の記録) として記録する。
     * 待つ間にタイルが動いていても、画像は要求したキーに付く。タイルXは要求時に折り返す。
     */
    public void set(Tile t) {
        int w = t.getLayerInfo().maxTileX + 1;
        this.tile_x = (t.loadmap_x % w + w) % w;
        this.tile_y = t.loadmap_y;
        this.scale = (int)t.loadmap_scale;
        this.type = t.loadmap_type;
        this.img = t.mapimg;
    }

    /**
     * ファイルから復元したレコードを記録する (x, y, error は保持しない)
     */
    public void set(int tile_x, int tile_y, int x, int y, int scale, long time, String type, int error, Bitmap img) {
        this.tile_x = tile_x;
        this.tile_y = tile_y;
        this.scale = scale;
        this.time = time;
        this.type = type;
        this.img = img;
    }

    /**
     * 画像を取得する。メモリになければファイルから読む。
     */
    public Bitmap getImage(Context context) {
        if(img == null) {
            img = BitmapFactory.decodeFile(file(context).getPath());
        }
        return img;
    }

    /**
     * 画像とファイルを破棄し、レコードを空きにする
     */
    public void removeImage(Context context) {
        file(context).delete();
        img = null;
        time = -1;
    }

    /**
     * 画面中心からタイル中心までの距離 (ピクセル)
     */
    public double getDist(DoublePoint topLeft, int width, int height, int size) {
        // タイルYは北向き: 論理座標の行は -tile_y - 1
        double dx = (tile_x + 0.5) * size - (topLeft.x + width / 2.0);
        double dy = (-tile_y - 0.5) * size - (topLeft.y + height / 2.0);
        return Math.sqrt(dx * dx + dy * dy);
    }

    private File file(Context context) {
        return new File(context.getFilesDir(), getKey() + "_yahoomap");
    }
}
