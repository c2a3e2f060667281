package jp.co.weltalin.android.maps;

import android.os.Message;

/**
 * 地図の操作 (MapCtl が実装する)
 */
public interface MapController {
    void animateTo(GeoPoint point);

    void animateTo(GeoPoint point, Message message);

    void animateTo(GeoPoint point, Runnable runnable);

    void scrollBy(int x, int y);

    void stopAnimation(boolean jumpToFinish);

    boolean zoomInFixing(int xPixel, int yPixel);

    boolean zoomOut();

    boolean zoomOutFixing(int xPixel, int yPixel);

    void stopPanning();
}
