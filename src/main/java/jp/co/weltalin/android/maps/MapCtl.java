/*
 * Drives a tiled map display: a grid of 256-pixel tiles is positioned against a world-pixel
 * top-left corner, missing tile images are fetched on background threads, and the view gets
 * projection and zoom answers from here. Panning shifts topLeft and recycles tiles that leave the
 * screen to the opposite edge; recentering or changing layer rebuilds the grid through resetCenter
 * and setTiles. A loader thread (run, getMapImg) picks tiles to fetch, serves them from infocache
 * when possible, and hands batches to at most two TileRevThread workers that download, decode and
 * cache the images. Zoom animation snapshots the screen into bigimg and stretches it with factor
 * and the m_back_* rectangle until the new layer is laid out. Tiles, topLeft, layer and the cache
 * arrays are shared between the view-facing methods and these threads, and no method here
 * synchronizes on them.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 地図データ制御用クラス
 */
public class MapCtl implements Projection, MapController, Runnable {
    /**
     * Scale values the application allows. When it holds more than 12 entries, resetCenter and the
     * loader force the current layer onto a listed scale, and zoom-out leaves unlisted scales out
     * for layer types other than map, photo and the metro ones.
     */
    public int[] m_centerScaleList = new int[0];    // app 切り替え用スケールリスト
    /**
     * Last list seen by getMapImg. It is compared by reference, so only assigning a new array to
     * m_centerScaleList triggers a recheck; changing entries in place does not.
     */
    private int[] m_old_centerScaleList; // リスト内容が変更された時だけ変更判定に入るようにする
    /**
     * Returned unchanged by underground().
     */
    public  int   m_centerEnableB      = 0;               // アプリからのスケール切り替え有効B

    public String coppylight = "";

    public boolean InstructionGetMap;

    /**
     * Index into layers for the layer being shown. Most methods read layers[layer] directly, so it
     * has to stay below layers.length whenever layers is replaced.
     */
    public int layer = 4;  // 現在のレイヤー番号

    /**
     * Edge length in pixels of one tile. Tile grid coordinates t.x and t.y are multiplied by it to
     * get world pixels, so tile (3, 2) starts at (768, 512).
     */
    private static int SIZE = 256;		// マップ画像1枚のサイズ
    /**
     * Caps on how many tiles one download batch holds: 5 for raster layers, 3 for vector styles
     * set through pacakagestyle, and 1 for osm because its reply carries a single image.
     */
    private static int TILESIZE =5;		//1度に取得する最大数
    private static int VECTORSIZE =3;		//ベクトル地図用
    private static int OSMTILESIZE =1;		//osm
    /**
     * Tile grid width and height in tiles, set by setTiles. move shifts a tile by these counts
     * when it wraps to the far edge.
     */
    private int xnum = 0;
    private int ynum = 0;
    /**
     * World-pixel position, in the current layer's projection, of the screen's top-left corner;
     * screen point (sx, sy) is world point (topLeft.x + sx, topLeft.y + sy). It is null until
     * resetCenter or one of the lazy projection methods sets it.
     */
    private DoublePoint topLeft;		// 地図の左上座標
    /**
     * Tiles currently laid out on screen. clearTiles swaps this vector with newtiles, so Tile
     * objects are reused across rebuilds.
     */
    private Vector tiles = new Vector();
    private Vector newtiles = new Vector();
    public boolean map_on = true;
    /**
     * True means the loader loop keeps running. startMapThread sets it before starting the thread,
     * and endMapThread clears it to end the loop.
     */
    private boolean stopGetMap = false;
    public LayerInfo[] layers = null;		// レイヤー一覧
    private Thread loaderThread = null;
    /**
     * Fallback scales used by packageto when no layer list exists yet; inc_defscale applies when
     * checkIncMap() is true.
     */
    private int inc_defscale = 6103510;	// vendor inc 用の初期スケール
    private int defscale = 23842;	// 初期スケール
    private String vendor ="alps";


    /**
     * Geographic centre of the view. move and getCenter recompute it from topLeft, and resetCenter
     * projects it back to rebuild topLeft.
     */
    public Coordinate centerPos = new Coordinate();	// マップに覆われている四角の中心の座標
    private Coordinate yuzalatlon = new Coordinate();	// setCenterで指定された中心座標
    private boolean savePos = false;
    /**
     * Fixed pool of cache slots, one per downloaded image. A tile's record number is its slot
     * index plus 3, which leaves 0 free to mean no slot chosen.
     */
    private MapCache[] mapCache = new MapCache[Tile.record_max];
    /**
     * Maps a cache key (tile x, tile y, scale, then type or style, joined by underscores) to its
     * MapCache slot. initCacheFile fills it from disk and each successful download adds to it.
     */
    private Hashtable infocache = new Hashtable();
    private Context wkcontext;
    private int newscale = 0;
    private int nowscale = 0;
    private int circlescale = 0;
    /**
     * count drives the zoom easing in scaleanime. animeflg selects how draw treats tiles: 1 and 2
     * skip them, 3 draws them with alfa, and other values draw them opaque. factor is the current
     * stretch of the snapshot, 1 when not zooming.
     */
    public float count = 0;		// Zoom用カウント
    public int animeflg = 0;		// Zoomアニメーションのパターン
    public float factor = 1;
    /**
     * Meters per screen pixel at the view centre, cached by metersToEquatorPixels until the layer
     * scale stored in circlescale changes.
     */
    private double px = 0;		// 1ピクセルあたりの距離
    private int alfa = 0;

    /**
     * Screen point the zoom stretch is anchored to, kept so toPixels can apply the same transform
     * to overlays.
     */
    private double zoomx = 0;
    private double  zoomy=0;

    private String maptype = "hd-mobile";
    private String mstyle ="base:standard";

    public boolean repaint = false;
    private boolean photoflg = false;

    /**
     * Two worker slots, where a null entry is free. getHttpTile fills a free slot, and each worker
     * nulls its own slot when it finishes.
     */
    private TileRevThread[] tileRevThread = new TileRevThread[2];
    private Coordinate defpos = new Coordinate(35.666176388889,139.73141138889);

    /**
     * Screen snapshot drawn behind the tiles and stretched to the m_back_* rectangle during zoom
     * animation.
     */
    public Bitmap bigimg = null;
    /**
     * 0 means the next tileZoom takes a fresh snapshot; draw resets it to 0 whenever it paints
     * tiles normally.
     */
    private int first = 0;
    /**
     * old_layer is the layer before a zoom began, used by toPixels while factor is not 1;
     * new_layer is the layer the zoom leads to, applied by setNewLayerTile.
     */
    private int old_layer;
    private int new_layer;

    // 地図縮小表示用変数
    private int m_back_x;
    /**
     * Destination rectangle for bigimg in screen pixels. move shifts x and y opposite to the pan,
     * so the snapshot scrolls with the map.
     */
    private int m_back_y;
    private int m_back_w;
    private int m_back_h;
    /**
     * Geographic point under the tap that becomes the centre after the zoom; null zooms about the
     * current centre.
     */
    private Coordinate m_scale_center = null;
    /**
     * Set by the loader thread when the layer's scale is missing from m_centerScaleList. draw
     * handles it on the drawing thread by calling resetCenter.
     */
    private boolean m_scaleChange = false;

    public boolean mapxml = false;
    /**
     * Canvas width and height in pixels, captured on every draw. Both are 0 until the first draw,
     * which is why zoomToSpan defers its work until then.
     */
    public int with=0 ;
    public int hegiht =0;
    /**
     * Pending zoomToSpan request. spalat and spalon hold the spans and stay nonzero until the span
     * is applied; spanflg records that a span was applied with a known canvas size.
     */
    private boolean spanflg = false;
    private int spalat = 0;
    private int spalon = 0;
    /**
     * Batch cap currently in force, one of the three constants above.
     */
    private int tilesize = TILESIZE;

    private MapView mapview;
    public double idoux = 0;
    public double idouy = 0;
    /**
     * Set by animateTo together with apoint. callanime steps toward apoint and clears both when it
     * arrives.
     */
    public boolean animetoflg =false;

     public GeoPoint apoint = null;

    /**
     * Base address for tile requests, supplied by endAttestation. While it is null, the loader
     * only serves cached images.
     */
    private String MAP_URL = null;

    /**
     * Time of the last mapview.sendCunt call, or -1 before the first one, for the 5-second
     * throttle in mapCount.
     */
    private long time =-1;

    //animateToに使用する
    private double animemove_start_x = 0;
    /**
     * World-pixel start point of an animateTo run; both values 0 mean no run has started.
     */
    private double animemove_start_y = 0;

	/**
	 * Placeholder bitmap handed to each new Tile.
	 */
	private Bitmap loadTileBitmap;

    //地下鉄部分
    public static int MapTypeMetroB1 = 4;
    public static int MapTypeMetroB2 = 5;
    public static int MapTypeMetroB3 = 6;

	/**
	 * コンストラクタ
	 * @param mapv MapView
	 */
    public MapCtl (Context context, MapView mapv) {
        this.mapview = mapv;
        this.wkcontext = context;
        // Starts with the default layer list. packageto and resetCenter replace it when the type
        // or vendor changes.
        layers = LayerInfo.getLayers("map", "alps");

        String pa = wkcontext.getPackageName();
        // The placeholder drawable is looked up by name. If decoding throws
        // IllegalArgumentException, the field stays null.
        int loadImage = context.getResources().getIdentifier("back", "drawable", pa);
        try {
        	Resources res = context.getResources();
        	this.loadTileBitmap = BitmapFactory.decodeResource(res, loadImage);
        } catch(IllegalArgumentException ie){
        }
    }

    /**
     * 破棄処理
     */
    public void onDestroy() {
        // Releases the tile lists, cache and bitmaps. The object cannot be used afterwards, since
        // most methods dereference tiles or mapCache. The loader threads are not stopped here.
        this.tiles.clear();
        this.tiles = null;
        this.newtiles.clear();
        this.newtiles = null;
        this.mapCache = null;
        this.bigimg = null;
        this.loadTileBitmap = null;
    }

    private void write(String name, byte[] data ){
        try	{
            // The file name is the cache key plus the fixed suffix that initCacheFile looks for at
            // start-up. Write failures are ignored, leaving the image only in memory.
            String wk_filepath = wkcontext.getFilesDir() + "/" + name + "_yahoomap";
            this.data2file(data, wk_filepath);
        } catch( Exception e) {
        }
    }

    private void data2file( byte[] w, String fileName) throws Exception {
        FileOutputStream fos = null;
        BufferedOutputStream out = null;
        // Overwrites any existing file. On failure the raw stream is closed and the exception is
        // rethrown to write, which discards it.
        try	{
            // ファイルに書き出す
            fos = new FileOutputStream(fileName);
            out = new BufferedOutputStream( fos, 8192 );
            out.write( w );
            out.flush();
            fos.close();
        } catch(Exception e) {
            if( fos != null ) {
                fos.close();
             }
            throw e;
        }
    }

    public void moveCenter(Coordinate pos) {
        // Projects pos to world pixels and works out where topLeft would need to be. A jump of
        // more than 200 pixels on either axis rebuilds the grid through resetCenter; a smaller one
        // pans with move and restarts the loader. Example: topLeft.x 1000 with a target of 1150
        // gives dx 150, which is a pan.
        DoublePoint p = layers[layer].latLon2Log(pos);
        DoublePoint wktopLeft = new DoublePoint(p.x-((double)with)/2, p.y-((double)hegiht)/2);
        if(wktopLeft.x - topLeft.x < -200 ||
                (int)(wktopLeft.x - topLeft.x) > 200 ||
                wktopLeft.y - topLeft.y < -200 ||
                wktopLeft.y - topLeft.y > 200) {
            centerPos = pos;
            resetCenter();
        }
        else {
            move((int)(wktopLeft.x-topLeft.x),(int)(wktopLeft.y-topLeft.y));
        	startMapThread();
        }
        return;
    }

    public void draw(Canvas canvas){
    	// Canvas size is captured first because every layout method reads with and hegiht.
    	this.with= canvas.getWidth();
    	this.hegiht= canvas.getHeight();

    	// A zoomToSpan call made before the canvas had a size left its spans stored; it is applied
    	// here once the size is known.
    	if(!this.spanflg){
    		if(this.spalat != 0 && this.spalon != 0){
    			this.zoomToSpan(this.spalat, this.spalon);
    		}
    	}

        // Fills the screen with flat grey, then draws the zoom snapshot, then the tiles on top.
        canvas.drawColor(Color.rgb(192, 191, 187));
        Tile t = null;

        drawBackTile(canvas);
        if(animeflg !=2){
        	int size = tiles.size();
            for (int i = 0; i < size; i++) {
                t = (Tile)tiles.elementAt(i);
                // A tile's screen position is its world pixel position minus topLeft. Tile (4, 3)
                // with topLeft (900, 700) lands at (124, 68).
                float xx = (float)(t.x * SIZE - topLeft.x);
                float yy = (float)(t.y * SIZE - topLeft.y);

                // During animation (animeflg 1) tiles are not drawn, so only the stretched
                // snapshot shows. With 3 they fade with alfa. Otherwise they are opaque, and first
                // is reset so the next zoom takes a new snapshot.
                if(animeflg == 1||animeflg ==2) {
                } else if (animeflg == 3){
                 	t.drawn(canvas, xx, yy, alfa);
                } else {
                	first = 0;
                  	t.drawn(canvas, xx, yy, 255);
                }
            }
        }

        // The loader thread only flags a needed scale change; the layout rebuild runs here, after
        // drawing.
        if(m_scaleChange) {
        	resetCenter();
        	m_scaleChange = false;
        }
	}

    public void newtilesdelite(){
    	// Drops the previous tile set that clearTiles parked in newtiles.
    	newtiles.removeAllElements();
    }

    public void newbigtile(){

    	int size = tiles.size();
        // Renders the current screen, including any existing snapshot underneath, into a new
        // canvas-sized bitmap and makes it bigimg. The old snapshot is recycled only after it has
        // been drawn into the new one, and tiles without an image leave that older content
        // visible. This has to run after the first draw, since createBitmap rejects a width or
        // height of 0.
        Bitmap wkbigimg = Bitmap.createBitmap(with, hegiht, Bitmap.Config.ARGB_8888);
        Canvas offScreen = new Canvas(wkbigimg);
        this.drawBackTile(offScreen);

        if(bigimg != null){
        	bigimg.recycle();
        	bigimg = null;
        }

        this.bigimg = wkbigimg;
        for (int i = 0; i < size; i++) {
        	Tile t = (Tile)tiles.elementAt(i);
            float xx = (float)(t.x * SIZE - topLeft.x);
            float yy = (float)(t.y * SIZE - topLeft.y);

           	if(t.mapimg != null){
     	    	offScreen.drawBitmap(t.mapimg, xx, yy, null);
     	   	}
        }
    }

    public void initMapCtl() {
        // Creates one empty cache slot per record, then reloads the cache index from files left by
        // earlier runs. It has to run before the loader thread, which dereferences every slot.
        for(int idx = 0; idx < Tile.record_max; idx++) {
            mapCache[idx] = new MapCache();
        }
        this.initCacheFile();
    }

    public void run(){
        // Loader thread body. It returns when stopGetMap goes false, when the layer cannot be
        // selected, or when a scale change is flagged.
        getMapImg();
    }

    public GeoPoint tochpoint(int x,int y) {
    	GeoPoint p = new GeoPoint();
    	// Converts a screen pixel to a geographic point: it adds topLeft to get world pixels,
    	// unprojects with the current layer, then rounds degrees times 1E6 half up. For example,
    	// 12.3456785 becomes 12345679.
    	Coordinate latlon = layers[layer].log2LatLon(new DoublePoint(topLeft.x+x,topLeft.y+y));

    	double xx=latlon.lat*1E6;
    	double yy=latlon.lon*1E6;

    	BigDecimal bi = new BigDecimal(xx);
    	double x2 = bi.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();

    	BigDecimal bi2 = new BigDecimal(yy);
    	double y2 = bi2.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
    	p.m_latitudeE6 =(int)x2;
        p.m_longitudeE6 = (int)y2;
    	return p;
    }

	private void mapCount(){
        // Reports activity to the view at most once every 5000 ms. The first call always reports
        // because time starts at -1.
        long wktime = System.currentTimeMillis();
        if(wktime > time + 5000||time == -1){
            mapview.sendCunt();
        	time =wktime;
        }
	}

    /**
     * Pans by (dx, dy) world pixels, wrapping tiles that scroll off one edge onto the opposite
     * edge instead of rebuilding the grid.
     */
    public void move(double dx, double dy) {

        // Vertical pans that would carry the screen centre past the layer's topRng or bottomRng
        // are refused, unless both limits are 0, which leaves the layer unbounded. Only moves
        // heading further out are blocked, so a view already outside can still move back.
        if((topLeft.y + hegiht/2 < layers[layer].topRng && dy < 0) ||
           (topLeft.y + hegiht/2 > layers[layer].bottomRng && dy > 0)
          ) {
            if(layers[layer].topRng != 0 || layers[layer].bottomRng != 0) {
            	return;
            }
        }

       // The layer checks the prospective centre pixel and can refuse the move.
       if(!layers[layer].chackMetroMapMove((int)(topLeft.x+with/2+dx),(int)(topLeft.y+hegiht/2+dy))){
            return;
        }

        // A zero move returns before anything is counted or repainted.
        if(dx == 0 && dy == 0) {
        	return;
        }

        mapCount();

        // The snapshot rectangle moves the opposite way, so it stays attached to the map during a
        // pan.
        topLeft.x += dx;
        topLeft.y += dy;
        m_back_x -= dx;
        m_back_y -= dy;

        boolean change = false;
        int size = tiles.size();
        for (int i = 0; i < size; i++) {
        	Tile t = (Tile)tiles.elementAt(i);
            // When moving right, a tile whose right edge has passed the left screen edge is reused
            // on the right: its grid x and server tile_x advance by xnum. Example: with xnum 4,
            // tile x 10 has its right edge at 2816; below topLeft.x 2900, it becomes x 14. A move
            // to the left tests the tile's left edge against the right screen edge.
            if(dx > 0 && t.x * SIZE + SIZE < topLeft.x) {
            	t.x += xnum;
            	t.tile_x += xnum;
            	change = true;
            } else if(dx < 0 && t.x*SIZE > topLeft.x+with) {
            	t.x -= xnum;
            	t.tile_x -= xnum;
            	change = true;
            }
            if(dy > 0 && t.y * SIZE + SIZE < topLeft.y) {
            	t.y += ynum;
            	// Split-type layers number server rows opposite to screen rows, matching
            	// dtiBottomId - y_idx in setTiles, so tile_y moves against t.y.
            	if(layers[layer].srvtype.equals("yahoosplit")) {
            		t.tile_y -= ynum;
            	}else{
            		t.tile_y += ynum;
            	}
            	change = true;
            } else if(dy < 0 && t.y*SIZE > topLeft.y+hegiht) {
            	t.y -= ynum;
            	if(layers[layer].srvtype.equals("yahoosplit")) {
            		t.tile_y += ynum;
            	}else{
            		t.tile_y -= ynum;
            	}
            	change = true;
            }
            // A recycled tile is marked disposed so the loader fetches it again. InstructionGetMap
            // makes the loader abandon its current selection pass and restart with the new layout.
            if(change) {
                t.setDispose();
                InstructionGetMap = true;
            }
            change = false;
        }
        repaint = true;
        // The centre is recomputed after every pan, so getCenter and resetCenter see the panned
        // position.
        centerPos=getMapCenter();
    }

	/**
	 * Loader loop. On each pass with a free worker slot, it ranks visible tiles that need images,
	 * serves what it can from infocache, and collects up to tilesize others into a batch for
	 * getHttpTile, reserving a cache slot per tile. Between passes it sleeps 100 ms unless a pan
	 * requested an immediate retry. The tile count is read once, before the loop.
	 */
	private int getMapImg() {
		Vector wkmaps = new Vector();
        Vector wkdist_bf = new Vector();
        Vector wkmaprec;
        double wkx,wky, wkcx, wkcy, wkdx, wkdy, wkcmpdist;
        Double  wknewdist, wkdist;
        Bitmap wkbitmap;
        boolean wkerror = false;
        boolean cache_ok ;

        int size = tiles.size();

        while(this.stopGetMap) {
            wkmaps.removeAllElements();
            wkdist_bf.removeAllElements();
            wkmaprec = new Vector();
            // Cleared at the start of each pass; move sets it again to interrupt the selection
            // loop below.
            this.InstructionGetMap = false;

            int i;

            if(this.checkThread()){

                for (i = 0; i < size; i++) {
                	Tile t = (Tile)tiles.elementAt(i);
                	if((t.mapimg == null || t.getDispose())&& t.getError() == 0) {
                        wkx = (int)(t.x * SIZE - topLeft.x);
                        wky = (int)(t.y * SIZE - topLeft.y);
                        // Tiles entirely off screen are skipped; the 256-pixel tile box is tested
                        // against the canvas size.
                        if(wkx + SIZE < 0 || wkx > with || wky + SIZE < 0 ||
                           wky > hegiht) {
                            continue;
                        }
                        // Distance runs from the tile centre to the screen centre. A tile at
                        // screen (0, 0) on a 720x1280 canvas has its centre at (128, 128), about
                        // 562 pixels from the screen centre (360, 640).
                        wkx += SIZE/2;
                        wky += SIZE/2;
                        wkcx = with/2;
                        wkcy = hegiht/2;
                        wkdx = wkx - wkcx;
                        wkdy = wky - wkcy;
                        wknewdist = new Double(Math.sqrt((wkdx*wkdx) + (wkdy*wkdy)));
                        int dist_i;

                        // Insertion into the distance-ordered lists: the tile goes before the
                        // first entry that is farther away, or at the end, so wkmaps stays
                        // nearest-first.
                        for( dist_i = 0; dist_i < wkdist_bf.size(); dist_i++) {
                            wkdist = (Double)wkdist_bf.elementAt(dist_i);
                            if(wknewdist.doubleValue() < wkdist.doubleValue()) {
                                wkdist_bf.insertElementAt(wknewdist, dist_i);
                                wkmaps.insertElementAt(t,dist_i);

                                break;
                            }
                        }
                        if(dist_i == wkmaps.size()) {
                                wkmaps.addElement(t);
                                wkdist_bf.addElement(wknewdist);
                        }
                        wkerror = false;
                    }
                }

                cache_ok = false;
                for (i=0; i < size && InstructionGetMap == false; i++) {
                    Tile t = (Tile)tiles.elementAt(i);

                    // Tiles already in a worker batch (httpState true) are left alone so they are
                    // not requested twice.
                    if((t.mapimg == null || t.getDispose()) && (t.httpState == false)) {
                        wkx = (int)(t.x * SIZE - topLeft.x);
                        wky = (int)(t.y * SIZE - topLeft.y);
                        if(wkx + SIZE < 0 || wkx > with || wky + SIZE < 0 ||
                           wky > hegiht) {
                            continue;
                        }
                        String key = "";
                        // The key pairs tile ids and scale with mstyle for vector maps, or with
                        // the layer type otherwise. createTileImg sets the slot type to mstyle for
                        // the map type, so the keys built here and stored there agree.
                        if(this.maptype.equalsIgnoreCase("map"))
                        	key = t.tile_x + "_" + t.tile_y+ "_" + layers[layer].scale+ "_"+ this.mstyle;
                        else
                           	key = t.tile_x + "_" + t.tile_y+ "_" + layers[layer].scale+ "_"+layers[layer].type;
                        MapCache map = (MapCache)infocache.get(key);

                        if (map != null) {
                            wkbitmap = map.getImage(wkcontext);

                            // A cache hit swaps the stored image in directly and skips the
                            // download.
                            if(wkbitmap != null) {
                                t.dispose();
                                t.setMapImageNoCheck(map.getImage(wkcontext));
                                cache_ok = true;
                                continue;
                            }
                        }

                        if(t.mapimg == null || t.getDispose()) {
                            // Without a server address from endAttestation nothing can be
                            // downloaded, so only cache hits are served.
                            if(MAP_URL == null ) {
                               continue;
                            }
                            int wkrecord_no = 0;
                            wkcmpdist = -1;
                            // Slot choice, in order of preference: an idle slot never stamped with
                            // a time; then an idle slot that is unstamped or holds another scale;
                            // then the idle stamped slot whose getDist from the view is largest;
                            // finally slot 0. Adding 3 keeps 0 free to mean not yet chosen.
                            for(int idx = 0; idx < this.mapCache.length; idx++) {
                              if(this.mapCache[idx].httpState == false &&
                                    ((this.mapCache[idx].getTime() == -1)) ) {
                                 wkrecord_no = idx +3;
                                 break;
                              }
                            }
                            if(wkrecord_no == 0) {
                              for(int idx = 0; idx < this.mapCache.length; idx++) {
                                if(this.mapCache[idx].httpState == false &&
                                    ((this.mapCache[idx].getTime() == -1) || (this.mapCache[idx].getScale() != layers[layer].scale)) ) {
                                   wkrecord_no = idx + 3;
                                   break;
                                }
                              }
                            }
                            if(wkrecord_no == 0) {
                            	 for(int idx = 0; idx < this.mapCache.length; idx++) {
                            		 if((this.mapCache[idx].httpState == false) &&
                            				 (this.mapCache[idx].getTime() != -1)) {
                            			 double dist = mapCache[idx].getDist(this.topLeft, with, hegiht, SIZE);
                            			 if(wkcmpdist < dist) {
                            				 wkcmpdist = dist;
                            				 wkrecord_no = idx + 3;
                            			 }
                            		 }
                            	 }
                            	 if(wkrecord_no == 0) {
                            		 wkrecord_no = 3;
                            	 }
                            }
                        	 // 対象のオブジェクトは破棄する
                        	 infocache.remove(mapCache[wkrecord_no - 3].getKey());
                        	 // The slot's old image is removed from storage as well, after its key
                        	 // left infocache, so nothing still points at it when the slot is
                        	 // reused.
                        	 mapCache[wkrecord_no - 3].removeImage(wkcontext);

                            // A layer that cannot be selected ends the loader thread immediately
                            // with -1.
                            if(!layers[layer].select_ok) {
                                  return -1;
                            }
                            // Marks the slot busy so no later pass picks it before the worker
                            // stamps it.
                            mapCache[wkrecord_no - 3].httpState = true;
                            t.setRecordNo(wkrecord_no);
                            wkmaprec.addElement(t);
                            // A batch stops at tilesize; the remaining tiles wait for a later
                            // pass.
                            if(wkmaprec.size() >= this.tilesize) {
                            	break;
                            }
                        }
                    }
                }
                // canvas の再書き込み

                if(cache_ok) {
                	// Cache hits only need a repaint. The batch then goes to getHttpTile, which
                	// finds a free worker slot because checkThread saw one at the start of the
                	// pass and only this loop fills slots.
                	this.repaint = true;
                }
                // 非同期でマップ情報を取得する
                this.getHttpTile(wkmaprec);
                wkmaprec = null;
            }

            if(this.stopGetMap == false) {
                 break;
            }

            // アプリからのスケール切り替え
            // リスト内容が変更された時だけ変更判定に入るようにする
            if( m_old_centerScaleList != m_centerScaleList ) {
               // The check runs once per new array. With more than 12 scales, a non-b1 layer whose
               // scale is missing flags m_scaleChange and ends the thread; draw then rebuilds
               // through resetCenter, which picks a listed scale and restarts loading.
               m_old_centerScaleList = m_centerScaleList;
               if(m_old_centerScaleList != null && m_old_centerScaleList.length > 12) {
              	  LayerInfo layerInfo = layers[layer];
              	  if( layerInfo != null && !layerInfo.type.equals("b1") ) {
                        int [] wkcenterScaleList = m_old_centerScaleList;
                        for (i=0;i<wkcenterScaleList.length;i++){
                        	if (wkcenterScaleList[i] == layerInfo.scale){
                        		break;
                        	}
                        }
                        if( i == wkcenterScaleList.length ) {
                            this.m_scaleChange = true;
                            this.repaint = true;
                            return 0;
                        }
              	  }
              }
            }
            if(wkerror) {
                try {
                    Thread.sleep(100);
                } catch( Exception e) {
                }
                continue;
            }

            // With no pending retry, a set savePos skips one sleep; otherwise the loop waits 100
            // ms before the next pass.
            if(InstructionGetMap == false) {
                if(savePos ) {
                	savePos = false;
                	continue;
                }

                try {
                    Thread.sleep(100);
                } catch( Exception e) {
                }
            }
        }
        return 0;
	}

	public LayerInfo getNowLayer () {
        return layers[layer];
    }

    public Coordinate getMapCenter(){
         // Unprojects the world pixel at the screen centre. Integer halving means a 721-pixel
         // width uses an offset of 360.
         return  layers[layer].log2LatLon(new DoublePoint(topLeft.x+with/2,topLeft.y+hegiht/2));
    }

    public GeoPoint getCenter() {
            // Refreshes centerPos as a side effect, then rounds it to E6 units half up.
            GeoPoint center = new GeoPoint();

            centerPos = getMapCenter();
            double xx=centerPos.lat*1E6;
            double yy=centerPos.lon*1E6;

            BigDecimal bi = new BigDecimal(xx);
            double x2 = bi.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();

            BigDecimal bi2 = new BigDecimal(yy);
            double y2 = bi2.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
            center.m_latitudeE6 =(int)x2;
            center.m_longitudeE6 = (int)y2;

        return center;
    }

	/**
	 * Starts a worker for the batch in the first free slot and returns true. It returns false,
	 * starting nothing, for an empty batch or when both slots are busy.
	 */
	private boolean getHttpTile(Vector maprec){
        if(maprec.size() == 0) {
            return false;
        }

		int size = this.tileRevThread.length;
        for(int i=0; i < size; i++) {
            if(this.tileRevThread[i] == null) {
                this.tileRevThread[i] = new TileRevThread(maprec, i);
                this.tileRevThread[i].start();
                return true;
            }
        }
        return false;
	}

	/**
	 * Worker that downloads one batch of tiles in a single request, decodes each image into its
	 * tile and cache slot, then stamps the slots and frees its worker slot. m_tileRevState tracks
	 * progress: 1 while requesting, 2 once the response arrives, 3 when the images are built, and
	 * 4 while the batch is released.
	 */
	public class TileRevThread extends Thread {
        Vector m_maprec;
        int m_no;
        boolean m_tileRevStop = false;
        HttpClient m_tileRevHc = null;
        int m_tileRevState = 0;

        public int getRevState() {
            return m_tileRevState;
        }

        /**
         * Marks every tile in the batch as in flight before the thread starts, so the loader's
         * next pass does not select them again.
         */
        TileRevThread(Vector maprec, int no) {
            Tile wktile;
            int size = maprec.size();
            for(int i = 0; i < size; i++) {
                wktile = (Tile) maprec.elementAt(i);
                wktile.httpState = true;
            }
            this.m_maprec = maprec;
            this.m_no = no;
        }

        public void stopRevThread() {
            // Sets the stop flag checked between steps and clears the HTTP client. It then
            // releases the batch's cache slots and tiles so they can be chosen again; the batch
            // list is emptied and dropped, so run finds nothing left to stamp.
            this.m_tileRevStop = true;

            if(this.m_tileRevHc != null) {
                this.m_tileRevHc.clear();
            }
            Tile wktile;
            int size, i;
            try {
            	if(this.m_maprec != null) {
                     size = m_maprec.size();
                     for(i = 0; i < size; i++) {
                       wktile = (Tile) m_maprec.elementAt(i);
                       mapCache[wktile.getRecordNo() - 3].httpState = false;
                       wktile.httpState = false;
                     }
                     this.m_maprec.removeAllElements();
                     this.m_maprec = null;
            	}
            } catch(Exception e) {
            }
            return;
        }

        public void run() {
            // A failed fetch returns early only when the worker was stopped. Otherwise the batch
            // is still stamped and released below, so tiles that still lack images are picked up
            // by a later loader pass.
            boolean bl = getHttpTile(this.m_maprec);
            try {
                if( bl == false) {
                    if(this.m_tileRevStop) {
                        return;
                    }
                }

                this.m_tileRevState = 4; //地図情報処理中
                Tile wktile;
                int size, i;
                long uptime;
                size = this.m_maprec.size();

                for(i = 0; i < size; i++) {
                    wktile = (Tile) this.m_maprec.elementAt(i);
                    // Each slot gets the current time, which moves it out of the never-stamped
                    // class and makes it eligible for distance-based eviction.
                    uptime = System.currentTimeMillis();
                    mapCache[wktile.getRecordNo() - 3].setTime(uptime);
                    mapCache[wktile.getRecordNo() - 3].httpState = false;
                    wktile.httpState = false;
                }
	            this.m_maprec.clear();
            } catch(Exception e) {
            }

            // Frees this worker's slot, so checkThread lets the loader send another batch.
            if(tileRevThread != null && tileRevThread.length > m_no) {
            	tileRevThread[this.m_no] = null;
            }
            this.m_maprec = null;
        }

        /**
         * Builds one request for the whole batch from the current layer, fetches it and parses the
         * reply into the tiles. It returns true for an empty batch and false on any failure or
         * stop request.
         */
        private boolean getHttpTile(Vector maprec){
            Tile wkt;
            String url;
            String wkid="";
            LayerInfo li=null;
            String wktype="";
            String type="png";
            String okstyle = "";
            int scid = 0;

            try{
                if(maprec.size() == 0){
                    return true;
                }

            	// For the raster service the layer type picks the request mode and output format:
            	// photo and hybrid request jpg, everything else png. Metro layers pass their scid
            	// unchanged; the other types convert it through scidturn.
            	if(MapCtl.this.maptype.equals("hd-mobile")){
            		wktype = MapCtl.this.maptype;
            		li = MapCtl.this.getNowLayer();
            		type = "png";

                   	if(li.type.equals("map"))
                   			scid = scidturn(li.scid);

                   	if(li.type.equals("photo")){
                   		wktype = "photo";
               			type = "jpg";
                   		scid = scidturn(li.scid);
                   	}else if(li.type.equals("b1")){
                   		scid = scidturn(li.scid);
                   		wktype = "map-b1";
               			scid = scidturn(li.scid);
                   	}else if(li.type.equals("metrob1")){
                   		wktype = "metro-b1";
               			scid = li.scid;
                   	}else if(li.type.equals("metrob2")){
                   		wktype = "metro-b2";
               			scid = li.scid;
                   	}else if(li.type.equals("metrob3")){
                   		wktype = "metro-b3";
               			scid = li.scid;
                   	}else if(li.type.equals("osm")){
                   		wktype = "osm";
               			scid = scidturn(li.scid);
                   	}else if(li.type.equals("hybrid")){
                   		wktype = "hybrid";
                   		type = "jpg";
               			scid = scidturn(li.scid);
                   	}
            	}else{
                      // Other map types are vector styles: the style is sent URL-encoded, and the
                      // mode is the map type itself.
                      okstyle = MapCtl.this.mstyle;
                      li = MapCtl.this.getNowLayer();
                      wktype = MapCtl.this.maptype;
              			scid = scidturn(li.scid);
            	}

                int size = maprec.size();

                for(int i = 0; i < size; i++){
                    wkt = (Tile)maprec.elementAt(i);
                    wkt.start();

                    // Wraps tile_x into 0..maxTileX, changing the tile's own id. With maxTileX 7,
                    // an id of 9 becomes 1 and -1 becomes 7.
                    do{
                    	if (wkt.tile_x > li.maxTileX ){
                    		wkt.tile_x -= (li.maxTileX + 1);
                    	}else if (wkt.tile_x < 0){
                    		wkt.tile_x += (1 + li.maxTileX);
                    	}else{
                    		break;
                    	}
                    }while(true);

                    // osm requests carry the tile as x and y query parameters. Other modes join
                    // ids as x_y separated by commas, for example 3_5,4_5.
                    if(wktype.equals("osm")){
                        wkid =  "x=" + wkt.tile_x +"&y="+ wkt.tile_y;
                    }else{
                    	if (wkid.equals("")){
                    		wkid = wkt.tile_x + "_" + wkt.tile_y;
                    	}else{
                    		wkid = wkid + "," + wkt.tile_x + "_" + wkt.tile_y;
                    	}
                    }
                }
            }catch(Exception e){
                return false;
            }

            url="";

            // An encoding failure sends an empty style rather than aborting the request.
            if(!okstyle.equals("")){
                try{
                    okstyle = URLEncoder.encode(okstyle,"UTF-8");
                }catch(UnsupportedEncodingException e){
                	okstyle ="";
                }
            }
            // Photo and hybrid layers whose z is below 11 are requested at fixed level 25 in photo
            // mode. osm goes to its own fixed host. Everything else uses MAP_URL with the computed
            // z.
            if( (wktype.equals("photo") || wktype.equals("hybrid")) && scid < 11){
            	url = MapCtl.this.MAP_URL + "?code="+ wkid + "&z=" + 25+ "&output=" + type+ "&mode=" +"photo" + "&style=" + okstyle + "&seamless=off";
            }else if(wktype.equals("osm")){
            	url = "http://m.map.c.yimg.jp/m?mode=osm&r=1&"+wkid+"&z="+scid;
            }else{
            	url = MapCtl.this.MAP_URL + "?code="+ wkid + "&z=" + scid+ "&output=" + type + "&mode="+wktype + "&style=" + okstyle + "&seamless=off";
            }
            // A stop requested while the URL was being built aborts before any network call.
            if(this.m_tileRevStop){
            	return false;
            }

            this.m_tileRevState = 1;
            InputStream in = null;
            this.m_tileRevHc = new HttpClient();

            in = this.m_tileRevHc.httpGet(url);

            this.m_tileRevState = 2;
            // A null stream means the request failed; the client is cleared and the fetch reports
            // failure.
            if(in == null) {
                this.m_tileRevHc.clear();
                this.m_tileRevHc = null;
                return false;
            }

            if(this.m_tileRevStop) {
            	this.m_tileRevHc.clear();
                this.m_tileRevHc = null;
            	return false;
            }

            //マップデータ作製
            if(wktype.equals("osm")){
            	// osm replies are a single bare image; other replies use the counted multi-tile
            	// format read by createTiles.
            	if(!createOsmTileImg(in, maprec)) {
                    this.m_tileRevHc.clear();
                    this.m_tileRevHc = null;
                    return false;
                }
            }else{
               	if(!createTiles(in, maprec)) {
                    this.m_tileRevHc.clear();
                    this.m_tileRevHc = null;
                    return false;
               	}
            }

            this.m_tileRevState = 3; // 地図情報取得処理完了

            try{
                in.close();
            }catch(Exception e) {
               e.printStackTrace();
            }
            in = null;

            this.m_tileRevHc.clear();
            this.m_tileRevHc = null;

            return true;
        }

        private int scidturn(int scid) {
    		// Reverses the 0..20 index, returning 21 minus scid: scid 0 gives 21 and scid 20 gives
    		// 1. Values outside 0..20 throw ArrayIndexOutOfBoundsException.
    		final int m_soeji[] = {21,20,19,18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3,2,1};

    		return m_soeji[scid];
    	}

        public boolean createTiles(InputStream in, Vector maprec){

            // The reply starts with a two-byte little-endian tile count, so bytes 03 00 give 3. A
            // short read is ignored here; if nothing arrives, the count is 0 and the parse
            // succeeds with no tiles.
            byte[] b = new byte[2];

            try {
                readFully(in, b);
            } catch(Exception e){
            }

            short datanum = (short)(((b[1] & 0xFF)<<8)+((b[0] & 0xFF)));
            b = null;

            return getDataPart(in,maprec,datanum);
        }

        // 配列が満ちるか回答が終わるまで読む (1回の read は求めたより少なく返すことがある)
        private int readFully(InputStream in, byte[] b) throws IOException {
            // Returns the count actually read, which is less than b.length only at end of stream;
            // callers compare it with the length they asked for.
            int total = 0;
            int len;
            while(total < b.length && (len = in.read(b, total, b.length - total)) != -1) {
                total += len;
            }
            return total;
        }

        //以降Tile分解処理
        public boolean getDataPart(InputStream in, Vector maprec, int datanum) {
            // Each tile record is a two-byte little-endian header length, that many header bytes
            // (read and discarded), a four-byte little-endian image length, then the image bytes.
            // Records map to batch entries by position, so a reply with more records than the
            // batch fails.
            int rsize, len;
            int idx4,idx3,idx2,idx1;
            byte[] b = null;

            try{
                for(int i = 0; i < datanum; i++){
                    if(this.m_tileRevStop) {
                        return false;
                    }
                    if(maprec.size() <= i) {
                        return false;
                    }

                    rsize = 2;
                    b = new byte[rsize];
                    len = readFully(in, b);
                    if(rsize != len){
                        return false;
                    }

                    short datahsize = (short)(((b[1] & 0xFF)<<8)+((b[0] & 0xFF)));

                    // The header length is a signed short, so a value over 32767 becomes negative;
                    // the array allocation then throws, and the catch turns that into failure.
                    rsize = datahsize;
                    b = new byte[rsize];
                    len = readFully(in, b);
                    if(rsize != len){
                        return false;
                    }

                    rsize = 4;
                    b = new byte[rsize];
                    len = readFully(in, b);
                    if(rsize != len){
                        return false;
                    }

                    idx4 = rsize-1;
                    idx3 = rsize-2;
                    idx2 = rsize-3;
                    idx1 = rsize-4;

                    // Image length from four little-endian bytes: 00 10 00 00 gives 4096.
                    int imgsize = ((b[idx4] & 0xFF)<<24)+((b[idx3] & 0xFF)<<16)+((b[idx2] & 0xFF)<<8)+(b[idx1] & 0xFF);
                    b = null;

                    Tile wkt = (Tile)maprec.elementAt(i);

                    boolean r = createTileImg(in, wkt, imgsize);

                    if(!r){
                        return false;
                    }
                }
            }catch(Exception e){
                return false;
            }
            return true;
        }

        //画像作成
        public boolean createTileImg(InputStream in, Tile wkt, int wksize) {
            // Reads exactly wksize bytes and never more, so the next record stays in the stream.
            // With wksize 10000 the buffer starts at 8192, and after a full first read it shrinks
            // to the remaining 1808. A stream that ends early leaves fewer bytes, which are still
            // checked and decoded as they are.
            byte[] b;
            int len;
            int total_len = 0;
            byte[] wkbytes;
            ByteArrayOutputStream wkbaos;
            if(wksize <= 0) {
                return false;
            }

            try {
                wkbaos = new ByteArrayOutputStream();

                int deflen = 8192;
                if(deflen > wksize) {
                    deflen = wksize;
                }
                b = new byte[deflen];
                total_len = 0;

                while ( (len = in.read(b)) != -1 ) {
                    wkbaos.write(b, 0, len);

                    total_len += len;
                    if(wksize <= total_len) {
                        break;
                    }
                    if((wksize - total_len) < b.length) {
                        b = new byte[wksize - total_len];
                    }
                }

                b = null;
                wkbytes = wkbaos.toByteArray();
                wkbaos.close();
                wkbaos = null;

                if(wkbytes.length < 4) {
                    return false;
                }


                // Only data starting with a GIF, PNG or JPEG signature goes on to decoding.
                if((wkbytes[0] == 'G' && wkbytes[1] == 'I' && wkbytes[2] == 'F') ||
                   (wkbytes[1] == 'P' && wkbytes[2] == 'N' && wkbytes[3] == 'G') ||
                   (wkbytes[0] == (byte)0xFF && wkbytes[1] == (byte)0xD8)) {

                    // The tile's old image is released before the new one is decoded.
                    wkt.dispose();
                    Bitmap img = null;
                    try{
                    	BitmapFactory.Options options = new BitmapFactory.Options();
                    	// inPurgeable lets the platform reclaim the decoded pixels under memory
                    	// pressure on Android versions that honour it.
                    	options.inPurgeable = true;
                    	img = BitmapFactory.decodeByteArray(wkbytes,0,wkbytes.length, options);
                    } catch(IllegalArgumentException ie){
                        wkbytes = null;
                        return false;
                    }

                    // The tile is stored into its reserved slot, indexed by key, and its raw bytes
                    // are written to disk so initCacheFile can find them next time. A null decode
                    // still returns true, leaving the tile without an image for a later pass.
                    if(img != null) {
                        repaint = true;
                        wkt.setMapImage(img);
                        mapCache[wkt.getRecordNo() - 3].set(wkt);
                        if(maptype.equalsIgnoreCase("map")){
                           	mapCache[wkt.getRecordNo() - 3].setType(mstyle);
                        }

                        infocache.put(mapCache[wkt.getRecordNo() - 3].getKey(), mapCache[wkt.getRecordNo() - 3]);
                        MapCtl.this.write(mapCache[wkt.getRecordNo() - 3].getKey(), wkbytes);

                        img = null;
                   }
                    wkbytes = null;
                    return true;
                } else {
                    wkbytes = null;
                    return false;
                }
            } catch( Exception e ) {
            }
            return false;
        }

        //画像作成Osm用
        public boolean createOsmTileImg(InputStream in, Vector maprec) {
        	// Same decoding and caching as createTileImg, for a reply that carries one bare image.
        	// The batch must hold exactly one tile, and the whole stream is read to its end with a
        	// 1024-byte buffer.
        	byte[] b;
            int len;
            byte[] wkbytes;
            ByteArrayOutputStream wkbaos;
            final Tile wkt;

            try {
            	if(maprec == null){
            	return false;
            	}

            	if(maprec.size() != 1){
            	return false;
            	}
            	wkt = (Tile)maprec.elementAt(0);

                wkbaos = new ByteArrayOutputStream();

                int deflen = 1024;
                b = new byte[deflen];

                while ( (len = in.read(b)) != -1 ) {
                    wkbaos.write(b, 0, len);
                }

                b = null;
                wkbytes = wkbaos.toByteArray();
                wkbaos.close();
                wkbaos = null;

                if(wkbytes.length < 4) {
                    return false;
                }


                if((wkbytes[0] == 'G' && wkbytes[1] == 'I' && wkbytes[2] == 'F') ||
                   (wkbytes[1] == 'P' && wkbytes[2] == 'N' && wkbytes[3] == 'G') ||
                   (wkbytes[0] == (byte)0xFF && wkbytes[1] == (byte)0xD8)) {

                    wkt.dispose();
                    Bitmap img = null;
                    try{
                    	BitmapFactory.Options options = new BitmapFactory.Options();
                    	options.inPurgeable = true;
                    	img = BitmapFactory.decodeByteArray(wkbytes,0,wkbytes.length, options);
                    } catch(IllegalArgumentException ie){
                        wkbytes = null;
                        return false;
                    }

                    if(img != null) {
                        repaint = true;
                        wkt.setMapImage(img);
                        mapCache[wkt.getRecordNo() - 3].set(wkt);
                        if(maptype.equalsIgnoreCase("map")){
                           	mapCache[wkt.getRecordNo() - 3].setType(mstyle);
                        }

                        infocache.put(mapCache[wkt.getRecordNo() - 3].getKey(), mapCache[wkt.getRecordNo() - 3]);
                        MapCtl.this.write(mapCache[wkt.getRecordNo() - 3].getKey(), wkbytes);

                        img = null;
                   }
                    wkbytes = null;
                    return true;
                } else {
                    wkbytes = null;
                    return false;
                }
            } catch( Exception e ) {
            }
            return false;
        }
	}

	/**
	 * True when at least one of the two worker slots is empty.
	 */
	public boolean checkThread(){
		int size = this.tileRevThread.length;

        for(int i=0; i < size; i++) {
            if(this.tileRevThread[i] == null) {
                return true;
            }
        }

        return false;
	}

    public boolean chkmap(){
            return true;
    }

    /**
     * Counts the action for the throttled report, then rebuilds the tile grid.
     */
    public void resetCenter(){
        mapCount();
    	resetCenter( true );
    }

    /**
     * Same reversal as the worker's copy: returns 21 minus scid for 0..20.
     */
    public int scidturn(int scid) {
		final  int m_soeji[] = {21,20,19,18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3,2,1};

		return m_soeji[scid];
	}
    /**
     * Mirrors the mode chosen when the worker builds a request, without the output format or z.
     * With hd-mobile, layer types map to request modes, and map or unknown types stay hd-mobile;
     * any other maptype is returned unchanged.
     */
    public String getType(LayerInfo li){
    	String wktype="";
    	if(this.maptype.equals("hd-mobile")){
    		wktype = this.maptype;

           	if(li.type.equals("photo")){
            	wktype = "photo";
            }else if(li.type.equals("b1")){
            	wktype = "map-b1";
            }else if(li.type.equals("metrob1")){
               	wktype = "metro-b1";
            }else if(li.type.equals("metrob2")){
               	wktype = "metro-b2";
            }else if(li.type.equals("metrob3")){
               	wktype = "metro-b3";
            }else if(li.type.equals("osm")){
           		wktype = "osm";
            }else if(li.type.equals("hybrid")){
           		wktype = "hybrid";
            }
    	}else{
    		wktype = this.maptype;
    	}
    	return wktype;
    }

    /**
     * Rebuild entry point. It enforces the application scale list, ensures a centre exists,
     * switches vendor layer lists when checkIncMap changes, and recomputes topLeft so centerPos
     * sits at the screen centre. When bl is true, it also lays out the tiles again and restarts
     * loading.
     */
    public void resetCenter(boolean bl) {
        // app 切り替え用スケール Start
    	this.m_scaleChange = false;
        int wki;
        // Applies when there are more than 12 allowed scales and the layer type is not b1 or a
        // metro type. If the current scale is missing from the list, layer moves to the first
        // layer whose scale equals the list's first entry; if no layer matches, it stays as it is.
        if( m_centerScaleList != null && m_centerScaleList.length > 12   ) {
             LayerInfo layerInfo = layers[layer];
             if( layerInfo != null && !layerInfo.type.equals("b1") && !layerInfo.type.equals("metrob1") && !layerInfo.type.equals("metrob2") && !layerInfo.type.equals("metrob3")) {
               int [] wkcenterScaleList = m_centerScaleList;

               for (wki=0;wki<wkcenterScaleList.length;wki++){
               	if (wkcenterScaleList[wki] == layerInfo.scale){
               		break;
               	}
               }

               if( wki == wkcenterScaleList.length ) {
            	   for(wki=0; wki < layers.length; wki++) {
            		   layerInfo = layers[wki];
            		   if( wkcenterScaleList[0] == layerInfo.scale ) {
            			   layer = wki;
            			   break;
            		   }
            	   }
               }
             }
        }
        // app 切り替え用スケール End
        this.map_on = true;

        // A missing centre falls back to defpos.
        if(centerPos == null) {
            centerPos = this.defpos;
        }
        // When checkIncMap is true on alps, the list switches to the inc vendor, keeping the map
        // or osm type and using map for any other type. When it is false on inc, the list switches
        // back to alps with the same type. The layer index is kept across the swap.
        if(checkIncMap() && vendor.equals("alps")) {
            vendor ="inc";
            if( !layers[layer].type.equals("map") && !layers[layer].type.equals("osm")) {
                layers = LayerInfo.getLayers("map",vendor);
            } else {
                layers = LayerInfo.getLayers(layers[layer].type,vendor);
            }
        } else if(!checkIncMap() && vendor.equals("inc")) {
           vendor = "alps";
           layers = LayerInfo.getLayers(layers[layer].type,vendor);
        }

        // Example: a centre at world pixel (5000, 3000) on a 720x1280 canvas gives topLeft (4640,
        // 2360).
        DoublePoint p = layers[layer].latLon2Log(centerPos);
        topLeft =new DoublePoint(p.x-((double)with)/2, p.y-((double)hegiht)/2);

        if(bl) {
            setTiles();
        }
    }

    /**
     * Returns false for null and for any point strictly inside one of the seven latitude and
     * longitude boxes, and true everywhere else; a point exactly on a box edge counts as outside.
     * Example: latitude 40.0, longitude 140.0 falls in the fourth box and gives false.
     */
    public boolean checkIncMap(Coordinate pos) {
        if(pos == null) {
            return false;
        }
        if((pos.lat > 20.2 && pos.lat < 21.2 && pos.lon > 135.5 && pos.lon < 136.7 )||
          (pos.lat > 21.2 && pos.lat < 29.5 && pos.lon > 122.5 && pos.lon < 154.5) ||
          (pos.lat > 29.5 && pos.lat < 37.2 && pos.lon > 130.0 && pos.lon < 138.0) ||
          (pos.lat > 29.5 && pos.lat < 45.75 && pos.lon > 138.0 && pos.lon < 149.2) ||
          (pos.lat > 29.5 && pos.lat < 33.7 && pos.lon > 127.3 && pos.lon < 130.0) ||
          (pos.lat > 33.7 && pos.lat < 34.8 && pos.lon > 129.0 && pos.lon < 130.0) ||
          (pos.lat > 37.2 && pos.lat < 39.3 && pos.lon > 131.35 && pos.lon < 138.0)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean checkIncMap() {
        return checkIncMap(centerPos);
    }


    /**
     * Stops all loading first, so no worker writes into tiles being reset, then swaps the two tile
     * vectors. The previous set is kept in newtiles; the other set, now active, has its images and
     * request flags cleared for reuse by setTiles.
     */
    private void clearTiles(){
        this.endMapThread();
        Vector wktiles = this.tiles;
        this.tiles = this.newtiles;
        this.newtiles = wktiles;

        int size;
        Tile t;
        size = this.tiles.size();
        for (int i = 0; i < size; i++) {
            t = (Tile)tiles.elementAt(i);
            t.setMapImage(null);
            t.first_request = false;
            t.dispose();
        }
    }

    /**
     * Lays out the tile grid around topLeft and restarts the loader. Only split-type layers get a
     * layout; for other server types, the cleared tile list is left as it is before loading
     * restarts.
     */
    public void setTiles(){
        Tile t;
        this.clearTiles();

        int sx = 0;
        int sy = 0;
        int wkc_sx = 0;
        int wkc_sy = 0;
        int tilecount =0;
        int x,y;
        int size = tiles.size();

        if (layers[layer].srvtype.equals("yahoosplit")){
            double dgamenRight,dgamenTop,dgamenLeft;
            double dgamenCenterX,dgamenCenterY;
            DoublePoint centerTileId;
            DoublePoint wkcenterTopLeftPos;
            double dtiLeftId,dtiRightId,dtiTopId,dtiBottomId;

            // One extra column and row cover partial tiles at both edges. A 720x1280 canvas gives
            // xnum = ceil(2.8125) + 1 = 4 and ynum = 5 + 1 = 6.
            this.xnum = (int) Math.ceil((double)with/SIZE)+1;
			this.ynum = (int) Math.ceil((double)hegiht/SIZE)+1;

			// Server rows grow upward, so the vertical axis is flipped and the screen spans wky -
			// hegiht to wky in server space.
			double wky = topLeft.y * -1;
			dgamenRight  = topLeft.x + with;
     	    dgamenTop    = wky - hegiht;
			dgamenLeft   = topLeft.x;

     	    dgamenCenterX = (dgamenLeft + dgamenRight ) / 2;
    		dgamenCenterY = (dgamenTop  + wky  	    ) / 2;

    		// Server tile id that contains the screen centre.
    		centerTileId = new DoublePoint(
     	            Math.floor( dgamenCenterX / SIZE ),
     	            Math.floor( dgamenCenterY / SIZE ) );

    		wkcenterTopLeftPos = new DoublePoint(
                    Coordinate.round(( with     /2 ) + (centerTileId.x * SIZE - dgamenCenterX)),
                    Coordinate.round(( -hegiht/2 ) + (centerTileId.y * SIZE - dgamenCenterY)));

    		// An odd column count spreads evenly around the centre tile. An even count leans
    		// toward the side the centre is nearer: with xnum 4 (half 2), a centre more than 0.45
    		// of a tile into its tile gives ids c-1 to c+2, otherwise c-2 to c+1. Rows follow the
    		// same rule.
    		if( (xnum % 2) != 0 ) {
    	        double temp = Math.floor(xnum/2);
    	        dtiLeftId   = centerTileId.x - temp;
    	        dtiRightId  = centerTileId.x + temp;
    	    }
    		else {
    	        double temp = Math.floor(xnum/2);
    	        if( dgamenCenterX/SIZE - centerTileId.x > 0.45 ){
    	            dtiLeftId   = centerTileId.x - (temp-1);
    	            dtiRightId  = centerTileId.x + (temp);
    	        } else {
    	            dtiLeftId   = centerTileId.x - (temp);
    	            dtiRightId  = centerTileId.x + (temp-1);
    	        }
    	    }

    		if( (ynum % 2) != 0 ){
    	        double temp = Math.floor(ynum/2);
    	        dtiTopId     = centerTileId.y - temp;
    	        dtiBottomId = centerTileId.y + temp;
    	    } else {
    	        double temp = Math.floor(ynum/2);
    	        if( dgamenCenterY/SIZE - centerTileId.y > 0.45 ){
    	            dtiTopId     = centerTileId.y - (temp-1);
    	            dtiBottomId = centerTileId.y + (temp);

    	        } else {
    	            dtiTopId     = centerTileId.y - (temp);
    	            dtiBottomId = centerTileId.y + (temp-1);
    	        }
    	    }

            // Screen-grid tile index under the screen centre, on the unflipped world axis.
            wkc_sx = (int)Math.floor((topLeft.x+with/2)/SIZE);		// 画面中心のタイル番号
            wkc_sy = (int)Math.floor((topLeft.y+hegiht/2)/SIZE);

    	    // Finds the grid cell whose server id is the centre tile and offsets the grid start so
    	    // that cell lands on (wkc_sx, wkc_sy). The other columns and rows then take
    	    // consecutive server ids, with rows counting down from dtiBottomId.
    	    for( int y_idx=0; y_idx<ynum; y_idx++ ){
    	        for( int x_idx=0; x_idx<xnum; x_idx++ ){

    	            if( Coordinate.round(dtiLeftId+x_idx) == centerTileId.x && Coordinate.round(dtiBottomId-y_idx) == centerTileId.y ){
    	                sx = wkc_sx - x_idx;
    	                sy = wkc_sy - y_idx;
    	            }
    	        }
    	    }

    	    int t_y_idx=0;
    	    for( y=sy; y<sy+ynum; y++, t_y_idx++){
    	        int t_x_idx=0;

    	        int wkyy = (int) (y * SIZE - topLeft.y);

    	        for( x=sx; x<sx+xnum; x++, t_x_idx++){

    	            int wkxx = (int) (x * SIZE - topLeft.x);

    	            // Existing Tile objects are reused by position; new ones are appended only
    	            // when the grid needs more than the list holds.
    	            if(size <= tilecount){
    	            	t = new Tile(wkcontext,this,loadTileBitmap);
                    	tiles.addElement(t);
    	            }else{
                    	t = (Tile)tiles.elementAt(tilecount);
                    }

    	            tilecount++;
    	            t.Tileset(x,y,Coordinate.round(dtiLeftId+t_x_idx),Coordinate.round(dtiBottomId-t_y_idx),SIZE,layers[layer]);
    	        }
    		}
        }
        this.startMapThread();
    }

    /**
     * Eases the snapshot stretch over ten steps: t runs from -1 to 0 as count goes from 0 to 10,
     * and a = sqrt(1 - t*t) follows a quarter circle from 0 to 1. With nowscale 2000 and newscale
     * 1000, count 5 gives a of about 0.866 and factor of about 1.87; count 10 gives factor 2.
     */
    public void scaleanime(double xxg,double yyg,float cu){
        double t = -1+(count/10.0);
        double s = 1-(t * t);
        float a =(float)Math.sqrt(s);

        this.factor = (float) (1.0+(((float)this.nowscale/newscale)-1.0)*a);

        double w = bigimg.getWidth()*factor;
        double h = bigimg.getHeight()*factor;

        // Places the stretched snapshot; the expression simplifies to x = -(factor-1)(2*xxg -
        // with/2). With width 720, xxg 360 and factor 2, x is -360 and the snapshot spans -360 to
        // 1080.
        double wkx = (0-xxg)*factor+xxg-(xxg - (with/2))*(factor-1);
        double wky = (0-yyg)*factor+yyg-(yyg -(hegiht/2))*(factor-1);
        this.zoomx=xxg;
        this.zoomy=yyg;

        BigDecimal bi = new BigDecimal(wkx);
   	   	this.m_back_x = bi.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();

   	   	BigDecimal by = new BigDecimal(wky);
   	  	this.m_back_y = by.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();

        BigDecimal bw = new BigDecimal(w);
   	   	this.m_back_w = bw.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();

   	   	BigDecimal bh = new BigDecimal(h);
   	  	this.m_back_h = bh.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();

   	    // animeflg 0 resets the step counter; any other value advances it.
   	    if(animeflg == 0){
        	count = 0;
    	}else{
        	count += 1;
    	}
    }

    /**
     * Applies the current factor to the snapshot rectangle about (zx, zy), first taking a snapshot
     * if none has been taken since tiles were last drawn normally. toPixels uses the same
     * transform. Only animeflg 1 advances count here.
     */
    void tileZoom(double zx,double zy){
        old_layer = layer;

        if(this.first == 0){
        	this.newbigtile();
        	first= 1;
        }

        if(mapview != null)mapview.getYML();

        double w = bigimg.getWidth()*factor;
        double h = bigimg.getHeight()*factor;
        double wkx = (0-zx)*factor+zx-(zx - (with/2))*(factor-1);
        double wky = (0-zy)*factor+zy-(zy -(hegiht/2))*(factor-1);
        this.zoomx=zx;
        this.zoomy=zy;

        BigDecimal bi = new BigDecimal(String.valueOf(wkx));
   	   	this.m_back_x = bi.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();

   	   	BigDecimal by = new BigDecimal(String.valueOf(wky));
   	  	this.m_back_y = by.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();

        BigDecimal bw = new BigDecimal(String.valueOf(w));
   	   	this.m_back_w = bw.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();

   	   	BigDecimal bh = new BigDecimal(String.valueOf(h));
   	  	this.m_back_h = bh.setScale(0,BigDecimal.ROUND_HALF_UP).intValue();

   	   	this.repaint = true;

        if(animeflg == 0){
        	count = 0;
    	}else if(animeflg == 1){
        	count += 1;
    	}
    }

    /**
     * After a free zoom, snaps to the layer whose scale is closest to the current scale divided by
     * factor; factor 2 on scale 2000 targets 1000. When that layer differs, the snapshot is
     * stretched by the exact ratio, factor returns to 1 and the view is rebuilt on the new layer.
     * Returns true only in that case.
     */
    boolean startAutoZoom() {
       int wki;
       int index = -1;
       LayerInfo li;
       double wknew_scale;

       double d;
       double wknow_scale = this.getNowLayer().scale;
       // The starting best distance is the target's distance from the current scale, but index -1
       // makes the first layer win regardless, so a layer is always chosen when layers is
       // non-empty.
       d = Math.abs(this.getNowLayer().scale-((double)this.getNowLayer().scale)/factor);

       // 変化後の値に最も近いレイヤーを探す
       for(wki = 0; wki < layers.length; wki ++) {
          li = layers[wki];
          double dd;
          wknew_scale = li.scale;
          dd = Math.abs((float)wknew_scale - wknow_scale/factor);
          if( index == -1 || dd < d ) {
              d = dd;
              index = wki;
          }
       }
       // レイヤーが変更となった場合のみ、再描画
       if( layer != index ) {
          li = layers[index];
          factor = ((float)(1.0 + ((float)this.getNowLayer().scale/li.scale -1.0)));

          tileZoom(zoomx,zoomy);
          factor = 1;
          // 再描画
          layer = index;
          this.resetCenter();

          return true;
       } else {
          factor = 1;
          repaint = true;
       }
       return false;
    }

    /**
     * Always stops any running loader and its workers first, so at most one loader thread runs.
     * stopGetMap is set before start so the loop begins running.
     */
    public  void startMapThread() {
        this.endMapThread();

        this.loaderThread = new Thread(this);
        this.stopGetMap = true;
        this.loaderThread.start();
    }

    /**
     * Stops the loader first and waits for it, so it cannot start new workers, then stops, waits
     * for and frees both worker slots. Returns at once when no loader thread exists, leaving any
     * workers untouched.
     */
    public void endMapThread() {
        Thread th;
        int i;

        if(this.loaderThread == null) {
            return;
        }
        this.stopGetMap = false;

        th = this.loaderThread;
        this.loaderThread = null;

        try {
            th.join();
        } catch( Exception e ) {
        }

		int size = this.tileRevThread.length;
        for(i = 0; i < size; i++) {
            if(this.tileRevThread[i] != null) {
                try {
                    this.tileRevThread[i].stopRevThread();
                    this.tileRevThread[i].join();
                } catch( Exception e ) {
                }
            }
            this.tileRevThread[i] = null;
        }
    }

	/**
	 * Stops loading, then either switches to photo layers with a rebuild or goes back to map
	 * layers with no preferred scale.
	 */
	public void setSatellite(boolean reset) {
		this.endMapThread();
		if(reset){
			this.packageto("photo",true);
		}
		else{
			this.packageto("map",0);
		}
		return;
	}

	/**
	 * Switches the map type while trying to keep the current layer's scale, and returns early for
	 * photo when photoflg is set. Inside the inc area any type other than osm becomes map; outside
	 * it the vendor becomes alps.
	 */
	public void packageto(String type,boolean reset){
        this.bigimg = null;
        if(type.equals("photo") && this.photoflg) {
            return;
        }

        this.maptype = "hd-mobile";

        if(type.equals("osm")){
        	this.tilesize = OSMTILESIZE;
       	}else{
       		this.tilesize = TILESIZE;
       	}

        int scale = defscale;
        if(!checkIncMap()) {
        	vendor = "alps";
        }else if(!type.equals("osm")){
        	type ="map";
                	}
        	layers = LayerInfo.getLayers(type,vendor);

    	if(layers != null){
    		// The layer index is clamped to the new list before its scale is read.
    		if (layers.length <= layer){
    			layer = layers.length-1;
    			scale = layers[layer].scale;
    		}else{
    			scale = layers[layer].scale;
    		}
    	}

        this.setScale(scale);
        // If setScale landed on an unselectable layer, the list is reloaded and the scale applied
        // again.
        if(!layers[layer].select_ok) {
        	layers = LayerInfo.getLayers(type,vendor);
            this.setScale(scale);
        }

        if(reset){
        	this.resetCenter();
        }
    }

	/**
	 * Always rebuilds the view; scl is a preferred scale, with 0 meaning none.
	 */
	public void packageto(String type,int scl){
		if(mapview != null)mapview.getYML();
		this.packageto(type, true,scl);
	}

	/**
	 * Switches to a vector style. It sets maptype and mstyle, which then drive request URLs and
	 * cache keys, loads map layers for the current vendor, keeps the current layer's scale and
	 * rebuilds.
	 */
	public void pacakagestyle(String mtype,String style,int scl){
		this.maptype = mtype;
		this.mstyle = style;
		this.bigimg = null;
		this.tilesize = VECTORSIZE;
		if(maptype.equals("photo") && this.photoflg){
			return;
		}

		layers = LayerInfo.getLayers("map",vendor);

        if(mapview != null)mapview.getYML();

        int scale = defscale;

    	if(layers !=null){
    		scale=layers[layer].scale;
    	}

        this.setScale(scale);

		this.resetCenter();
	}

	/**
	 * Picks the new layer's scale: the exact scl when it is positive and present, otherwise the
	 * first scale not below the current one. Example: with scales 500, 1000 and 2000, an old scale
	 * of 800 gives 1000, while an old scale of 5000 gives 2000, the last value the loop reached.
	 */
	public void packageto(String type,boolean reset,int scl){

	        this.bigimg = null;
	        this.maptype = "hd-mobile";
	        this.tilesize = TILESIZE;

	        if(type.equals("osm")){
	        	this.tilesize = OSMTILESIZE;
	       	}else{
	       		this.tilesize = TILESIZE;
	       	}

	        int oldscale = defscale;
	        if(!checkIncMap()) {
	        	vendor = "alps";
	        }else{
	        	vendor = "inc";
	        	if(!type.equals("osm"))
	        		type ="map";
	        	// inc_defscale is used only when no layer list exists yet.
	        	oldscale = inc_defscale;
	        }

	    	if(layers != null){
	    		oldscale=layers[layer].scale;
	    	}

	        layers = LayerInfo.getLayers(type,vendor);
	        int scale = layers[0].scale;


	        boolean found = false;
	        if(layers != null){
    	        if (scl > 0){
    	        	for(int i = 0; i<layers.length;i++){
    	        		scale = layers[i].scale;
    	        		if(layers[i].scale==scl) {found = true;break;}
    	        		}
    	        	}

    	        if(found == false){
    	        	for(int i = 0; i<layers.length;i++){
    	        		scale = layers[i].scale;
    	        		if(layers[i].scale >= oldscale) break;
    	        		}
    	        	}
	        }

	        this.setScale(scale);
	        if(!layers[layer].select_ok) {
	        	layers = LayerInfo.getLayers(type,vendor);
	            this.setScale(scale);
	        }

	        if(reset)
	        	this.resetCenter();
	}

    /**
     * Returns the scaleline of the last layer whose scale equals the current one, or 0 if none
     * matches.
     */
    public int getScale(){
    	int scalebar = 0;
    	int scale = layers[layer].scale;

    	for(int i = 0; i<layers.length;i++){
    		if(layers[i].scale == scale){
    			scalebar = layers[i].scaleline;
    		}
    	}
    	return scalebar;
    }

    /**
     * The level is one-based, while layer ids are zero-based. Among layers with that id, the one
     * whose org is nearest centerPos wins, and the view is rebuilt each time a nearer one is
     * found. No match leaves the layer unchanged.
     */
    public void setZoom2(int level) {
        int sc = level - 1;
        // スケールが一致するものの中で最も近いものをセット
        double dst;
        double d = Integer.MAX_VALUE;
        for(int i = 0; i < layers.length; i++) {
          if(layers[i].id == sc) {
            dst = layers[i].org.distance(centerPos);
            if(dst < d) {
              layer = layers[i].id;
              d = dst;
              this.resetCenter();
            }
          }
        }
    }

    /**
     * Picks the first layer whose scale exceeds the request. When none is larger, an exact match
     * is taken instead. With scales 500, 1000 and 2000, a request of 1000 gives 2000, 2000 gives
     * 2000, and 2500 changes nothing. The view is not rebuilt.
     */
    public void setApproximateScale(int scale){
        int i;

        // 指定スケールより大きい最初のスケールをセット
        for(i=0; i<layers.length; i++){
        	if(layers[i].scale > scale ){
            	layer = layers[i].id;
            	return;
             }
        }

        if(i >= layers.length){
            for(i=0; i<layers.length; i++){
            	if(layers[i].scale >= scale ){
            		layer = layers[i].id;
            		return;
            	}
            }
        }
        return;
    }

    /**
     * Prefers layers with exactly this scale, choosing the one whose org is nearest centerPos.
     * Without an exact match it takes the first layer whose scale is at least the request; if
     * there is none, layer is left unchanged. The view is not rebuilt.
     */
    public void setScale(int scale){
        double dst;
        double d = Integer.MAX_VALUE;
        int i;

        // スケールが一致するものの中で最も近いものをセット
        for(i=0; i<layers.length; i++){
        	if(layers[i].scale == scale){
                	dst = layers[i].org.distance(centerPos);

                	if(dst < d){
                    	layer = layers[i].id;
                    	d = dst;
               		}
        	}
        }

        if(d == Integer.MAX_VALUE){
            for(i=0; i<layers.length; i++){
            	if(layers[i].scale >= scale){
            		layer = layers[i].id;
            		return;
            	}
            }
        }
        return;
    }

    /**
     * Guards the index, returning 0 when layer is beyond the list.
     */
    public int getNowScale() {
        if(layer < layers.length) {
            return layers[layer].scale;
        }
        return 0;
    }

    /**
     * Same conversion as tochpoint, but it first builds topLeft from centerPos when no layout
     * exists yet, and it rounds through the decimal string of each value.
     */
    public GeoPoint fromPixels(int x, int y) {
    	if(this.topLeft == null){
    		DoublePoint p = layers[layer].latLon2Log(centerPos);
    		this.topLeft =new DoublePoint(p.x-((double)with)/2, p.y-((double)hegiht)/2);
    	}

    	GeoPoint p = new GeoPoint();
    	Coordinate latlon = this.getNowLayer().log2LatLon(new DoublePoint(topLeft.x+x,topLeft.y+y));

    	double xx=latlon.lat*1E6;
    	double yy=latlon.lon*1E6;

    	BigDecimal bi = new BigDecimal(String.valueOf(xx));
    	double x2 = bi.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();

    	BigDecimal bi2 = new BigDecimal(String.valueOf(yy));
    	double y2 = bi2.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
    	p.m_latitudeE6 =(int)x2;
        p.m_longitudeE6 = (int)y2;

       return p;
    }

    /**
     * Converts meters to screen pixels at the view centre. Meters per pixel come from the distance
     * between the centre pixel and its right neighbour, recomputed only when the layer scale
     * changes, then rounded to two decimals half down. With 1.234 m per pixel, 100 m gives 100 /
     * 1.23, about 81.3 pixels.
     */
    public float metersToEquatorPixels(float meters) {
    	//ScalCircle用実装
        Coordinate wk1;
        Coordinate wk2;
        float px2 = 0;

        if(this.circlescale != layers[layer].scale || this.circlescale == 0) {
    		if(this.topLeft == null){
    			DoublePoint p = layers[layer].latLon2Log(centerPos);
    			this.topLeft =new DoublePoint(p.x-((double)with)/2, p.y-((double)hegiht)/2);
    		}
            wk1 = layers[layer].log2LatLon(new DoublePoint((topLeft.x+with/2),(topLeft.y+hegiht/2)));
            wk2 = layers[layer].log2LatLon(new DoublePoint((topLeft.x+1+with/2),(topLeft.y+hegiht/2)));
            this.px = wk1.distance(wk2);
        }

        BigDecimal bi = new BigDecimal(this.px);
        float y3 = bi.setScale(2,BigDecimal.ROUND_HALF_DOWN).floatValue();

        px2 = meters/y3;
        this.circlescale = layers[layer].scale;

        return px2;
     }

     /**
      * Converts a geographic point to a screen pixel. While a zoom stretch is active (factor not
      * 1), the point is projected with old_layer and put through the same stretch about (zoomx,
      * zoomy) as the snapshot, so overlays stay aligned with it. Results are rounded half up.
      */
     public Point toPixels(GeoPoint in, Point out){
    	// 投影機能

      		if(this.topLeft == null){
      			DoublePoint p = layers[layer].latLon2Log(centerPos);
      			this.topLeft =new DoublePoint(p.x-((double)with)/2, p.y-((double)hegiht)/2);
      		}

    	 Coordinate latlon = new Coordinate();
    	 latlon.lat=in.m_latitudeE6/1E6;
    	 latlon.lon=in.m_longitudeE6/1E6;
    	 DoublePoint p2;
    	 Point pe = (out != null) ? out : new Point();
    	 double x,y;

    	 if(this.factor != 1){
    		 p2 = layers[old_layer].latLon2Log(latlon);
    		 x=p2.x-topLeft.x;
    		 y=p2.y-topLeft.y;
    		 x =(x-zoomx)*factor+zoomx-(zoomx - (with/2))*(factor-1);
    	     y =(y-zoomy)*factor+zoomy-(zoomy - (hegiht/2))*(factor-1);
    	 }else{
    		 p2 = this.getNowLayer().latLon2Log(latlon);
    	     x=p2.x-topLeft.x;
    	     y=p2.y-topLeft.y;
    	 }

    	 BigDecimal bi = new BigDecimal(String.valueOf(x));
    	 double xx = bi.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();

    	 BigDecimal bi2 = new BigDecimal(String.valueOf(y));
    	 double yy = bi2.setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue();
    	 pe.x=(int)xx;	//四捨五入
    	 pe.y=(int)yy;	//四捨五入

    	 return pe;
     }

     /**
      * Treats in as a world pixel. Adding 0.5 and truncating rounds positive values to the nearest
      * pixel, while negatives truncate toward zero, so -2.3 becomes -1.
      */
     public Point toPixels(Point in, Point out){
    	 Point pe;
    	 if(out != null){
    		 pe= out;
    	 }else{
    		 pe=new Point();
    	 }

    	 double dx = in.x;
    	 double dy = in.y;
    	 double x,y;

    	 if(this.factor != 1){
    		 x = dx - topLeft.x;
    		 y = dy - topLeft.y;
    		 x =(x-zoomx)*factor+zoomx-(zoomx - (with/2))*(factor-1);
    	     y =(y-zoomy)*factor+zoomy-(zoomy - (hegiht/2))*(factor-1);
       	 }else{
       		 x = dx - topLeft.x;
    		 y = dy - topLeft.y;
    	 }

    	 x += 0.5;
    	 pe.x = (int)x;
    	 y += 0.5;
    	 pe.y = (int)y;

    	 return pe;
     }

     /**
      * Returns the world pixel of a geographic point in the current layer, rounded the same way.
      */
     public Point toWorldPixels(GeoPoint in, Point out){
    	 Point pe;
   	 	 	if(out != null){
    		 pe= out;
    	 }else{
    		 pe=new Point();
    	 }

    	 Coordinate latlon = new Coordinate();
    	 latlon.lat=in.m_latitudeE6/1E6;
    	 latlon.lon=in.m_longitudeE6/1E6;

   		 DoublePoint p = this.getNowLayer().latLon2Log(latlon);

    	 p.x += 0.5;
    	 pe.x=(int)p.x;
    	 p.y += 0.5;
    	 pe.y=(int)p.y;

        return pe;
     }

    /**
     * Truncates the fractional world position.
     */
    public Point getTopLeftWorldPixels() {
            Point p = new Point();
            p.x=(int)this.topLeft.x;
            p.y=(int)this.topLeft.y;
            return p;
        }
    public int underground(){
    	return this.m_centerEnableB;
    }

    /**
     * マップ座標に対するタイルIDと表示位置を返す
     *
     * @param x x座標
     * @param y y座標
     */
    public int[] getTileIdPos(int x, int y) {
    	// Finds the first tile whose box contains the screen point, edges included, and returns
    	// {tile_x, tile_y, layer level, x offset in tile, y offset in tile}. Ids and offsets stay
    	// 0 when no tile covers the point. Example: point (300, 100) with a tile at screen (256,
    	// 0) gives offsets 44 and 100.
    	int[] i = new int[5];
    	int wkx = 0;
    	int wky = 0;
    	int leftx =0;
    	int lefty=0;
        int tileid_x = 0;
        int tileid_y = 0;
        int tileid_z = 0;
        Tile t;

        //マップのX,Y
    	Enumeration e = tiles.elements();

    	while (e.hasMoreElements() ) {
    		t = (Tile)e.nextElement();
    	    wkx = (int)(t.x * SIZE - topLeft.x);
    	    wky = (int)(t.y * SIZE - topLeft.y);

    	    if( wkx > x || wkx + SIZE < x || wky > y || wky + SIZE < y ) {
    	        continue;
    	    }
    	    tileid_x = t.tile_x;
    	    tileid_y = t.tile_y;
    	    leftx = x - (int)(t.x * SIZE - topLeft.x);
     	    lefty = y - (int)(t.y * SIZE - topLeft.y);
     	    break;
    	}

    	//ズームレベル
    	tileid_z = layers[layer].level;

    	i[0] = tileid_x;	// X
        i[1] = tileid_y;	// Y
        i[2] = tileid_z;	// Level
        i[3] = leftx;
        i[4] = lefty;

    	return i;
    }

    /**
     * Always returns 0.
     */
    public int setZoom(int zoomLevel) {
    	this.setZoom2(zoomLevel);
        return 0;
    }
    /**
     * Copies the E6 values into the existing centerPos object, so 12345678 becomes 12.345678
     * degrees, and records them. It then drops the zoom snapshot and rebuilds the view. Null is
     * ignored.
     */
    public void setCenter(GeoPoint center){
    	if(center == null){
    		return;
    	}
    	centerPos.lat=center.m_latitudeE6/1E6;
    	centerPos.lon=center.m_longitudeE6/1E6;
    	this.yuzalatlon.lat = centerPos.lat;
        this.yuzalatlon.lon  = centerPos.lon;
   		this.mapxml = true;
   		this.bigimg = null;
   		this.resetCenter();
    }

    public  int[] getsenterScale(){
    	return m_centerScaleList;
    }

    /**
     * Returns the current layer's type, not the maptype field.
     */
    public String getMaptype(){
    		return this.layers[layer].type;
    }

	/**
	 * Zooms in about a screen point. The point's lat/lon goes into m_scale_center after
	 * startZoomin() has cleared it, and setNewLayerTile later makes it the centre.
	 */
	public boolean startZoomin(int sc_x, int sc_y) {
	  	if(!this.startZoomin()) {
	    	return false;
	    }
		DoublePoint wkcenter = new DoublePoint(this.topLeft.x + sc_x, this.topLeft.y + sc_y);
	    this.m_scale_center = layers[layer].log2LatLon(wkcenter);
		if(mapview != null)
			mapview.getYML();
		return true;
	}

    /**
     * Builds the zoom ladder: layers in order, with consecutive equal scales collapsed to the one
     * whose org is nearest the centre. The target is the entry before the last one matching the
     * current scale, so ladder scales 500, 1000 and 2000 with a current 1000 target 500. Fails at
     * the first entry, on an unselectable target, or when the target is the current layer; on
     * success it records new_layer and newscale for the animation.
     */
    public boolean startZoomin() {
       int wki;
       LayerInfo li,li_ex;

       this.m_scale_center = null;

         this.centerPos   = this.getMapCenter();

         // If the current scale is not in the ladder, wki stays 0 and the first entry becomes the
         // target.
         wki = 0;
         this.nowscale=layers[layer].scale;
         this.old_layer = layer;

         Vector layerList = new Vector();
         int size = layers.length;
         for(int i = 0; i < size; i++) {
        	 li = layers[i];
             if( i > 0 && layerList.size() > 0) {
                 li_ex = (LayerInfo) layerList.lastElement();

                 if( li.scale == li_ex.scale ) {
                     if( li.org.distance(centerPos) < li_ex.org.distance(centerPos)) {
                         layerList.removeElement(li_ex);
                     } else {
                         continue;
                     }
                 }
             }
             layerList.addElement(li);
         }
         for(int i = 0; i < layerList.size(); i ++) {
        	 LayerInfo idx = (LayerInfo)layerList.elementAt(i);
             if( nowscale == idx.scale ) {
            	 wki = i -1;
             }
         }

       if(wki < 0) {
           return false;
       }

       if( !((LayerInfo)layerList.elementAt(wki)).select_ok) {
           return false;
       }

       int id = ((LayerInfo)layerList.elementAt(wki)).id;
       if( layer != id ) {
           new_layer=id;
           newscale = layers[id].scale;
           return true;
       }

       return false;
    }

    // ズーム可能かチェック
    public boolean checkZoomin() {
       // Same ladder and target as startZoomin, without recording anything except a refreshed
       // centerPos.
       LayerInfo li,li_ex;
       double wk_nowscale;

           this.centerPos   = this.getMapCenter();
           int wki = 0;
           wk_nowscale=layers[layer].scale;

          Vector layerList = new Vector();
          int size = layers.length;
          for(int i = 0; i < size; i++) {
         	 li = layers[i];
              if( i > 0 && layerList.size() > 0) {
                  li_ex = (LayerInfo) layerList.lastElement();

                  if( li.scale == li_ex.scale ) {
                      if( li.org.distance(centerPos) < li_ex.org.distance(centerPos)) {
                          layerList.removeElement(li_ex);
                      } else {
                          continue;
                      }
                  }
              }
              layerList.addElement(li);
          }
          for(int i = 0; i < layerList.size(); i ++) {
         	 LayerInfo idx = (LayerInfo)layerList.elementAt(i);
              if( wk_nowscale == idx.scale ) {
             	 wki = i -1;
              }
          }
          if(mapview != null)
              mapview.getYML();

      if(wki < 0) {
           return false;
       }

       if( !((LayerInfo)layerList.elementAt(wki)).select_ok) {
           return false;
       }

       int id = ((LayerInfo)layerList.elementAt(wki)).id;
       if( layer != id ) {
           return true;
       }

       return false;
    }

    /**
     * Zooms out about a screen point, recording its lat/lon as the post-zoom centre the same way
     * as startZoomin(int, int).
     */
    public boolean startZoomout(int sc_x, int sc_y) {
  	  if(!this.startZoomout()) {
    	return false;
      }
	  DoublePoint wkcenter = new DoublePoint(this.topLeft.x + sc_x, this.topLeft.y + sc_y);
      this.m_scale_center = layers[layer].log2LatLon(wkcenter);

		if(mapview != null)
			mapview.getYML();
		return true;
	}

	/**
	 * Mirror of startZoomin, moving toward the next ladder entry instead. For layer types other
	 * than map, photo and the metro ones, when the allowed list is non-empty, scales missing from
	 * m_centerScaleList are left out of the ladder. Fails past the last entry.
	 */
	public boolean startZoomout() {
       int wki;
       LayerInfo li,li_ex;

       this.m_scale_center = null;

          this.centerPos   = this.getMapCenter();

          wki = 0;
          this.nowscale=layers[layer].scale;
          this.old_layer = layer;

          Vector layerList2 = new Vector();
          for(int i = 0; i < layers.length; i++) {
         	 li = layers[i];

              // app 切り替え用スケール Start
              if(( !layers[layer].type.equals("map")   ) &&
                 ( !layers[layer].type.equals("photo") ) &&
                 ( !layers[layer].type.equals("metrob1") ) &&
                 ( !layers[layer].type.equals("metrob2") ) &&
                 ( !layers[layer].type.equals("metrob3") ) &&
               	 m_centerScaleList.length > 0 ) {
                  boolean found = false;
                  for( int j=0; j < m_centerScaleList.length; j++ ) {
                    if( li.scale == m_centerScaleList[j] ) {
                        found = true;
                        break;
                    }
                  }
                  if( found == false ) {
                        continue;
                  }
              }
              // app 切り替え用スケール End

              if( i > 0 && layerList2.size() > 0) {
                  li_ex = (LayerInfo) layerList2.lastElement();

                  if( li.scale == li_ex.scale ) {
                      if( li.org.distance(centerPos) < li_ex.org.distance( this.centerPos ) ) {
                          layerList2.removeElement(li_ex);
                      } else {
                          continue;
                      }
                  }
              }
              layerList2.addElement(li);
          }

          for(int i = 0; i < layerList2.size(); i ++) {
         	 LayerInfo idx;
              idx = (LayerInfo)layerList2.elementAt(i);
              if( nowscale == idx.scale ) {
             	 wki = i+1;
              }
          }
         if(wki >= layerList2.size() ) {
          return false;
          }

          if( !((LayerInfo)layerList2.elementAt(wki)).select_ok) {
              return false;
          }

         int id = ((LayerInfo)layerList2.elementAt(wki)).id;
         if( layer != id ) {
          new_layer=id;
             newscale = layers[id].scale;
             return true;
          }
       return false;
    }

	// ズーム可能かチェック
    public boolean checkZoomout() {
       // Same ladder and test as startZoomout, without recording; unlike checkZoomin, it uses the
       // stored centerPos without refreshing it.
       int wki;
       LayerInfo li,li_ex;
       double wk_nowscale;

          wki = 0;
          wk_nowscale=layers[layer].scale;

          Vector layerList2 = new Vector();
          for(int i = 0; i < layers.length; i++) {
         	 li = layers[i];

              // app 切り替え用スケール Start
              if(( !layers[layer].type.equals("map")   ) &&
                 ( !layers[layer].type.equals("photo") ) &&
                 ( !layers[layer].type.equals("metrob1") ) &&
                 ( !layers[layer].type.equals("metrob2") ) &&
                 ( !layers[layer].type.equals("metrob3") ) &&
               	 m_centerScaleList.length > 0 ) {
                  boolean found = false;
                  for( int j=0; j < m_centerScaleList.length; j++ ) {
                    if( li.scale == m_centerScaleList[j] ) {
                        found = true;
                        break;
                    }
                  }
                  if( found == false ) {
                        continue;
                  }
              }
              // app 切り替え用スケール End

              if( i > 0 && layerList2.size() > 0) {
                  li_ex = (LayerInfo) layerList2.lastElement();

                  if( li.scale == li_ex.scale ) {
                      if( li.org.distance(centerPos) < li_ex.org.distance(centerPos)) {
                          layerList2.removeElement(li_ex);
                      } else {
                          continue;
                      }
                  }
              }
              layerList2.addElement(li);
          }

          for(int i = 0; i < layerList2.size(); i ++) {
         	 LayerInfo idx;
              idx = (LayerInfo)layerList2.elementAt(i);
              if( wk_nowscale == idx.scale ) {
             	 wki = i+1;
              }
          }

          if(mapview != null)
              mapview.getYML();

      if(wki >= layerList2.size() ) {
          return false;
      }

      if( !((LayerInfo)layerList2.elementAt(wki)).select_ok) {
          return false;
      }

      int id = ((LayerInfo)layerList2.elementAt(wki)).id;
      if( layer != id ) {
    	  return true;
      }

      return false;
    }

    // ズーム後の再描画
    public void setNewLayerTile() {
        // Finishes a zoom: it switches to new_layer, moves the centre to the zoom point if one was
        // recorded, and rebuilds.
        layer = new_layer;		// 変更後のレイヤー番号をセット
        if( this.m_scale_center != null ){
            this.centerPos.lat = this.m_scale_center.lat;
            this.centerPos.lon = this.m_scale_center.lon;
        }
        if(mapview != null)
            mapview.getYML();
        resetCenter();
    }

    /**
     * Stretches the whole snapshot into the m_back_* rectangle; nothing is drawn when there is no
     * snapshot.
     */
    public void drawBackTile(Canvas g){
        if(g == null || bigimg == null){
        	return;
        }

        Rect src = new Rect(0, 0, bigimg.getWidth(),  bigimg.getHeight());
        Rect dst = new Rect(m_back_x, m_back_y, m_back_x+m_back_w, m_back_y+m_back_h);

        g.drawBitmap(bigimg, src, dst, null);
        src = null;
        dst = null;
    }

    /**
     * Rebuilds infocache from files in the app's files directory. Names split on underscores into
     * five parts (tile x, tile y, scale, type and the fixed suffix); anything else is skipped.
     * Slots fill in listing order until the pool is full, and any non-numeric part throws
     * NumberFormatException out of this method.
     */
    public void initCacheFile() {
        String path = wkcontext.getFilesDir() +"/";
    	File[] file_list = new File(path).listFiles();
        if (file_list != null) {
            int i = 0;
            for (File file : file_list) {
                if(i >= mapCache.length) {
                    i++;
                    continue;
                }
                String fname =file.getName();
                String[] fname_1 = fname.split("_");

                if(fname_1.length != 5 || !fname_1[4].equals("yahoomap")) {
                    continue;
                }
                mapCache[i].set(
                    Integer.parseInt(fname_1[0]), Integer.parseInt(fname_1[1]),
                    Integer.parseInt(fname_1[0]), Integer.parseInt(fname_1[1]),
                    Integer.parseInt(fname_1[2]), 0, fname_1[3], 0, null
                );
                infocache.put(mapCache[i].getKey(), mapCache[i]);
                i++;
            }
        }
    }

    /**
     * Chooses a scale that fits a latitude and longitude span given in E6 units. The span is
     * measured as ground distance between corners built from 0 and the span in degrees, divided by
     * the canvas size and multiplied by 10000. The larger axis wins, and setApproximateScale picks
     * the layer. With no canvas size yet, the spans stay stored and draw retries.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        double _width 	= 0.0D;
        double _height 	= 0.0D;
        double scale 	= 0.0D;
        double _dist_w 	= 0.0D;
        double _dist_h 	= 0.0D;
        int 	lat  	= 0 ;
        int 	lon  	= 0 ;

        Coordinate 	_centerPos 	= null;
        Coordinate 	_wkpos 		= null;
        Coordinate 	_topLeft 	= null;
        Coordinate 	_bottomRight = null;

        //スレッド停止
        this.endMapThread();

        this.spalat = latSpanE6;
        this.spalon = lonSpanE6;

        _centerPos 		= new Coordinate();
        _centerPos.lat 	= latSpanE6/1E6;
        _centerPos.lon 	= lonSpanE6/1E6;

        _topLeft 		=new Coordinate();
        _bottomRight 	=new Coordinate();

        // lat and lon are 0, so for positive spans the top-left corner stays at 0,0 and the
        // bottom-right corner takes the span values.
        if(lat > _centerPos.lat){
        	_topLeft.lat = lat;
        }else{
        	_bottomRight.lat = _centerPos.lat;
        }

        if(lon > _centerPos.lon){
        	_topLeft.lon = lon;
        }else{
        	_bottomRight.lon = _centerPos.lon;
        }

        _wkpos 		= new Coordinate();
        _wkpos.lat 	= _topLeft.lat;
        _wkpos.lon 	= _bottomRight.lon;

        _width  	= _wkpos.distance(_topLeft);
        _height 	= _wkpos.distance(_bottomRight);
        _dist_w = ((_width  / (double)with)  * 10 * 1000);
        _dist_h = ((_height / (double)hegiht) * 10 * 1000);
        scale = _dist_w > _dist_h ? _dist_w : _dist_h;

        if(this.with == 0 && this.hegiht == 0){
        	this.spanflg = false;
        	return;
        }

        this.spalat = 0;
        this.spalon = 0;

        this.spanflg = true;
        this.setApproximateScale((int)scale);
        this.resetCenter();
    }


	/**
	 * Only records the target; the movement happens in callanime.
	 */
	@Override
	public void animateTo(GeoPoint point) {
	     this.apoint=point;
	     this.animetoflg=true;
	}

	/**
	 * The Message and Runnable variants do nothing.
	 */
	@Override
	public void animateTo(GeoPoint point, Message message) {
	}

	@Override
	public void animateTo(GeoPoint point, Runnable runnable) {
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void scrollBy(int x, int y) {
        // Makes a round trip through geographic coordinates: the shifted centre pixel is
        // unprojected and projected again, then handled like moveCenter, where more than 200
        // pixels on an axis triggers a full rebuild.
        DoublePoint point = new DoublePoint();

        point.x = this.topLeft.x + x;
        point.y = this.topLeft.y + y;

        Coordinate wklatlon = layers[layer].log2LatLon(new DoublePoint(point.x+((double)with)/2, point.y+((double)hegiht)/2));
        DoublePoint p = layers[layer].latLon2Log(wklatlon);
        DoublePoint wktopLeft = new DoublePoint(p.x-((double)with)/2, p.y-((double)hegiht)/2);
        if(wktopLeft.x - topLeft.x < -200 ||
                (int)(wktopLeft.x - topLeft.x) > 200 ||
                wktopLeft.y - topLeft.y < -200 ||
                wktopLeft.y - topLeft.y > 200) {
            centerPos = wklatlon;
            resetCenter();
        }
        else {
            move((int)(wktopLeft.x-topLeft.x),(int)(wktopLeft.y-topLeft.y));
        	startMapThread();
        }
        return;

	}

	/**
	 * Finishing jumps to apoint with a rebuild, which needs apoint to be non-null; either way the
	 * animation state is cleared.
	 */
	@Override
	public void stopAnimation(boolean jumpToFinish) {
		if (jumpToFinish){
            Coordinate _centerPos 	= new Coordinate();
            _centerPos.lat 	= this.apoint.m_latitudeE6/1E6;
            _centerPos.lon 	= this.apoint.m_longitudeE6/1E6;
            centerPos  = _centerPos;
	        this.resetCenter();
	        this.apoint=null;
	        this.animetoflg=false;
	        this.animemove_start_x=0;
	        this.animemove_start_y=0;
		}else{
			this.animetoflg=false;
	        this.apoint=null;
	        this.animemove_start_x=0;
	        this.animemove_start_y=0;
		}
	}

	public boolean zoomIn() {
		mapview.animezoomin();
		return true;
	}

	/**
	 * Snapshots the screen and passes the tap point to the view. If a zoom-in target exists, the
	 * animation starts at step 1. Always returns true.
	 */
	@Override
	public boolean zoomInFixing(int xPixel, int yPixel) {
		this.newbigtile();
		mapview.m_dtapX = xPixel;
		mapview.m_dtapY = yPixel;
        if (startZoomin(xPixel, yPixel)){
        	animeflg = 1;
        	this.count = 1;
        }
		return true;
	}

	@Override
	public boolean zoomOut() {
		mapview.animezoomout();
		return true;
	}

	@Override
	public boolean zoomOutFixing(int xPixel, int yPixel) {
		this.newbigtile();
		mapview.m_dtapX = xPixel;
		mapview.m_dtapY = yPixel;
        if (startZoomout(xPixel, yPixel)){
           	animeflg = 1;
           	count = 1;
        }
		return true;
	}

	/**
	 * Takes one animation step toward apoint, saving the start point on the first step. Each step
	 * is a tenth of the start-to-end distance, at least 80 pixels and never more than what
	 * remains: a 500-pixel total gives 50, raised to 80, and a remaining 30 gives 30. A step under
	 * 1 pixel on both axes ends the run; a step of a full grid width or height jumps straight to
	 * the target with setCenter.
	 */
	public void callanime(){
		if((this.animemove_start_x == 0)&&(this.animemove_start_y == 0) ){
			//始点座標の保存
			this.animemove_start_x = this.topLeft.x + with/2;
    		this.animemove_start_y = this.topLeft.y + hegiht/2;
		}

		//終点座標の保存
        Coordinate _centerPos 	= new Coordinate();
        _centerPos.lat 	= this.apoint.m_latitudeE6/1E6;
        _centerPos.lon 	= this.apoint.m_longitudeE6/1E6;
        DoublePoint p = layers[layer].latLon2Log(_centerPos);

        //始点から終点の距離を求める
        double idouxx = p.x - this.animemove_start_x;
	    double idouyy = p.y - this.animemove_start_y;
	    double xo=idouxx/10;
	    double yo=idouyy/10;

	    //一度の移動距離を少なくとも80pixcelとする
	    if(xo<80 && xo>0){
	    	xo=80;
	    }else if(xo>-80 && xo<0){
	    	xo=-80;
	    }

	    if(yo<80 && yo>0){
	    	yo=80;
	    }else if(yo>-80 && yo<0){
	    	yo=-80;
	    }

	    //残りの距離が移動量より小さい時は、移動量を残りの距離にする
	    if(Math.abs(p.x-(topLeft.x + with/2))<Math.abs(xo)){
	    	xo=p.x-(topLeft.x + with/2);
	    }

	    if(Math.abs(p.y-(topLeft.y + hegiht/2))<Math.abs(yo)){
	    	yo=p.y-(topLeft.y + hegiht/2);
	    }


	    if((Math.abs(xo) < 1) && (Math.abs(yo) < 1)){
	    	//abs(移動量)が1未満になったら終了
	    	this.apoint=null;
	    	this.animetoflg=false;
	    	this.animemove_start_x=0;
	    	this.animemove_start_y=0;
	    	return;
	    }
	    else{
	    	//移動量が1画面以上あるときには指定の終点へ直接移動する。
	    	if((Math.abs(xo) >= (xnum * SIZE)) || (Math.abs(yo) >= (ynum * SIZE))) {
	    		this.animetoflg=false;
	    		this.animemove_start_x=0;
		    	this.animemove_start_y=0;
		    	this.setCenter(this.apoint);
	    		this.apoint=null;
	    		return;
	    	}
	    }
	    this.move(xo,yo);
		return ;

	}

	@Override
	public void stopPanning() {
	}

	/**
	 * Stores the tile server address on success, which lets the loader start downloading. Always
	 * returns false.
	 */
	public boolean endAttestation(Attestation attestation) {
		if (attestation.success) {
        	MAP_URL = attestation.getMapUrl();
        }
		return false ;
	}
}
