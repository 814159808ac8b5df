/*
 * Sends a UTF-8 string body as an HTTP POST on a background thread and hands the response text to
 * a listener on the UI thread. doInBackground takes the URL as its first argument and the body as
 * its second. It returns the body of a 200 response, or an empty string for any other status or
 * I/O error. onPostExecute then passes that string to the ResponseListener given to setListener,
 * if one was set.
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

class HttpPostTask extends AsyncTask<String, Void, String>
{
    private ResponseListener listener;
    
    @Override
    protected String doInBackground(final String... array) {
        final String defaultEncoding = "UTF-8";
        String result = "";
        // The argument array needs at least two elements; a null body throws NullPointerException
        // at getBytes, which neither catch clause handles.
        final String str = array[1];
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection)new URL(array[0]).openConnection();
            httpURLConnection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply reaches the status check below and yields
            // the empty string.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setDoOutput(true);
            // Timeouts are 10 s for reads and 20 s for connecting; an expiry throws
            // SocketTimeoutException, an IOException, so the outer catch returns the empty string.
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.connect();
            OutputStream outputStream = null;
            try {
                outputStream = httpURLConnection.getOutputStream();
                outputStream.write(str.getBytes("UTF-8"));
                outputStream.flush();
                Log.d("debug", "flush");
            }
            catch (IOException ex) {
                // a failed write still goes on to read the response
            }
            finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            final int responseCode = httpURLConnection.getResponseCode();
            // Only status 200 is read; every other status returns the empty string without reading
            // the error stream.
            if (responseCode == 200) {
                final StringBuilder sb = new StringBuilder();
                final InputStream inputStream = httpURLConnection.getInputStream();
                final String encoding = defaultEncoding;
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encoding);
                final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                    // Every line, including the last, gets a trailing newline, so a body "a\nb"
                    // comes back as "a\nb\n".
                    sb.append("\n");
                }
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
                result = sb.toString();
            }
        }
        catch (IOException ex2) {
            // on failure the empty string is returned
        }
        finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(final String s) {
        // onPostExecute runs on the UI thread, so the listener may touch views.
        super.onPostExecute(s);
        final ResponseListener listener = this.listener;
        if (listener != null) {
            listener.onResponse(s);
        }
    }
    
    /**
     * The listener is read once in onPostExecute, so it must be set before the task finishes;
     * setting it before execute is the reliable order.
     */
    void setListener(final ResponseListener listener) {
        this.listener = listener;
    }
    
    interface ResponseListener
    {
        void onResponse(final String response);
    }
}
