package jp.co.weltalin.android.maps;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 認証結果
 * 認証サーバーの回答の1行目が "OK 地図URL" の場合だけ成功とする。
 */
public class Attestation {
    public boolean success = false;
    private String mapUrl = null;

    /**
     * @param in InputStream 認証サーバーの回答 (null は失敗)
     */
    public Attestation(InputStream in) {
        if(in == null) {
            return;
        }
        try {
            String line = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
            if(line != null && line.startsWith("OK ")) {
                mapUrl = line.substring(3).trim();
                success = true;
            }
        } catch(Exception e) {
        }
    }

    public String getMapUrl() {
        return mapUrl;
    }
}
