package jp.co.weltalin.android.maps;

/**
 * 投影 (MapCtl が実装する。fromPixels, toPixels, metersToEquatorPixels は MapCtl が持つ)
 */
public interface Projection {
}
