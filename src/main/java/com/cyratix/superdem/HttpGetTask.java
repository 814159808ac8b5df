/*
 * Fetches a URL's body as text on a background thread and hands it to an optional callback on the
 * main thread. doInBackground opens the connection with an optional Referer header and fixed
 * timeouts, and does not follow redirects. It reads a 200 response line by line and returns the
 * text. Any other status code, or an IOException, yields an empty string. onPostExecute passes the
 * result to the callback, so setCallback and referer must be set before the task is executed.
 */
package com.cyratix.superdem;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpGetTask extends AsyncTask<String, Void, String> {
    /**
     * An empty value means no Referer header is sent.
     */
    public String referer = "";
    private ResultCallback callback = null;
    interface ResultCallback {
        void onResult(String s);
    }
    // バックグラウンド処理
    @Override
    protected String doInBackground(String... params) {
        String retVal = "";
        HttpURLConnection urlConn = null;
        try {
            URL url = new URL(params[0]);
            urlConn = (HttpURLConnection) url.openConnection();
            if (!referer.isEmpty()) {
                urlConn.setRequestProperty("Referer", referer);
            }
            // Because redirects are not followed below, a 3xx reply is not HTTP_OK and leaves the
            // result empty.
            urlConn.setRequestMethod("GET");
            // リダイレクトを自動的に追従しない
            urlConn.setInstanceFollowRedirects(false);
            // データ転送しない
            urlConn.setDoOutput(false);
            // データ受信タイムアウト
            urlConn.setReadTimeout(10000);
            // コネクションタイムアウト
            urlConn.setConnectTimeout(20000);
            // 接続
            urlConn.connect();

            // レスポンスコードが HTTP_OK
            if ( urlConn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                // 取得したデータの処理をする
                StringBuilder sb = new StringBuilder();
                InputStream is = urlConn.getInputStream();
                // The body is always decoded as UTF-8, whatever charset the response declares.
                String encode = "UTF-8";
                InputStreamReader isr = new InputStreamReader(is, encode);
                BufferedReader br = new BufferedReader(isr);
                String s;
                // Each line is re-terminated with "\n", so "a\r\nb" becomes "a\nb\n" and a
                // non-empty result always ends in a newline.
                while ((s = br.readLine()) != null) {
                    sb.append(s);
                    sb.append("\n");
                }

                br.close();
                isr.close();
                is.close();
                retVal = sb.toString();
            }
        } catch (IOException e) {
            // 失敗時は空文字列を返す
        } finally {
            // Runs after both success and IOException, so the connection is released either way.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        // Callers cannot tell a failed request from an empty 200 body; both arrive as "".
        return retVal;
    }

    // メインスレッド
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }
    void setCallback(HttpGetTask.ResultCallback cb) {
        callback = cb;
    }
}
