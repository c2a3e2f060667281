/*
 * Draws the map onto a transparent SurfaceView and ties map updates to the surface lifecycle. When
 * the surface is created with no event handler, it enables repaint on the MapView's controller and
 * starts the main timer, then paints one frame through MapCtl.draw. When the surface is destroyed,
 * it stops repaint and detaches the handler.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

/**
 * タイルビュー
 */
public class TileView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public SurfaceHolder mHolder;
    private MapView myview;
    private MapCtl mapctl;
	/**
	 * コンストラクター
	 * @param ctl MapCtl コントロールオブジェクト
	 * @param context Context アプリケーションコンテキスト
	 */
    public TileView(MapCtl ctl,Context context,MapView mymapview) {
        super(context);
        this.setFocusable(true);
        this.requestFocus();
        this.mapctl = ctl;
        this.myview = mymapview;
        // ホルダーにコールバックの追加
        mHolder = this.getHolder();
        mHolder.addCallback(this);
        // A transparent pixel format lets views behind show through wherever MapCtl paints
        // nothing.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
    }
    /**
     * 描画処理
     * @param canvas Canvas
     */
    public void doDraw(Canvas canvas) {
        // save/restore undoes any transform or clip MapCtl.draw leaves on the canvas.
        canvas.save();
        this.mapctl.draw(canvas);
        canvas.restore();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
    	// Surfaceが生成された場合
    	this.mHolder = holder;
    	if(this.myview.mapEventHandler == null){
	    	this.myview.ctl.repaint = true;  // リペイントを許可する
	    	this.myview.startMainTimer();    // メインタイマーを始動する
    	}
    	Canvas canvas = holder.lockCanvas();
    	// lockCanvas returns null if the surface is not ready, so the first frame is skipped.
    	if(canvas == null) return;
    	this.doDraw(canvas);
        holder.unlockCanvasAndPost(canvas);
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Surfaceが破棄された場合
    	if(this.myview.ctl != null) this.myview.ctl.repaint = false;  // リペイントを停止
    	// A null handler here means the next surfaceCreated restarts repaint and the timer.
    	if(this.myview.mapEventHandler != null){
    		this.myview.isAttached = false;
    		this.myview.mapEventHandler = null;
    	}
    }

    /**
     * (非 Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
    }
    
    public void test(){
        // Pivot (0,0) shrinks the view toward its top-left corner over 3000 ms.
        ScaleAnimation scale = new ScaleAnimation(1.0f,0.0f,1.0f,0.0f,0.0f,0.0f);
        scale.setDuration(3000);
        scale.setInterpolator(new LinearInterpolator());
        this.startAnimation(scale);
    }    

}
