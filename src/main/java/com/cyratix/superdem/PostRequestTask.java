/*
 * Sends one HTTP POST in the background and hands the response body to a listener on the UI
 * thread. doInBackground takes params[0] as the URL and params[1] as the body, sent as UTF-8.
 * onPostExecute passes the result to the listener set through setListener, if there is one.
 */
package com.cyratix.superdem;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class PostRequestTask extends AsyncTask<String, Void, String> {

    interface ResponseCallback {
        void onResult(String response);
    }

    private ResponseCallback listener;

    void setListener(ResponseCallback l) { listener = l; }

    @Override
    protected String doInBackground(String... params) {
        String targetUrl = params[0];
        String postData = params[1];
        String response = "";
        HttpURLConnection conn = null;

        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx answer counts as non-200 and yields an empty
            // string.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(20000);
            conn.connect();

            OutputStream os = null;
            // A failed body write is ignored, and the response code is still read.
            try {
                os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                os.flush();
                Log.d("debug", "flush");
            } catch (IOException e) {
                // ignore
            } finally {
                if (os != null) os.close();
            }

            // Only a 200 reply fills the result, and each line is appended with "\n", so a
            // non-empty body ends with one. Any other code, or an IOException before the result is
            // assigned, returns the empty string.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                InputStream is = conn.getInputStream();
                String charset = "UTF-8";
                InputStreamReader isr = new InputStreamReader(is, charset);
                BufferedReader br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
                isr.close();
                is.close();
                response = sb.toString();
            }
        } catch (IOException e) {
            // ignore
        } finally {
            if (conn != null) conn.disconnect();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null) listener.onResult(result);
    }
}
