package jp.co.weltalin.android.maps.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import jp.co.weltalin.android.maps.GeoPoint;
import jp.co.weltalin.android.maps.MapView;
import jp.co.weltalin.android.maps.Overlay;

/**
 * 現在位置のコンパス
 * 位置に方位を向いた印を、精度の半径の円の中に描く。方位は生成から stopCompass まで方位センサーに従う。
 */
public class CompassOverlay extends Overlay implements SensorEventListener {
    private SensorManager sm;
    private MapView myview;
    private GeoPoint pos = null;
    private int accuracy = 0;           // 精度 (m)
    private float heading = 0;          // 方位 (度、北から時計回り)
    private Paint circlePaint = new Paint();
    private Paint markPaint = new Paint();

    public CompassOverlay(Context context, MapView mapView) {
        this.myview = mapView;
        circlePaint.setColor(Color.argb(64, 0, 0, 255));
        markPaint.setColor(Color.RED);
        sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if(s != null) {
            sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * 位置を設定する
     * @param p GeoPoint 位置
     * @param accuracy int 精度 (m)
     */
    public void setpos(GeoPoint p, int accuracy) {
        this.pos = p;
        this.accuracy = accuracy;
    }

    /**
     * 方位センサーを止める
     */
    public void stopCompass() {
        sm.unregisterListener(this);
    }

    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        if(pos == null) {
            return false;
        }
        Point p = mapView.ctl.toPixels(pos, null);
        canvas.drawCircle(p.x, p.y, mapView.ctl.metersToEquatorPixels(accuracy), circlePaint);
        Path mark = new Path();
        mark.moveTo(p.x, p.y - 20);
        mark.lineTo(p.x + 12, p.y + 14);
        mark.lineTo(p.x - 12, p.y + 14);
        mark.close();
        canvas.save();
        canvas.rotate(heading, p.x, p.y);
        canvas.drawPath(mark, markPaint);
        canvas.restore();
        return false;
    }

    public void onSensorChanged(SensorEvent event) {
        heading = event.values[0];
        myview.ctl.repaint = true;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
