/*
 * Launch screen that resets the stored service URLs and fetches fresh ones before opening
 * MainActivity. onCreate clears the URLs in SessionManager and starts SplashTask. The task probes
 * a reachability URL and, if the probe succeeds, calls downloadUrls with fallbackId. onPostExecute
 * then opens MainActivity at once when the probe succeeded, or after SPLASH_MILLIS when it failed.
 * MainActivity is opened either way, with whatever URLs ended up stored.
 */
package com.obratra.src;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class SplashScreen extends Activity {

    private static int fallbackId = 100;
    /**
     * Wait in ms before moving on when the probe fails.
     */
    private static int SPLASH_MILLIS = 3000;
    /**
     * Static, so each onCreate replaces it; checkInternet and downloadUrls read it from the task's
     * background thread.
     */
    static SessionManager urlConfig;

    private ProgressBar bar;
    private int progress = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());


        setContentView(R.layout.activity_splash);
        setUserInfo();
        bar = (ProgressBar) findViewById(R.id.splash_screen_progress_bar);
        // Starts the bar at 1; nothing updates the progress afterwards, and the bar is only hidden
        // at the end.
        bar.setProgress(progress);


        urlConfig = new SessionManager(this);

        try {
            // URLs are cleared before the task runs, so only values fetched now, if any, remain.
            // If clearing or starting the task throws, the error is logged and the screen stays up
            // with no task running.
            urlConfig.clearUrls();

            new SplashTask(SplashScreen.this, fallbackId).execute();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(new Exception(" Exception: " + e.toString()));

        }


        Answers.getInstance().logCustom(new CustomEvent("Splash Screen Started"));


    }

    @Override
    public void onBackPressed() {

    }

    private void setUserInfo() {
        Crashlytics.setUserIdentifier(getDeviceIdentifier(this.getApplicationContext()));
        Crashlytics.setUserEmail("e-mail NA");
        Crashlytics.setUserName("Name NA");
    }

    public static String getDeviceIdentifier(Context context) {

        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String stringId;
        if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            stringId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        else
            stringId = tManager.getDeviceId();


        return stringId;
    }

    private class SplashTask extends AsyncTask<Void, Void, Void> {


        Activity activity;
        Boolean connected = false;
        int urlId;

        public SplashTask(Activity activity, int urlid) {
            this.activity = activity;
            this.urlId = urlid;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // connected reflects only the probe; a failed downloadUrls still leaves it true.
            if (checkInternet()) {
                connected = true;
                downloadUrls(urlId);
            } else connected = false;
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            if (connected) {

                bar.setVisibility(View.GONE);
                Intent intent = new Intent(activity, MainActivity.class);
                startActivity(intent);
                finish();
            } else {

                // Without a reachable server, MainActivity still opens, after a 3000 ms pause on
                // the main thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        Intent intent = new Intent(activity, MainActivity.class);
                        startActivity(intent);
                        bar.setVisibility(View.GONE);
                        finish();

                    }
                }, SPLASH_MILLIS);

            }


        }
    }

	/**
	 * Same probe as in LoginActivity: true only for 204 with Content-Length 0. Any exception,
	 * including runtime ones, returns false.
	 */
	public Boolean checkInternet() {
	    try {
	        HttpURLConnection urlc = (HttpURLConnection) (new URL(urlConfig.getConnectionCheckURL())
	                .openConnection());
	        urlc.setRequestProperty("User-Agent", "Android");
	        urlc.setRequestProperty("Connection", "close");
	        urlc.setConnectTimeout(3000);
	        urlc.connect();
	        boolean reachable = urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0;
	        urlc.disconnect();
	        return reachable;
	        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(new Exception("checkInternet Exception: " + e.toString()));
            return false;
        }
	}

    /**
     * Both clients share one params object that sets 3000 ms connect and read timeouts. Otherwise
     * this works like LoginActivity's version: it fetches /password/{urlid} and /address/{urlid},
     * strips double quotes from 200 bodies and passes the results to setUrls.
     */
    public void downloadUrls(int urlid) {
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 3000);
            DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParams);
            DefaultHttpClient mHttpClient2 = new DefaultHttpClient(httpParams);
            HttpGet mHttpGet = new HttpGet(urlConfig.getUrlServiceURL() + "/password/" + urlid);
            HttpGet mHttpGet2 = new HttpGet(urlConfig.getUrlServiceURL() + "/address/" + urlid);

            mHttpGet.setHeader("Accept", "application/json");
            mHttpGet.setHeader("Content-type", "application/json");
            mHttpGet2.setHeader("Accept", "application/json");
            mHttpGet2.setHeader("Content-type", "application/json");

            HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
            String result = null;

            if (mHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");
                result = result.replaceAll("\"", "");
            }

            HttpResponse mHttpResponse2 = mHttpClient2.execute(mHttpGet2);
            String result2 = null;

            if (mHttpResponse2.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result2 = EntityUtils.toString(mHttpResponse2.getEntity(), "UTF-8");
                result2 = result2.replaceAll("\"", "");
            }

            urlConfig.setUrls(result, result2);
            mHttpClient.getConnectionManager().shutdown();
            mHttpClient2.getConnectionManager().shutdown();


        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(new Exception("downloadURLs Exception: " + e.toString()));
        }


    }
}
