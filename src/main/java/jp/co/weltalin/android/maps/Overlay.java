package jp.co.weltalin.android.maps;

import android.graphics.Canvas;

/**
 * MapView の地図の上に描くオーバーレイ
 */
public abstract class Overlay {
    /**
     * 描画処理 (地図の後に毎フレーム呼ばれる)
     * @return boolean 続けて描画が要る場合 true
     */
    public abstract boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when);
}
