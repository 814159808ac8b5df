/*
 * Gets a deep link for a latitude and longitude from a remote web API and opens it.
 * requestNaviConUrl formats the coordinates, posts them with PostRequestTask and registers the
 * callback from createNaviConCallback. When the reply arrives, the callback takes the "urlschema"
 * field out of the JSON with parseUrlSchema and, if it is there, starts an ACTION_VIEW intent on
 * the main thread. When no activity can take the intent, it shows an alert instead. The
 * constructor keeps the Context, which must be a MapsActivity for the launch to work.
 */
package com.cyratix.superdem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

//
// Launch NaviCon application by passing position to it
//
public class NaviConLauncher {
    /**
     * Used both to build the alert dialog and, cast to MapsActivity, to start the intent.
     */
    private Context context = null;
    
    
    public NaviConLauncher(Context context) {
        this.context = context;
        initialize();
    }
    
    
    void initialize() {
    }
    
    
    private PostRequestTask.ResponseCallback createNaviConCallback() {
        return new PostRequestTask.ResponseCallback() {
            @Override
            public void onResult(String result) {
                Log.d("debug", "navicon: " + result);
                final String url = parseUrlSchema(result);
                if (url != null) {
                    // Posting to the main looper puts the intent launch and any dialog on the UI
                    // thread, whichever thread delivers the result.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // The cast sits inside the try, so a context that is not a
                            // MapsActivity ends in the alert, just as a link no installed app can
                            // handle does.
                            try {
                                ((MapsActivity) context).startActivity(i);
                            } catch (Exception ex) {
                                AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.StandardAlertDialog)
                                        .setTitle("見つかりません")
                                        .setMessage("NaviConのアプリが見つかりませんでした。")
                                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                }
            }
        };
    }
    
    
    /**
     * Returns the string under "urlschema", or null when the reply is not JSON or lacks that key,
     * because getString throws JSONException for a missing key. A null result makes the callback
     * do nothing.
     */
    String parseUrlSchema(String result) {
        JSONObject body;
        
        try {
            body = new JSONObject(result);
            return body.getString("urlschema");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    
    void requestNaviConUrl(double lat, double lon) {
        // Locale.US keeps '.' as the decimal separator on any device locale, and eight decimals
        // are kept, so 35.6812 becomes "35.68120000".
        String latStr = String.format(Locale.US, "%.8f", lat);
        String lonStr = String.format(Locale.US, "%.8f", lon);
        
        PostRequestTask task = new PostRequestTask();
        task.setListener(createNaviConCallback());
        
        String url = "https://dev.navicon.com/webapi/cmd/navicon/createNaviConURL";
        String apiKey = "YOUR_NAVICON_API_KEY";
        
        String postData =
                "apikey=" + apiKey +
                        "&regid=YOUR_NAVICON_REG_ID" +
                        "&ver=2.0" +
                        "&name1=Point" +
                        "&coordinates1=" + latStr + "," + lonStr;
        
        task.execute(url, postData);
    }
}
