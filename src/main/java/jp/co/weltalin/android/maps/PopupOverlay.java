package jp.co.weltalin.android.maps;

/**
 * ポップアップのオーバーレイ (MyLocationOverlay の型)
 */
public abstract class PopupOverlay extends Overlay {
}
