package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * タイルクラス
 * 地図画像を管理する。
 */
public class Tile {
	public Bitmap mapimg = null;
	private Bitmap mapload = null;
    public static int record_max = 30;					// 最大レコードサイズ
    public int x;											// タイル座標X
    public int y;											// タイル座標Y
    public int sv_x;
    public int sv_y;
    public int loadmap_x;
    public int loadmap_y;
    public long loadmap_scale;
    public String loadmap_type = "";
    public int tile_x;
    public int tile_y;
    private int lock;										// ロック
    private int size;										// タイルサイズ
    private boolean dispose_flag;							// 廃棄フラグ
    private int m_record_no;								// レコードの位置
    public int layer = 4;                                  // レイヤー
    
    private long m_time;									// 作成時間
    public boolean savePos = false;                        // タイルの位置情報変更予約フラグ
    private int m_error_code;								// エラーコード
    private byte[] m_byte;									// バイトデータ
    private LayerInfo li;
    private Paint fill_paint = new Paint();
    public boolean httpState = false;
    private Rect src;
    private MapCtl mctl = null;
    public boolean first_request = false;

	/**
	 * Stores the image without comparing the requested and current coordinates, unlike
	 * setMapImage.
	 */
	public void setMapImageNoCheck(Bitmap img){
		begin();
		if(img != null){
			this.mapimg = img;
		}else{
			this.mapimg = null;
		}
	    // リクエストの受付済みとしてtrueにする。
	    first_request=true;
		end();
	}
    public Tile(Context context,MapCtl ctl,Bitmap loadImage){
    	mapload = loadImage;
    	this.mctl = ctl;
    }
    /**
     * タイルのセットを行う。
     * @param x int x座標
     * @param y int y座標
     * @param tx int タイルX
     * @param ty int タイルY
     * @param tile_size int タイルサイズ
     * @param li LayerInfo タイル情報オブジェクト
     */
    public void Tileset(int x,int y,int tx,int ty,int tile_size,LayerInfo li){
        // Reuses this object for another tile position. It clears lock, dispose flag, record,
        // error and byte data, but keeps mapimg and first_request, so the previous image can still
        // be drawn until a new one is set.
        lock = 0;
        this.x = x;
        this.y = y;
        this.li = li;
        this.size = tile_size;
        dispose_flag = false;
        m_record_no = 0;
        m_error_code = 0;
        this.m_byte = null;
        this.tile_x = tx;
        this.tile_y = ty;
    }
    
    public void updateBitmap(){
    	if(this.mapimg != null){
    	}
    }
    public LayerInfo getLayerInfo(){
        return this.li;
    }
    /**
     * レコード位置を設定する
     * @param record_no int レコード位置
     */
    public void setRecordNo(int record_no){
        m_record_no = record_no;
    }
    /**
     * レコード位置を取得する
     * @return int レコード位置
     */
    public int getRecordNo(){
        return m_record_no;
    }
    /**
     * 時間を取得する
     * @return long 時間
     */
    public long getTime(){
        return m_time;
    }
    /**
     * ロックの状態を取得する
     * @return int ロックの状態
     */
    public int checkLock(){
        return lock;
    }
    /**
     * タイルのエラーコードを取得する。
     * @return int エラーコード
     */
    public int getError(){
        return m_error_code;
    }  
    /**
     * イメージのバイト列を取得
     * @return byte イメージのバイト列
     */
    public byte[] getByte(){
        return m_byte;  
    }
    /**
     * イメージのバイトデータを設定
     * @param b byte イメージのバイトデータ
     */
    public void setByte(byte b[]){
        m_byte = b;
    }
    /**
     * 画像を廃棄する
     */
    public void dispose(){
        begin();
        m_error_code = 0;
        mapimg = null;
        dispose_flag = false;
        end();
    }    
    /**
     * ロックがかかっている場合のみループする
     */
    private synchronized void begin(){
        // Waits in 10 ms steps until the holder calls end(), then takes the lock. Every begin()
        // must be paired with end(), or later callers wait forever.
        while(lock == 1){
            try{wait(10);}catch(Exception e){}
        }
        lock = 1;   
    }
    
    /**
     * ロックを解除する。
     */
    private synchronized void end(){
        lock = 0;   
    }
    
    /**
     * 廃棄フラグを"廃棄する"にする。
     */
    public void setDispose(){
        m_error_code = 0;
        dispose_flag = true;        
    }
    /**
     * マップのロードを行う
     */
    public void start(){
        // Records which tile, scale and type were requested, so setMapImage can tell whether the
        // tile was reassigned by Tileset while the load was pending.
        begin();
        m_error_code = 0;
        loadmap_x = tile_x;
        loadmap_y = tile_y;
        loadmap_scale = li.scale;
        loadmap_type = li.type;
        sv_x = x;
        sv_y = y;
        end();
    }
    
    /**
     * 廃棄フラグを取得する。
     * @return boolean 廃棄フラグ
     */
    public boolean getDispose(){
        return dispose_flag;
    }
    public Coordinate getCenterCoordinate(){
    	double cx = 0,cy = 0,sz,x1,y1,x2,y2;
        // With size 256, sz is 255, so x1 is x*256+127 and x2 is x*256+128. The center is
        // x*256+127.5, e.g. 639.5 for x=2. It is then converted by the layer to latitude and
        // longitude.
        sz = size-1;
        x1 = x*size+Math.floor(sz/2.0);
        y1 = y*size+Math.floor(sz/2.0);
        x2 = x*size+Math.ceil(sz/2.0);
        y2 = y*size+Math.ceil(sz/2.0);
        cx = (x1+x2)/2.0;       
        cy = (y1+y2)/2.0;
        DoublePoint wkp = new DoublePoint(cx,cy);
        return li.log2LatLon(wkp);
    }

    /**
     * 画像をセットする。
     * @param img Bitmap セットする画像
     */
    public void setMapImage(Bitmap img) {
        begin();
        if(mapimg != null){
            mapimg = null;
        }
        // The image is stored even when the check below marks the tile for disposal.
        if(img != null)mapimg = img;
        // 要求した座標・スケール・種別と今のものが異なる場合はこのタイルを破棄
        if(loadmap_x != tile_x || loadmap_y != tile_y || loadmap_scale != li.scale || !loadmap_type.equals(li.type)) setDispose();
        // リクエストの受付済みとしてtrueにする。
        first_request=true;
        end();
    }
    
    /**
     * 描画処理（処理なし）
     * @param canvas Canvas 描画キャンバス
     * @param myview MapView マップビュー
     */
    public void draw(Canvas canvas,MapView myview){
    }
    public synchronized boolean alfadrawn(Canvas canvas,float drawX,float drawY,int alpha){

		// Same as drawn() but without the first_request check or the loading image; returns false
		// when nothing was drawn.
		if(lock == 0 && mapimg != null && dispose_flag == false){
            lock = 1;
            this.fill_paint.setAlpha(alpha);
            canvas.drawBitmap(mapimg,drawX,drawY,this.fill_paint);
            lock = 0;
			return true;
		}
    	return false;
    }
    
    
    /**
     * 画像を描画する。画像が未取得の場合はロード中画像を描画する。
     * @param canvas Canvas 描画キャンバス
     * @param drawX float 描画位置X
     * @param drawY float 描画位置Y
     * @param alpha int アルファ値
     * @return boolean 地図画像を描画した場合true
     */
    public synchronized boolean drawn(Canvas canvas,float drawX,float drawY,int alpha){
    	// Before any image has been set, nothing is drawn, not even the loading image.
    	if(first_request){
			if(lock == 0 && mapimg != null && dispose_flag == false){
                lock = 1;
                this.fill_paint.setAlpha(alpha);
                canvas.drawBitmap(mapimg,drawX,drawY,this.fill_paint);
	            lock = 0;
				return true;
			}else{

				begin();
                // The loading image is scaled into a size by size square and is drawn only when no
                // animation is running. It still returns false, since no map image was drawn.
                if(this.mctl.animeflg == 0){
                    Rect src = new Rect(0,0,size,size);
                    Rect dst = new Rect((int)drawX,(int)drawY,(int)(drawX+size),(int)(drawY+size));
                    canvas.drawBitmap(mapload,src,dst,this.fill_paint);
                }
                end();
			}
    	}
        return false;        
    }

}
