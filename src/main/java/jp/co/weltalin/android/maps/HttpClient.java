package jp.co.weltalin.android.maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP通信
 */
public class HttpClient {
    private HttpURLConnection conn = null;

    /**
     * GETで取得する。回答は全て読んでから返すので、read(byte[]) は配列を満たす。
     * @param url String URL
     * @return InputStream 回答、失敗した場合 null
     */
    public InputStream httpGet(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
            conn = c;
            if(c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int len;
            while((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
            in.close();
            return new ByteArrayInputStream(out.toByteArray());
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * 接続を切る
     */
    public void clear() {
        HttpURLConnection c = conn;
        conn = null;
        if(c != null) {
            c.disconnect();
        }
    }
}
