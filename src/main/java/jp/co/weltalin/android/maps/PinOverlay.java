package jp.co.weltalin.android.maps;

/**
 * ピンのオーバーレイ (MapTouchListener.onLongPress の型)
 */
public abstract class PinOverlay extends Overlay {
}
