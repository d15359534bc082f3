/*
 * Login screen that sends the entered username and password to a remote service and saves a
 * session when the service accepts them. The login button checks for an active network and then
 * starts LoginTask off the UI thread. The task probes a reachability URL, fetches the service
 * address through downloadUrls if SessionManager has none, sends an authenticated GET and reads
 * the JSON reply; onPostExecute then shows one message or closes the screen. The screen ends with
 * RESULT_CANCELED after a successful login and with RESULT_OK when the user backs out or dismisses
 * a no-network dialog. Focusing either text field leaves fullscreen and starts a repeating scroll
 * on the shared handler.
 */
package com.obratra.src;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Id sent to the URL service by downloadUrls when no service address is stored yet.
     */
    private static int fallbackId = 100;
    LoginActivity activity = null;
    DialogHelper alertHelper = new DialogHelper();
    /**
     * Static, so every instance shares it and each onCreate replaces it.
     */
    public static Typeface font;
    /**
     * Holds the configured URLs and the login session; every network step reads its addresses from
     * here.
     */
    SessionManager urlConfig;
    Button loginButton;
    TextView forgotPasswordView;
    EditText usernameField;
    EditText passwordField;
    ScrollView loginScroll;
    /**
     * Runs the self-reposting scroll Runnables posted by the focus listeners; removing its
     * callbacks stops the loop.
     */
    final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending scroll Runnable, which would otherwise keep reposting itself against
        // the views of a finished activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fabric.with starts Crashlytics and Answers, which setUserInfo and the logCustom call
        // below rely on.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_login);

        // Sets the crash-report user id before the rest of the setup runs.
        setUserInfo();
        activity = this;
        urlConfig = new SessionManager(this);
        Answers.getInstance().logCustom(new CustomEvent("LoginActivity Screen Started"));
        font = Typeface.createFromAsset(this.getAssets(), "font/Roboto-Black.ttf");
        usernameField = (EditText) findViewById(R.id.txtUsername);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        forgotPasswordView = (TextView) findViewById(R.id.textViewPassword);
        loginScroll = (ScrollView) findViewById(R.id.myLoginScroll);
        usernameField.setTypeface(font);
        passwordField.setTypeface(font);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the forgot-password page in a browser only when a network is up and a URL
                // is configured. Otherwise it shows the no-connection dialog, whose button closes
                // the screen with RESULT_OK even when the cause was a missing URL.
                if (isNetworkAvailable() && urlConfig.getPasswordForgetURL() != null) {
                    Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlConfig.getPasswordForgetURL()));
                    startActivity(myWebLink);

                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Internet Bağlantısı Yok")
                            .setMessage("Internete bağlanıp tekrar deneyin")
                            .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    setResult(RESULT_OK, null);
                                    finish();

                                }
                            })
                            .show();
                }

            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On losing focus, the scroll loop is cancelled, the keyboard is hidden and
                // fullscreen is restored.
                if (!hasFocus) {
                    // lose focus
                    handler.removeCallbacksAndMessages(null);
                    hideKeyboard(view);
                    setFullscreen(1);
                } else {
                    // get focus
                    setFullscreen(0);
                    // Clearing first keeps a single scroll loop running when focus moves straight
                    // from one field to the other, because both fields share this handler.
                    handler.removeCallbacksAndMessages(null);
                    // The first scroll runs after 200 ms, then the Runnable reposts itself every
                    // 200 ms, holding the view at the bottom of the forgot-password link until
                    // focus leaves or onDestroy clears the handler.
                    handler.postDelayed(new Runnable() {
                        long delay = 200; // scroll down again every 200 ms while focused

                        @Override
                        public void run() {
                            loginScroll.smoothScrollTo(0, forgotPasswordView.getBottom());
                            handler.postDelayed(this, delay);
                        }
                    }, 200);
                }
            }
        });

        // Same behaviour as the password field, so moving between the two fields keeps exactly one
        // scroll loop alive.
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // lose focus
                    handler.removeCallbacksAndMessages(null);
                    hideKeyboard(view);
                    setFullscreen(1);
                } else {
                    // get focus
                    setFullscreen(0);
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        long delay = 200; // scroll down again every 200 ms while focused

                        @Override
                        public void run() {
                            loginScroll.smoothScrollTo(0, forgotPasswordView.getBottom());
                            handler.postDelayed(this, delay);
                        }
                    }, 200);

                }
            }
        });

        loginButton = (Button) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the keyboard and returns to fullscreen before any dialog appears.
                hideKeyboard(v);
                setFullscreen(1);
                // Checks only the local active network; LoginTask tests server reachability
                // separately.
                if (isNetworkAvailable()) {
                    // A new task is created on each click because an AsyncTask can be executed
                    // only once. Its field initializers read the credentials at this point.
                    LoginTask loginTask = new LoginTask(activity);
                    loginTask.execute();
                } else {
                    new AlertDialog.Builder(activity)
                            .setTitle("Internet Bağlantısı Yok")
                            .setMessage("Internete bağlanıp tekrar deneyin")
                            .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    setResult(RESULT_OK, null);
                                    finish();

                                }
                            })
                            .show();
                }


            }
        });
    }

	/**
	 * Status 0 leaves fullscreen so the status bar shows while a field has focus; any other value
	 * hides it again. Each branch sets one flag and clears its opposite, so the two are never set
	 * together.
	 */
	private void setFullscreen(int status){

		if (status == 0){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}


    private void hideKeyboard(View view)
    {
        // Flags 0 hides the keyboard however it was shown.
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setUserInfo() {
        // Email and name are fixed placeholder text; only the identifier differs per device.
        Crashlytics.setUserIdentifier(getDeviceIdentifier(this.getApplicationContext()));
        Crashlytics.setUserEmail("e-mail NA");
        Crashlytics.setUserName("Name NA");
    }

    /**
     * Devices without a telephony radio use Settings.Secure.ANDROID_ID. Phones use
     * TelephonyManager.getDeviceId, which needs the READ_PHONE_STATE permission.
     */
    public static String getDeviceIdentifier(Context context) {

        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String stringId;
        if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            stringId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        else
            stringId = tManager.getDeviceId();


        return stringId;
    }

    /**
     * True only when an active network exists and reports connected; this does not show that the
     * server can be reached.
     */
    public final Boolean isNetworkAvailable() {
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reachability probe called from LoginTask.doInBackground, off the UI thread. It returns true
     * only if the check URL answers 204 No Content with Content-Length 0, so a page answering 200
     * counts as offline. The 3000 ms limit covers connecting only, and any IOException gives
     * false.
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
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(new Exception("checkInternet Ex: " + e.toString()));
            return false;
        }
    }

    /**
     * Fetches two values from the URL service, /password/{urlid} then /address/{urlid}, and passes
     * them to setUrls in that order. A body is used only on HTTP 200, and every double quote is
     * stripped from it, so a body of "abc" becomes abc. Any other status passes null for that
     * value. An exception in either request is logged and skips setUrls entirely. These clients
     * set no timeouts.
     */
    public void downloadUrls(int urlid) {


        try {
            DefaultHttpClient mHttpClient = new DefaultHttpClient();
            DefaultHttpClient mHttpClient2 = new DefaultHttpClient();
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
            Crashlytics.logException(new Exception("downloadURLs Ex: " + e.toString()));

        }

    }

    /**
     * doInBackground sets only the four flags and userData. onPostExecute reads them on the UI
     * thread in the order connected, serviceUrlsFound, credentialsProvided, loginSuccess, so the
     * first false one chooses the message.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        private boolean serviceUrlsFound = false;
        private boolean connected = false;
        private boolean loginSuccess = false;
        private boolean credentialsProvided = false;
        /**
         * Read when the task is constructed on the UI thread, so edits made while the task runs
         * don't change the request.
         */
        private String username = usernameField.getText().toString();
        private String password = passwordField.getText().toString();
        /**
         * The Data value of an accepted reply; it is saved into the session on success.
         */
        private String userData = "";

        public LoginTask(Activity activity) {
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            progressDialog.setMessage("Lütfen Bekleyiniz...");
            // The dialog can't be dismissed by the user; onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (checkInternet()) {
                connected = true;
                // With no stored service address, the URL service is tried once with fallbackId.
                // The address is checked again below because the download can still leave it null
                // or blank.
                if (urlConfig.getServiceAddressURL() == null || urlConfig.getServiceAddressURL().trim().isEmpty()) {
                    downloadUrls(fallbackId);
                }

                if (urlConfig.getServiceAddressURL() != null && !urlConfig.getServiceAddressURL().trim().isEmpty()) {
                    serviceUrlsFound = true;
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    // Both fields must be non-blank after trimming; otherwise no request is sent
                    // and credentialsProvided stays false.
                    if (username.trim().length() > 0 && password.trim().length() > 0) {
                        credentialsProvided = true;
                        try {
                            // NO_WRAP keeps the Base64 text on one line, as a header value can't
                            // contain line breaks. Example: user a and password b give "Basic
                            // YTpi".
                            String basicAuth = "Basic " + Base64.encodeToString((username.trim() + ":" + password.trim()).getBytes(), Base64.NO_WRAP);
                            // URLEncoder produces form encoding, which turns spaces into '+'. The
                            // replace turns them into %20 for the path segment, so "a b" becomes
                            // a%20b. Only the username gets this replacement.
                            HttpGet mHttpGet = new HttpGet(urlConfig.getServiceAddressURL() + "/loginMobile/" + URLEncoder.encode(username.trim(), "UTF-8").replace("+", "%20") + "/password?tag=" + URLEncoder.encode(password, "UTF-8"));
                            mHttpGet.setHeader("Authorization", basicAuth);
                            mHttpGet.setHeader("Accept", "application/json");
                            mHttpGet.setHeader("Content-type", "application/json");


                            HttpResponse response = httpClient.execute(mHttpGet);
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                String responseString;


                                responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
                                // Expects an object under loginMobileResult; invalid JSON or a
                                // missing key throws and is caught below as a failed login.
                                JSONObject jsonObject = new JSONObject(responseString).getJSONObject("loginMobileResult");

                                if (jsonObject.getString("Status").contentEquals("success")) {
                                    userData = jsonObject.getString("Data");
                                    // org.json's getString renders a JSON null as the text "null",
                                    // so this test rejects a success status that carries no data.
                                    if (!userData.equals("null")) {
                                        loginSuccess = true;
                                    } else {
                                        loginSuccess = false;
                                    }
                                } else {
                                    loginSuccess = false;
                                }
                            } else {
                                loginSuccess = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(new Exception("LoginMobile Exception: " + e.toString()));
                            loginSuccess = false;
                        }
                    } else {
                        credentialsProvided = false;
                    }
                } else {
                    serviceUrlsFound = false;

                }
            } else connected = false;

            return null;


        }


        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Reached when the reachability probe failed, even if isNetworkAvailable passed when
            // the button was clicked.
            if (!connected) alertHelper.showAlert(LoginActivity.this, "Internet Bağlantısı Yok", "Internete bağlanıp tekrar deneyin!", false);
            else if (!serviceUrlsFound) {
                Answers.getInstance().logCustom(new CustomEvent("LoginActivity Service URLs not fetched"));
                // This dialog's only button finishes the activity with RESULT_OK.
                new AlertDialog.Builder(activity)
                        .setTitle("Bağlantı Hatası!")
                        .setMessage("Internete bağlanıp uygulamayı tekrar başlatın, hata tekrarlanır ise teknik destek bilgilendirilsin!")
                        .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK, null);
                                finish();
                            }
                        })
                        .show();

            } else if (credentialsProvided) {
                if (loginSuccess) {
                    // Saves the username as typed, the reply's Data and the password before
                    // closing.
                    urlConfig.createLoginSession(username, userData, password);
                    setResult(RESULT_CANCELED, null);
                    finish();
                } else {
                    alertHelper.showAlert(LoginActivity.this, "Giriş Başarısız..", "Kullanıcı Adı/Şifre doğru değil!", false);

                }
            } else {
                alertHelper.showAlert(LoginActivity.this, "Giriş Başarısız..", "Kullanıcı Adı/Şifre boş bırakılamaz!", false);
            }
        }
    }


}
