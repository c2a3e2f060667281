package jp.co.weltalin.android.maps;

/**
 * 論理座標 (ピクセル)
 */
public class DoublePoint {
    public double x;
    public double y;

    public DoublePoint() {
    }

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
