/*
 * Runs a three-tab Android screen for survey work (survey, account, help) and holds the static
 * network and file helpers that its nested fragments and background tasks share. onCreate installs
 * crash reporting, stores a SessionManager in the static session field and wires a ViewPager to a
 * TabLayout. Each fragment button hands work to an AsyncTask. The task checks connectivity, fills
 * in missing service URLs, calls the static HTTP helpers with Basic auth built from the session
 * credentials, then updates local files or the results database and reports in onPostExecute.
 * onCreate must run before any static helper, because they all read session and appTypeface. The
 * count labels are static and are set by SurveyFragment, so tasks started from other tabs rely on
 * that fragment having built its view.
 */
package com.obratra.src;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.obratra.GsonHelper;
import com.obratra.src.database.ResultRecords;
import com.obratra.src.database.SurveyDatabaseHelper;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose static members double as shared state for the fragments and tasks, so the
 * fragments can stay static nested classes and still reach the session, typeface and count labels.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Supplies the three tab fragments and their titles; created in onCreate and also read when
     * labelling the tabs.
     */
    SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Set once in onCreate; every static helper and fragment reads credentials, service URLs and
     * the selected survey from it, so calling them before onCreate finds it null.
     */
    static SessionManager session;
    /**
     * Passed as the urlId to downloadServiceUrls whenever a task finds the service address missing
     * from the session.
     */
    private static int fallbackId = 100;
    /**
     * One dialog helper shared by every fragment and task for simple alerts; the last showAlert
     * argument picks a success or failure style.
     */
    static DialogHelper messageDialog = new DialogHelper();
    static int pendingCount = 0;
    int initialCount = 5;
    /**
     * Loaded from assets in onCreate and applied to buttons and labels by AccountFragment and
     * HelpFragment, so those fragments must not build views before onCreate has run.
     */
    public static Typeface appTypeface;
    /**
     * Assigned in SurveyFragment.onCreateView and then updated by tasks started from the survey
     * tab and the help tab, so both tabs show the same counts.
     */
    public static TextView readyCountView, sentCountView, surveyVersionView, surveyTitleView;
    /**
     * Forwards every uncaught exception to whatever handler was installed before onCreate replaced
     * it, so the existing crash chain, including the reporter Fabric sets up, still sees the
     * exception.
     */
    private Thread.UncaughtExceptionHandler defaultHandler, crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            defaultHandler.uncaughtException(thread, ex);
        }
    };

    /**
     * Back closes the whole application through ExitActivity instead of popping to a previous
     * screen.
     */
    @Override
    public void onBackPressed() {
        ExitActivity.exitApplication(getApplicationContext());
    }

    /**
     * A result for request code 1 that came back with RESULT_OK also closes the application; any
     * other request code or result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ExitActivity.exitApplication(getApplicationContext());
        }
    }

    /**
     * Puts the earlier default handler back before the activity goes away, so crashHandler does
     * not keep forwarding after this instance is gone.
     */
    @Override
    protected void onDestroy() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        super.onDestroy();
    }

    /**
     * Order matters here: crash handling first, then the session, which the Crashlytics user, the
     * fragments and every static helper read, then the typeface, which the fragments read when
     * they build views, and only then the pager that creates those fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // preserve existing handler
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // register our handler
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Starts Crashlytics through Fabric; later logException, setUser* and Answers calls depend
        // on this having run.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        // Replaces the static session on every onCreate, so a recreated activity gives all helpers
        // and fragments a fresh SessionManager bound to this context.
        session = new SessionManager(this);
        session.checkLogin();

        // Must follow session creation, because it reads the user id and name from the session.
        setCrashlyticsUser(session);

        // Must be loaded before the adapter creates fragments, because AccountFragment and
        // HelpFragment apply it in onCreateView.
        appTypeface = Typeface.createFromAsset(getAssets(), "font/Roboto-Black.ttf");
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // With three pages, a limit of 3 keeps every fragment alive once created, so the static
        // count labels set by SurveyFragment stay attached while the user is on other tabs.
        viewPager.setOffscreenPageLimit(3);


        // Moving the pager when a tab is picked, together with the page listener below, keeps tab
        // and page in step in both directions.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Selects the matching tab when the user swipes pages, the mirror of the tab listener
        // above.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                tabLayout.getTabAt(position).select();
            }
        });


        // Iterate over all tabs and set the corresponding tab icon and title
        for (int index = 0; index < tabLayout.getTabCount(); index++) {

            TabLayout.Tab tab = tabLayout.getTabAt(index);

            tab.setIcon(getTabIcon(index));

            // The leading space separates the title text from the icon set just before; titles
            // come from getPageTitle already upper-cased.
            tab.setText(" " + pagerAdapter.getPageTitle(index));
        }
    }

    /**
     * Blocking network probe, so it is called only from doInBackground of the tasks. It returns
     * true only when the check URL answers 204 with an empty body. Any other status, such as a 200
     * page or a redirect from a proxy, and any exception, including a null session, yields false.
     */
    public static Boolean checkInternet() {
        Boolean reachable = false;
        try {
            // The probe target comes from the session, so what counts as online depends on the URL
            // stored there.
            HttpURLConnection urlc = (HttpURLConnection) (new URL(session.getConnectionCheckURL()).openConnection());
            urlc.setRequestProperty("User-Agent", "Android");
            urlc.setRequestProperty("Connection", "close");
            // Caps only the time to open the connection at three seconds.
            urlc.setConnectTimeout(3000);
            urlc.connect();
            // Both conditions must hold; for example a 204 that still reports a content length of
            // 12 counts as offline.
            reachable = (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT &&
                    urlc.getContentLength() == 0);
            urlc.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(new Exception("checkInternet Ex: " + e.toString()));
        }
        return reachable;
    }

    // Fetches the service URLs and stores them in the session
    public static void downloadServiceUrls(int urlId) {
        // Issues two GETs, /password/<urlId> then /address/<urlId>, against the session's URL
        // service and stores both bodies in the session through setUrls. A value stays null when
        // its request does not return 200. An exception anywhere skips setUrls entirely and is
        // only logged. Callers re-check the session afterwards to see whether the address is now
        // usable.
        try {
            DefaultHttpClient httpClientUrlPsw = new DefaultHttpClient();
            DefaultHttpClient httpClientUrlAddr = new DefaultHttpClient();

            // Both requests use the same urlId; tasks pass fallbackId.
            HttpGet getRequestUrlPsw = new HttpGet(session.getUrlServiceURL() + "/password/" + urlId);
            HttpGet getRequestUrlAddr = new HttpGet(session.getUrlServiceURL() + "/address/" + urlId);

            getRequestUrlPsw.setHeader("Accept", "application/json");
            getRequestUrlPsw.setHeader("Content-type", "application/json");

            getRequestUrlAddr.setHeader("Accept", "application/json");
            getRequestUrlAddr.setHeader("Content-type", "application/json");

            HttpResponse response = httpClientUrlPsw.execute(getRequestUrlPsw);
            String urlPassword = null;
            String urlAddress = null;
            // Only a 200 body is taken; any other status leaves urlPassword null, and that null is
            // still passed to setUrls below.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                urlPassword = EntityUtils.toString(response.getEntity(), "UTF-8");
                // Strips every double quote, which turns a JSON string body such as "abc" with its
                // quotes into plain abc.
                urlPassword = urlPassword.replaceAll("\"", "");
            }

            HttpResponse responseAddr = httpClientUrlAddr.execute(getRequestUrlAddr);

            if (responseAddr.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                urlAddress = EntityUtils.toString(responseAddr.getEntity(), "UTF-8");
                urlAddress = urlAddress.replaceAll("\"", "");
            }

            // Stores both values together, even when one or both are null because their request
            // did not return 200.
            session.setUrls(urlPassword, urlAddress);
            httpClientUrlPsw.getConnectionManager().shutdown();
            httpClientUrlAddr.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(new Exception("downloadURLs Ex: " + e.toString()));
        }
    }

    /**
     * Tags crash reports with the device id, and puts the session user id in the email field and
     * the user name in the name field.
     */
    private void setCrashlyticsUser(SessionManager session) {
        Crashlytics.setUserIdentifier(getDeviceId(getApplicationContext()));
        Crashlytics.setUserEmail(session.getUserID());
        Crashlytics.setUserName(session.getUserName());
    }

    // Devices without telephony fall back to the Android ID
    private static String getDeviceId(Context context) {
        // Needs a Context because both branches go through system services; HelpFragment calls
        // this with its activity.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);

        // A device with no phone radio reports PHONE_TYPE_NONE and gets the Settings.Secure
        // Android ID instead of a telephony id.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Returns the telephony device id; on Android this call needs the phone-state permission.
        return tm.getDeviceId();
    }

    /**
     * Maps tab positions 0, 1 and 2 to their icon drawables, in the same order as
     * SectionsPagerAdapter.getItem.
     */
    private int getTabIcon(int position) {
        switch (position) {
            case 0:
                return R.drawable.anket;
            case 1:
                return R.drawable.hesap;
            case 2:
                return R.drawable.ayarlar;
        }
        return 3;
    }

    /**
     * Turns one SurveyDetails JSON object into a SurveyDetailObject using the Gson instance
     * configured by GsonHelper. Malformed JSON is logged and an empty new SurveyDetailObject is
     * returned instead, so downloadMySurveys keeps a survey even when its details fail to parse.
     */
    public static SurveyDetailObject parseSurveyDetails(JSONObject surveyDetailsObj) {
        SurveyDetailObject surveyDetails = new SurveyDetailObject();
        GsonHelper gson = new GsonHelper();

        try {
            // Goes through the JSONObject's string form so Gson parses it with GsonHelper's
            // settings, rather than reading the org.json object directly.
            surveyDetails = gson.getGson().fromJson(surveyDetailsObj.toString(), SurveyDetailObject.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Crashlytics.logException(new Exception("SurveyDetailObject Ex: " + e.toString()));
        }

        // Holds either the parsed object or the blank default from the first line of the method.
        return surveyDetails;
    }

    /**
     * Reports whether the results database has nothing left to upload. A count of -1 is treated as
     * a failure and gives false. A count of 0 gives true. Any positive count gives false, for
     * example 3 pending results give false. The download button uses this to allow a list sync
     * only when every result has been sent.
     */
    public static boolean allResultsSent(Activity activity) {
        boolean res;
        int resultCount;
        // Opens its own helper on the application context and closes it right after counting, so
        // it does not hold the database open.
        SurveyDatabaseHelper db = new SurveyDatabaseHelper(activity.getApplicationContext());

        resultCount = db.countNotUploadedResults();

        db.closeDatabase();

        // -1 is tested first because it would otherwise fall into the <= 0 branch and read as all
        // sent.
        if (resultCount == -1) {
            res = false;
        } else if (resultCount <= 0) {
            res = true;
        } else {
            res = false;
        }

        return res;
    }

    /**
     * Saves downloaded surveys and rebuilds the cached survey list. Each survey is written as JSON
     * to a file named "Survey" plus its id, after removing any old "Survey" and "SurveyResult"
     * file for that id. Then a summary list is written to "SurveyDetailsList": the new summaries
     * first, then cachedDetails. For example, downloading ids 7 and 9 with cachedDetails [4]
     * writes Survey7 and Survey9 and a list ordered 7, 9, 4, leaving Survey4 untouched.
     */
    public static void saveSurveys(List<SurveyObject> surveys, Activity activity, ArrayList<SurveysDetails> cachedDetails) {
        FileHelper fileHelper = new FileHelper();
        ArrayList<SurveysDetails> detailsList = new ArrayList<>();
        NetworkHelper networkHelper = new NetworkHelper();

        // Each SurveyObject must carry SurveyDetails, because the summary fields are read from it.
        for (int i = 0; i < surveys.size(); i++) {
            SurveysDetails details = new SurveysDetails();
            SurveyObject tempSurvey = surveys.get(i);

            // The summary keeps only id, title, version and start and end messages; the survey
            // picker and syncSurveyList read these back from SurveyDetailsList.
            details.surveyID = surveys.get(i).SurveyDetails.SurveyID;
            details.surveyTitle = surveys.get(i).SurveyDetails.SurveyTitle;
            details.surveyVersion = surveys.get(i).SurveyDetails.SurveyVersion;
            details.startMessage = surveys.get(i).SurveyDetails.SurveyStartMessage;
            details.endMessage = surveys.get(i).SurveyDetails.SurveyEndMessage;

            detailsList.add(details);

            Gson gson = new Gson();
            String jsonSurvey = gson.toJson(tempSurvey);

            // The old copy is removed before the new JSON is written under the same name.
            if (networkHelper.isFileExists("Survey" + details.surveyID, activity)) {
                activity.getApplicationContext().deleteFile("Survey" + details.surveyID);
            }

            // A re-downloaded survey also loses its "SurveyResult" file, so nothing stored under
            // the old version is kept beside the new one.
            if (networkHelper.isFileExists("SurveyResult" + details.surveyID, activity)) {
                activity.getApplicationContext().deleteFile("SurveyResult" + details.surveyID);
            }

            // The full survey, questions included, is serialized with plain Gson; only the summary
            // goes into the list file.
            fileHelper.writeFile(activity.getApplicationContext(), jsonSurvey, "Survey" + details.surveyID);
        }

        // Up-to-date entries the caller kept from the old list go after the new ones; in mode 0
        // the caller passes an empty list, so only downloaded surveys are listed.
        if (!cachedDetails.isEmpty()) {
            for (int j = 0; j < cachedDetails.size(); j++) {
                detailsList.add(cachedDetails.get(j));
            }
        }

        // The TypeToken supplies the generic element type so Gson writes and later reads a list of
        // SurveysDetails rather than raw maps.
        Type surveyDetailsType = new TypeToken<ArrayList<SurveysDetails>>() {
        }.getType();
        Gson detailsGson = new Gson();
        String jsonDetails = detailsGson.toJson(detailsList, surveyDetailsType);

        // The list file is also removed before rewriting, so its content is exactly detailsList.
        if (networkHelper.isFileExists("SurveyDetailsList", activity)) {
            activity.getApplicationContext().deleteFile("SurveyDetailsList");
        }

        fileHelper.writeFile(activity.getApplicationContext(), jsonDetails, "SurveyDetailsList");
    }

    /**
     * Asks the service which surveys are assigned to userId and returns the Data list of
     * JsonReturnObj2. Each entry's SurveyID and SurveyVersion are later parsed as integers. The
     * status code is not inspected; whatever body arrives is handed to Gson, and parse or I/O
     * errors propagate to SurveyListTask, which catches them.
     */
    public static List<MobileClientObject> fetchSurveyDetails(String userId) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(session.getServiceAddressURL() + "/downloadSurveyDetails/" + userId);

        // Basic auth from the trimmed session name and password joined by a colon; for example
        // "user" and "pw" give "dXNlcjpwdw==". NO_WRAP keeps the encoded value on one line so the
        // header is not broken by a newline.
        String basicAuth = Base64.encodeToString((session.getUserName().trim() + ":" + session.getUserPassword().trim()).getBytes(), Base64.NO_WRAP);
        getRequest.setHeader("Authorization", "Basic " + basicAuth);
        getRequest.setHeader("Accept", "application/json");
        getRequest.setHeader("Content-type", "application/json");

        // Executes the GET on the caller's thread; only SurveyListTask.doInBackground calls this
        // method.
        HttpResponse response = httpClient.execute(getRequest);
        String rawJsonSurvey = EntityUtils.toString(response.getEntity(), "UTF-8");
        // Plain Gson here, not GsonHelper, so any special settings in GsonHelper do not apply to
        // this list.
        JsonReturnObj2 surveyDetails = new Gson().fromJson(rawJsonSurvey, JsonReturnObj2.class);

        // Only the Data field is returned; any other fields of the response object are dropped.
        return surveyDetails.Data;
    }

    /**
     * POSTs the wanted survey ids as a JSON array, for example [3, 8], to
     * /downloadMySurveys/<userId>. It reads the response as downloadMySurveysResult.Data, an array
     * of surveys that each have SurveyQA and SurveyDetails. Each element becomes a SurveyObject
     * with its question list and details. Missing keys or a non-JSON body throw JSONException to
     * the caller.
     */
    public static ArrayList<SurveyObject> downloadMySurveys(ArrayList<Integer> surveyIds) throws IOException, JSONException {

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The URL uses the session user id, while the body carries only the ids to fetch.
        HttpPost postRequest = new HttpPost(session.getServiceAddressURL() + "/downloadMySurveys/" + session.getUserID());

        Type surveyIDType = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        Gson gson = new Gson();
        // Gson writes the id list as a bare JSON array of numbers.
        String jsonData = gson.toJson(surveyIds, surveyIDType);

        // The body holds only digits, brackets and commas, so no charset argument is given here,
        // unlike the UTF-8 entities in the upload helpers.
        StringEntity se = new StringEntity(jsonData);

        postRequest.setEntity(se);

        String basicAuth = Base64.encodeToString((session.getUserName().trim() + ":" + session.getUserPassword().trim()).getBytes(), Base64.NO_WRAP);
        postRequest.setHeader("Authorization", "Basic " + basicAuth);

        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-type", "application/json");

        HttpResponse response = httpClient.execute(postRequest);

        String rawJsonSurvey = EntityUtils.toString(response.getEntity(), "UTF-8");
        JSONObject surveys = new JSONObject(rawJsonSurvey);

        // The payload sits one level down, wrapped in downloadMySurveysResult.
        surveys = surveys.getJSONObject("downloadMySurveysResult");
        JSONArray surveyArray = surveys.getJSONArray("Data");

        ArrayList<SurveyObject> downloadedSurveys = new ArrayList<SurveyObject>();
        JSONObject tmpObj;

        // Each array element becomes one SurveyObject, in the order the server returns them.
        for (int i = 0; i < surveyArray.length(); i++) {
            tmpObj = surveyArray.getJSONObject(i);

            JSONArray surveyQAArray = tmpObj.getJSONArray("SurveyQA");


            Type listOfSurveyQA = new TypeToken<ArrayList<SurveyQAObject>>() {
            }.getType();
            // The questions are parsed with plain Gson into SurveyQAObject entries through their
            // JSON text.
            ArrayList<SurveyQAObject> surveyQAList = new Gson().fromJson(surveyQAArray.toString(), listOfSurveyQA);
            SurveyObject survey = new SurveyObject();
            JSONObject surveyDetailsObj = tmpObj.getJSONObject("SurveyDetails");

            // Details go through parseSurveyDetails, so malformed details leave a blank detail
            // object instead of stopping the whole download.
            SurveyDetailObject surveyDetails = parseSurveyDetails(surveyDetailsObj);
            survey.SurveyDetails = surveyDetails;
            survey.SurveyQA = surveyQAList;

            downloadedSurveys.add(survey);
        }
        return downloadedSurveys;
    }

    /**
     * Compares the server's assigned list with the cached SurveyDetailsList. A cached survey with
     * the same version is kept in surveyDetails. A cached survey with a new version, or one not
     * cached at all, has its id added to surveyIds for download. Cached surveys no longer assigned
     * lose their files. Example: cache {4 v1, 5 v2, 6 v1} and server {4 v1, 5 v3, 8 v1} give kept
     * [4], ids [5, 8], and Survey6 and SurveyResult6 deleted. Any of these that was selected is
     * cleared from the session.
     */
    public static SurveyListCache syncSurveyList(List<MobileClientObject> tabletList, Activity activity) {
        SurveyListCache pckg = new SurveyListCache();
        ArrayList<SurveysDetails> upToDateDetails = new ArrayList<>();
        ArrayList<Integer> surveyIds = new ArrayList<>();
        FileHelper fileHelper = new FileHelper();
        // Mode 1 of SurveyListTask reaches this only when the download button has already seen the
        // list file exist.
        String cachedJson = fileHelper.readFile(activity.getApplicationContext(), "SurveyDetailsList");
        Type surveyDetailsType = new TypeToken<ArrayList<SurveysDetails>>() {
        }.getType();
        Gson detailsGson = new Gson();
        // cachedDetails is iterated below without a null check, so the list file must hold a JSON
        // array.
        ArrayList<SurveysDetails> cachedDetails = detailsGson.fromJson(cachedJson, surveyDetailsType);

        // The first pass walks the server list and sorts each assigned survey into kept or
        // to-download.
        for (int i = 0; i < tabletList.size(); i++) {
            int index = indexOfSurvey(cachedDetails, tabletList.get(i).SurveyID);

            if (index != -1) {
                // The server sends the version as a string; a non-numeric value throws
                // NumberFormatException, which SurveyListTask reports as a failed download.
                int remoteVersion = Integer.valueOf(tabletList.get(i).SurveyVersion);

                // Compared as ints, so version "3" on the server equals cached version 3.
                if (cachedDetails.get(index).surveyVersion == remoteVersion) {
                    upToDateDetails.add(cachedDetails.get(index));
                } else {
                    // The session keeps the selected id as a string, so the cached int id is
                    // converted before comparing; an outdated selection is reset to id -1, no
                    // title and version -1.
                    if (String.valueOf(cachedDetails.get(index).surveyID).equals(session.getSelectedSurveyID())) {
                        session.setSelectedSurveyID(-1);
                        session.setSelectedSurveyTitle(null);
                        session.setSelectedSurveyVersion(-1);
                    }

                    surveyIds.add(cachedDetails.get(index).surveyID);
                }
            } else {
                // A survey not cached at all is queued by its server id.
                surveyIds.add(Integer.valueOf(tabletList.get(i).SurveyID));
            }
        }

        pckg.surveyDetails = upToDateDetails;
        pckg.surveyIds = surveyIds;
        NetworkHelper networkHelper = new NetworkHelper();

        // The second pass walks the cache to find surveys the server no longer assigns.
        for (int j = 0; j < cachedDetails.size(); j++) {
            // A cached id missing from the server list means the survey was withdrawn; its files
            // are removed.
            if (indexOfSurveyId(tabletList, cachedDetails.get(j).surveyID) == -1) {
                if (networkHelper.isFileExists("SurveyResult" + cachedDetails.get(j).surveyID, activity)) {
                    activity.getApplicationContext().deleteFile("SurveyResult" + cachedDetails.get(j).surveyID);
                }

                if (networkHelper.isFileExists("Survey" + cachedDetails.get(j).surveyID, activity)) {
                    activity.getApplicationContext().deleteFile("Survey" + cachedDetails.get(j).surveyID);
                }

                // The same reset as for an outdated survey, so the start button does not launch a
                // survey whose file is gone.
                if (String.valueOf(cachedDetails.get(j).surveyID).equals(session.getSelectedSurveyID())) {
                    session.setSelectedSurveyID(-1);
                    session.setSelectedSurveyTitle(null);
                    session.setSelectedSurveyVersion(-1);
                }
            }
        }

        return pckg;
    }

    /**
     * Returns the position of the first cached entry whose int id equals the numeric value of
     * surveyId, or -1. The string is parsed inside the loop, so an empty list returns -1 without
     * parsing, while a non-numeric id throws on the first entry.
     */
    private static int indexOfSurvey(ArrayList<SurveysDetails> list, String surveyId) {
        for (int i = 0; i < list.size(); i++) {
            // Parsed on every pass; the value does not change between iterations.
            int id = Integer.valueOf(surveyId);
            if (list.get(i).surveyID == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the position of the first server entry whose SurveyID parses to surveyId, or -1 when
     * none does.
     */
    private static int indexOfSurveyId(List<MobileClientObject> list, int surveyId) {
        for (int i = 0; i < list.size(); i++) {
            // The parsed Integer is unboxed against the int argument, so this compares values, not
            // object identity.
            if (Integer.valueOf(list.get(i).SurveyID) == surveyId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks the service whether a result was already received, keyed by TabletUserID and
     * SurveyStartTime and posted to /checkResultStatus/<token>. The response field
     * checkResultStatusResult is true when the server already has the result, and the method
     * returns its negation. So false means skip the upload. The upload tasks pass the record's
     * survey id as token.
     */
    public static boolean checkResultStatus(SurveyedResultObject result, String token) throws IOException, JSONException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The token is trimmed before going into the URL path.
        HttpPost postRequest = new HttpPost(session.getServiceAddressURL() + "/checkResultStatus/" + token.trim());

        ResultStatusObject jsonStatusObj = new ResultStatusObject();
        // Only these two fields go to the server, so two results from the same user with the same
        // start time are seen as one.
        jsonStatusObj.TabletUserID = result.SurveyedObject.TabletUserID;
        jsonStatusObj.SurveyStartTime = result.SurveyedObject.SurveyStartTime;
        Gson gson = new Gson();
        String statusJson = gson.toJson(jsonStatusObj);

        StringEntity se = new StringEntity(statusJson);

        postRequest.setEntity(se);

        String basicAuth = Base64.encodeToString((session.getUserName().trim() + ":" + session.getUserPassword().trim()).getBytes(), Base64.NO_WRAP);
        postRequest.setHeader("Authorization", "Basic " + basicAuth);

        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-type", "application/json");

        HttpResponse response = httpClient.execute(postRequest);

        String rawJsonSurvey = EntityUtils.toString(response.getEntity(), "UTF-8");
        JSONObject status = new JSONObject(rawJsonSurvey);
        // The cast expects a JSON boolean; any other type throws ClassCastException, which the
        // upload loops catch per record.
        Boolean isSentBefore = (Boolean) status.get("checkResultStatusResult");

        // Example: the server says true, already sent, so this returns false and the caller marks
        // the record uploaded without posting it again.
        return !isSentBefore;
    }

    /**
     * Posts a stored result JSON to /uploadSurveyResult/<token> and returns the raw response text.
     * UploadResultTask and ResendTask count the upload as done only when that text contains
     * "success" in any letter case.
     */
    public static String uploadSurveyResult(String objectToSend, String token) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(session.getServiceAddressURL() + "/uploadSurveyResult/" + token.trim());
        String basicAuth = Base64.encodeToString((session.getUserName().trim() + ":" + session.getUserPassword().trim()).getBytes(), Base64.NO_WRAP);
        postRequest.setHeader("Authorization", "Basic " + basicAuth);

        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-type", "application/json");
        // The body is encoded as UTF-8, so non-ASCII answer text reaches the server intact.
        StringEntity entity = new StringEntity(objectToSend, "UTF-8");
        postRequest.setEntity(entity);

        HttpResponse response = httpClient.execute(postRequest);

        // The status code is not read; success is judged by the caller from the body text alone.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /**
     * Same request shape as uploadSurveyResult but posts to /uploadResult/<token>. BackupTask uses
     * it to copy stored results to the server; the result is not checked against the server or
     * marked uploaded.
     */
    public static String uploadResult(String objectToSend, String token) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(session.getServiceAddressURL() + "/uploadResult/" + token.trim());
        String basicAuth = Base64.encodeToString((session.getUserName().trim() + ":" + session.getUserPassword().trim()).getBytes(), Base64.NO_WRAP);
        postRequest.setHeader("Authorization", "Basic " + basicAuth);

        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-type", "application/json");
        StringEntity entity = new StringEntity(objectToSend, "UTF-8");
        postRequest.setEntity(entity);

        HttpResponse response = httpClient.execute(postRequest);

        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /**
     * Fixed three-page adapter; getItem, getCount and getPageTitle must agree on positions 0 to 2,
     * and onCreate's tab loop relies on that order for icons.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new fragment per position; a position outside 0 to 2 would return null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new SurveyFragment();
                    break;
                case 1:
                    fragment = new AccountFragment();
                    break;
                case 2:
                    fragment = new HelpFragment();
                    break;
            }
            return fragment;
        }

        /**
         * Must equal the number of cases in getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-casing follows the device locale, so under a Turkish locale a dotted lowercase
            // i becomes the dotted capital İ.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
            }
            return null;
        }

    }

    /**
     * Survey tab: starts a survey, downloads or syncs the survey list, picks the active survey and
     * uploads results. It shows ready and sent counts from the results database along with the
     * selected survey's title and version from the session. onResume refreshes these each time the
     * tab becomes active and may start an automatic upload.
     */
    public static class SurveyFragment extends Fragment {
        public SurveyFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflates without attaching; the pager adds the view to its container itself.
            View rootView = inflater.inflate(R.layout.anket, container, false);

            // Fills the activity-wide static labels, which let HelpFragment's tasks update this
            // tab's counts as well.
            surveyTitleView = (TextView) rootView.findViewById(R.id.textViewSurveyTitle);
            readyCountView = (TextView) rootView.findViewById(R.id.textViewReadyCount);
            surveyVersionView = (TextView) rootView.findViewById(R.id.textViewSurveyVersion);
            sentCountView = (TextView) rootView.findViewById(R.id.textViewSentCount);

            String readyCount;
            String selectedSurveyTitle;
            String selectedSurveyVersion;
            String sentCount;

            Button startSurveyBttn = (Button) rootView.findViewById(R.id.buttonStartSurvey);

            // Starting needs a selected survey; a null, empty or "-1" id means none is selected,
            // because sync and logout reset it to -1.
            startSurveyBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String selectedSurveyId = session.getSelectedSurveyID();

                    if (selectedSurveyId == null || selectedSurveyId.isEmpty() || selectedSurveyId.equals("-1")) {
                        messageDialog.showAlert(getActivity(), "Ankete Başlanamıyor!", "Lütfen Önce Anket Seçin!", false);
                    } else if (!((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // When GPS is off the user is asked first. The positive button only opens
                        // location settings without starting the survey, and the negative button
                        // starts the survey without GPS.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("GPS kapalı açmak ister misiniz?")
                                .setCancelable(false)
                                .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                })
                                .setNegativeButton("Hayır", new DialogInterface.OnClickListener() {
                                    // Dismisses the dialog, then opens StartSurveyActivity just as
                                    // the GPS-on branch does.
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        Intent surveyIntent = new Intent(getActivity().getApplicationContext(), StartSurveyActivity.class);
                                        startActivity(surveyIntent);
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        Intent surveyIntent = new Intent(getActivity().getApplicationContext(), StartSurveyActivity.class);
                        startActivity(surveyIntent);
                    }
                }
            });

            Button downloadSurveyBttn = (Button) rootView.findViewById(R.id.buttonDownloadSurvey);

            // Picks the download mode. With no list file it runs mode 0, a full download. With a
            // list file it runs mode 1, a sync, but only when every result has been uploaded.
            // Otherwise it refuses and shows an alert. Without a network the task is not started.
            downloadSurveyBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NetworkHelper networkHelper = new NetworkHelper();

                    // This is a quick local check; the task itself still probes the connection
                    // with checkInternet in the background.
                    if (networkHelper.isNetworkAvailable(getActivity())) {
                        if (!networkHelper.isFileExists("SurveyDetailsList", getActivity())) {
                            new SurveyListTask(getActivity(),session.getUserID(), 0, readyCountView, surveyTitleView, sentCountView, surveyVersionView).execute();
                        } else if (MainActivity.allResultsSent(getActivity())) {
                            // Sync may delete survey and result files, so it runs only once
                            // allResultsSent reports nothing pending.
                            new SurveyListTask(getActivity(),session.getUserID(), 1, readyCountView, surveyTitleView, sentCountView, surveyVersionView).execute();
                        } else {
                            messageDialog.showAlert(getActivity(), "Yüklenmemiş Anket Sonuçları Var!", "Anket Sonuçlarını Yükledikten Sonra Tekrar Deneyin.", false);
                        }
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Internet Bağlantısını Aktifleştirin")
                                .setTitle("Internet Bağlantı Hatası")
                                .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            Button selectSurveyBttn = (Button) rootView.findViewById(R.id.bttnSelectSurvey);

            // Offers the titles from SurveyDetailsList. Picking one stores its id, title and
            // version in the session and updates the title and version labels. A missing file or
            // an empty list shows the same alert.
            selectSurveyBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileHelper fileHelper = new FileHelper();
                    NetworkHelper nwHelper = new NetworkHelper();

                    if (nwHelper.isFileExists("SurveyDetailsList", getActivity())) {
                        String rawDetailsList = fileHelper.readFile(getActivity().getApplicationContext(), "SurveyDetailsList");
                        Type surveyDetailsType = new TypeToken<ArrayList<SurveysDetails>>() {
                        }.getType();
                        Gson detailsGson = new Gson();
                        final ArrayList<SurveysDetails> surveys = detailsGson.fromJson(rawDetailsList, surveyDetailsType);

                        // items is filled in the same order as surveys, so the dialog's which
                        // index picks the matching survey.
                        String[] items = new String[surveys.size()];

                        if (surveys.size() > 0) {
                            for (int i = 0; i < surveys.size(); i++) {
                                items[i] = surveys.get(i).surveyTitle;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Anket Seçin");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Writes the selection into the session before the labels are
                                    // refreshed from it below.
                                    session.setSelectedSurveyID(surveys.get(which).surveyID);
                                    session.setSelectedSurveyTitle(surveys.get(which).surveyTitle);
                                    session.setSelectedSurveyVersion(surveys.get(which).surveyVersion);

                                    surveyTitleView.setText(session.getSelectedSurveyTitle());

                                    // The session returns the version as a string, and "-1" means
                                    // no version, which is shown as a dash.
                                    if (session.getSelectedSurveyVersion() != null && !session.getSelectedSurveyVersion().trim().equalsIgnoreCase("-1")) {
                                        surveyVersionView.setText("Versiyon: " + session.getSelectedSurveyVersion());
                                    } else {
                                        surveyVersionView.setText("Versiyon: -");
                                    }

                                }
                            });
                            builder.show();
                        } else {
                            messageDialog.showAlert(getActivity(), "Sistemde Anket Bulunamadı", "Lütfen Önce Anket İndirin!", false);
                        }
                    } else {
                        messageDialog.showAlert(getActivity(), "Sistemde Anket Bulunamadı", "Lütfen Önce Anket İndirin!", false);
                    }
                }
            });

            Button uploadResultBttn = (Button) rootView.findViewById(R.id.bttnUploadResult);

            // Collects the not-yet-uploaded records and hands them to UploadResultTask; with no
            // network or no pending records the user gets an alert instead.
            uploadResultBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SurveyDatabaseHelper db = new SurveyDatabaseHelper(getActivity().getApplicationContext());
                    NetworkHelper networkHelper = new NetworkHelper();

                    if (networkHelper.isNetworkAvailable(getActivity())) {
                        // Only the records are read here; the task reloads each by id, so it
                        // uploads whatever data is stored when it runs.
                        List<ResultRecords.Record> notUploadedSurveys = db.getNotUploadedResults();

                        // Closed before the task starts because the task opens its own helper.
                        db.closeDatabase();

                        if (notUploadedSurveys != null && notUploadedSurveys.size() > 0) {
                            new UploadResultTask(getActivity(), notUploadedSurveys, readyCountView, sentCountView).execute();
                        } else {
                            new AlertDialog.Builder(getActivity()).setTitle("Anket Yükleme Başarısız").setMessage("Yüklenecek anket sonucu bulunamadı.")
                                    .setIcon(R.drawable.fail)
                                    .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        }

                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Internet başlantısını aktifleştirin")
                                .setTitle("Internet Bağlantı Hatası")
                                .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }

                }
            });

            // Fills the labels from the database and the session when the view is first built;
            // onResume repeats the same steps later.
            SurveyDatabaseHelper db = new SurveyDatabaseHelper(getActivity().getApplicationContext());

            readyCount = String.valueOf(db.countNotUploadedResults());
            selectedSurveyVersion = session.getSelectedSurveyVersion();
            sentCount = String.valueOf(db.countUploadedResults());
            selectedSurveyTitle = session.getSelectedSurveyTitle();

            db.closeDatabase();

            if (readyCount != null) {
                readyCountView.setText(readyCount);
            } else {
                readyCountView.setText("0");
            }

            if (selectedSurveyTitle != null) {
                surveyTitleView.setText(selectedSurveyTitle);
            } else {
                surveyTitleView.setText("Lütfen Anket Seçin!");
            }

            // A null or "-1" version both display as a dash, matching the picker dialog.
            if (selectedSurveyVersion != null) {
                if (!selectedSurveyVersion.trim().equalsIgnoreCase("-1")) {
                    surveyVersionView.setText("Versiyon: " + selectedSurveyVersion);
                } else {
                    surveyVersionView.setText("Versiyon: -");
                }
            } else {
                surveyVersionView.setText("Versiyon: -");
            }

            if (sentCount != null) {
                sentCountView.setText(sentCount);
            } else {
                sentCountView.setText("0");
            }
            return rootView;

        }

        /**
         * Re-reads counts and selection whenever the tab resumes, so results finished in
         * StartSurveyActivity show up on return. Then, if auto-upload is on in the session and a
         * network is reported, it starts UploadResultTask for any pending records.
         */
        @Override
        public void onResume() {
            super.onResume();

            String readyCount;
            String selectedSurveyTitle;
            String selectedSurveyVersion;
            String sentCount;
            SurveyDatabaseHelper db = new SurveyDatabaseHelper(getActivity().getApplicationContext());

            readyCount = String.valueOf(db.countNotUploadedResults());
            selectedSurveyVersion = session.getSelectedSurveyVersion();
            sentCount = String.valueOf(db.countUploadedResults());
            selectedSurveyTitle = session.getSelectedSurveyTitle();

            db.closeDatabase();

            if (readyCount != null) {
                readyCountView.setText(readyCount);
            } else {
                readyCountView.setText("0");
            }

            if (selectedSurveyTitle != null) {
                surveyTitleView.setText(selectedSurveyTitle);
            } else {
                surveyTitleView.setText("Lütfen Anket Seçin!");
            }

            if (selectedSurveyVersion != null) {
                if (!selectedSurveyVersion.trim().equalsIgnoreCase("-1")) {
                    surveyVersionView.setText("Versiyon: " + selectedSurveyVersion);
                } else {
                    surveyVersionView.setText("Versiyon: -");
                }
            } else {
                surveyVersionView.setText("Versiyon: -");
            }

            if (sentCount != null) {
                sentCountView.setText(sentCount);
            } else {
                sentCountView.setText("0");
            }

            // The switch on the help tab writes this flag, so the change takes effect the next
            // time this fragment resumes.
            if (session.isAutoUploadEnabled()) {
                db = new SurveyDatabaseHelper(getActivity().getApplicationContext());
                NetworkHelper networkHelper = new NetworkHelper();

                if (networkHelper.isNetworkAvailable(getActivity())) {
                    List<ResultRecords.Record> notUploadedSurveys = db.getNotUploadedResults();
                    db.closeDatabase();

                    if (notUploadedSurveys != null && notUploadedSurveys.size() > 0) {
                        new UploadResultTask(getActivity(), notUploadedSurveys, readyCountView, sentCountView).execute();
                    }
                }
            }

            // Refreshes the crash-report user fields in case the session user changed while the
            // activity stayed alive.
            Crashlytics.setUserEmail(session.getUserID());
            Crashlytics.setUserName(session.getUserName());
        }

        /**
         * Background download or sync of the survey list. The result flags are checked in a fixed
         * order in onPostExecute: offline first, then missing URLs, then downloaded, none assigned
         * and nothing new. If none of these is set, a failure alert is shown.
         */
        public class SurveyListTask extends AsyncTask<Void, Void, Void> {
            ProgressDialog progressDialog;
            Activity activity;
            String userId;
            /**
             * 0 means a full download with no cached list, and 1 means a sync against the cached
             * list.
             */
            int mode;
            /**
             * Each flag starts false, so an exception inside doInBackground leaves every outcome
             * flag false and ends in the failure alert.
             */
            private boolean downloaded = false;
            private boolean noneNew = false;
            private boolean noneAssigned = false;
            private boolean urlsFetched = false;
            private boolean online = false;
            TextView readyCountView, surveyTitleView, sentCountView, versionView;


            /**
             * Builds the ProgressDialog here, on the caller's UI thread, so onPreExecute only has
             * to show and configure it.
             */
            public SurveyListTask(Activity activity, String userId, int mode, TextView readyCountView, TextView surveyTitleView, TextView sentCountView, TextView versionView) {
                progressDialog = new ProgressDialog(activity);
                this.userId = userId;
                this.mode = mode;
                this.activity = activity;
                this.readyCountView = readyCountView;
                this.surveyTitleView = surveyTitleView;
                this.sentCountView = sentCountView;
                this.versionView = versionView;
            }

            /**
             * The dialog cannot be cancelled by back or by an outside touch, so the user waits for
             * the task to finish.
             */
            @Override
            protected void onPreExecute() {
                this.progressDialog.show();
                this.progressDialog.setMessage("Anket Listesi Güncelleniyor...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });
            }

            /**
             * All network and file work happens here, off the UI thread. Connectivity is checked
             * first, then the service URLs are filled in if needed, then the mode's branch runs.
             * Any exception inside the branch is logged and leaves the outcome flags false.
             */
            @Override
            protected Void doInBackground(Void... params) {
                // online records the probe result so onPostExecute can tell no internet apart from
                // a server failure.
                if (checkInternet()) {
                    online = true;

                    // Only an empty or null address triggers a URL download; an address already in
                    // the session is reused.
                    if (session.getServiceAddressURL() == null || session.getServiceAddressURL().trim().isEmpty()) {
                        downloadServiceUrls(fallbackId);
                    }

                    // Checked again because downloadServiceUrls may have left the address empty.
                    if (session.getServiceAddressURL() != null && !session.getServiceAddressURL().trim().isEmpty()) {
                        urlsFetched = true;

                        ArrayList<SurveyObject> surveyList = new ArrayList<>();
                        try {

                        // Mode 0 downloads every assigned survey. An empty assigned list sets
                        // noneNew and writes no files.
                        if (mode == 0) {
                            List<MobileClientObject> tabletList = fetchSurveyDetails(userId);
                            ArrayList<Integer> surveyIds = new ArrayList<>();

                            for (int i = 0; i < tabletList.size(); i++) {
                                surveyIds.add(Integer.valueOf(tabletList.get(i).SurveyID));
                            }

                            // downloadMySurveys is skipped when nothing is assigned, so no request
                            // goes out with an empty array.
                            if (surveyIds.size() > 0) {
                                surveyList = downloadMySurveys(surveyIds);

                                ArrayList<SurveysDetails> emptyDetails = new ArrayList<>();
                                // An empty cached list is passed, so the new SurveyDetailsList
                                // holds exactly the downloaded surveys.
                                saveSurveys(surveyList, activity, emptyDetails);
                                downloaded = true;
                            } else {
                                noneNew = true;
                            }
                        } else {
                            // Mode 1 first reconciles the cache with the server, then downloads
                            // only new or changed surveys.
                            List<MobileClientObject> tabletList = fetchSurveyDetails(userId);

                            // This call may already have deleted withdrawn survey files and
                            // cleared the selection before any download starts.
                            SurveyListCache listPackage = syncSurveyList(tabletList, activity);
                            ArrayList<Integer> surveyIds = listPackage.surveyIds;
                            ArrayList<SurveysDetails> cachedDetails = listPackage.surveyDetails;

                            // Nothing assigned and nothing kept: the selection is cleared and the
                            // list file deleted, so the next press runs mode 0.
                            if (surveyIds.isEmpty() && cachedDetails.isEmpty()) {
                                NetworkHelper networkHelper = new NetworkHelper();

                                session.setSelectedSurveyID(-1);
                                session.setSelectedSurveyTitle(null);
                                session.setSelectedSurveyVersion(-1);
                                noneAssigned = true;

                                if (networkHelper.isFileExists("SurveyDetailsList", activity)) {
                                    activity.getApplicationContext().deleteFile("SurveyDetailsList");
                                }
                            } else if (!surveyIds.isEmpty()) {
                                // New or changed surveys are downloaded and written; the kept
                                // summaries are appended after them in the list file.
                                surveyList = downloadMySurveys(surveyIds);

                                saveSurveys(surveyList, activity, cachedDetails);
                                downloaded = true;
                            } else {
                                // Nothing to download: surveyList is empty, so only the list file
                                // is rewritten, now without withdrawn surveys.
                                saveSurveys(surveyList, activity, cachedDetails);
                                noneNew = true;
                            }
                        }

                        } catch (Exception e) {
                            // The number in the logged message tags this catch site in crash
                            // reports.
                            e.printStackTrace();
                            Crashlytics.logException(new Exception("1019 Ex: " + e.toString()));
                        }

                    } else {
                        urlsFetched = false;
                    }
                } else {
                    online = false;
                }
                return null;
            }

            /**
             * The dialog is dismissed first, then one alert is chosen in flag order, so a task
             * that was online and found URLs but threw an exception falls through to the failure
             * alert.
             */
            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();

                // Offline takes priority over every other outcome.
                if (!online) {
                    messageDialog.showAlert(getActivity(), "Internet Bağlantısı Yok", "Internete bağlanıp tekrar deneyin!", false);
                } else if (!urlsFetched) {
                    Answers.getInstance().logCustom(new CustomEvent("Account Fragment Service URLs not fetched"));
                    new AlertDialog.Builder(getActivity()).setTitle("Bağlantı Hatası!")
                            .setMessage("Internete bağlanıp uygulamayı tekrar başlatın, hata tekrarlanır ise teknik destek bilgilendirilsin!").setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
                } else if (downloaded) {
                    messageDialog.showAlert(getActivity(), "Anket İndirme Başarılı!", "Anket Listesi Güncellendi", true);
                } else if (noneAssigned) {
                    messageDialog.showAlert(getActivity(), "Anket Listesi Güncellendi!", "Kullanıcıya Atanmış Anket Yok!", true);
                } else if (noneNew) {
                    messageDialog.showAlert(getActivity(), "Anket Listesi Güncel!", "Kullanıcıya Atanmış Yeni Anket Henüz Yok!", true);
                } else {
                    messageDialog.showAlert(getActivity(), "Anket İndirme Başarısız!", "Tekrar Deneyin", false);
                }

                // Sync may have reset the selection to "-1"; the labels are reset to match, while
                // the counts are left as they were.
                if (session.getSelectedSurveyID() != null) {
                    String selectedSurveyID = session.getSelectedSurveyID();

                    if (selectedSurveyID.equals("-1")) {
                        versionView.setText("Versiyon: -");
                        surveyTitleView.setText("Lütfen Anket Seçin");
                    }
                }
            }
        }

        /**
         * Uploads pending results one at a time. Each record is reloaded by id and its JSON
         * parsed, then checked with checkResultStatus. It is uploaded only when the server does
         * not have it yet. The record's upload status becomes "true" when the server reply
         * contains "success", or "false" otherwise. Each record has its own try, so one failure
         * does not stop the rest, and the final alert is based on the database's remaining pending
         * count.
         */
        public class UploadResultTask extends AsyncTask<Void, Void, Void> {
            ProgressDialog progressDialog;
            Activity activity;
            List<ResultRecords.Record> results;
            private boolean uploaded = false;
            private boolean online = false;
            TextView readyCountView, sentCountView;

            /**
             * Keeps the labels it was given, normally the static ones from SurveyFragment, and
             * updates them in onPostExecute.
             */
            public UploadResultTask(Activity activity, List<ResultRecords.Record> resultList, TextView readyCountView, TextView sentCountView) {
                this.results = resultList;
                this.activity = activity;
                progressDialog = new ProgressDialog(activity);
                this.readyCountView = readyCountView;
                this.sentCountView = sentCountView;
            }

            @Override
            protected void onPreExecute() {
                this.progressDialog.show();
                this.progressDialog.setIcon(R.drawable.success);
                this.progressDialog.setTitle("Anketler Sunucuya Yükleniyor!");
                this.progressDialog.setMessage("Lütfen Bekleyin...");

                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });

            }

            /**
             * Follows the same online and URL checks as SurveyListTask, then loops over the
             * records with a per-record try inside an outer try whose finally closes the database.
             */
            @Override
            protected Void doInBackground(Void... params) {
                SurveyedResultObject rawResult = null;
                Boolean notSentBefore;
                if (checkInternet()) {
                    online = true;

                    // Fills in missing service URLs with the shared fallbackId before any upload.
                    if (session.getServiceAddressURL() == null || session.getServiceAddressURL().trim().isEmpty()) {
                        downloadServiceUrls(fallbackId);
                    }

                    if (session.getServiceAddressURL() != null && !session.getServiceAddressURL().trim().isEmpty()) {
                        // uploaded only means the service address was available; whether each
                        // record went through is read back from the database afterwards.
                        uploaded = true;

                        // One helper serves the whole loop and is closed in the finally block
                        // below.
                        SurveyDatabaseHelper db = new SurveyDatabaseHelper(activity.getApplicationContext());


                        try {
                            // Records are handled in list order, one request pair each.
                            for (int i = 0; i < results.size(); i++) {
                                try {
                                    // Reloaded so the upload uses the stored data as it is now,
                                    // not the copy taken when the button was pressed.
                                    ResultRecords.Record result = db.getResultById(results.get(i).getId());
                                    rawResult = new Gson().fromJson(result.getData(), SurveyedResultObject.class);
                                    String resultMessage;

                                    // The record's survey id becomes the token in the status URL.
                                    notSentBefore = checkResultStatus(rawResult, result.getSurveyId());

                                    // Only results the server has not seen are posted;
                                    // already-received ones skip straight to being marked done.
                                    if (notSentBefore) {
                                        // IsSend is set inside the payload before posting, and the
                                        // same updated JSON is stored back by updateResult below.
                                        rawResult.SurveyedObject.IsSend = true;
                                        String notSentJson = new Gson().toJson(rawResult);
                                        result.setData(notSentJson);
                                        resultMessage = uploadSurveyResult(result.getData(), result.getSurveyId());
                                    } else {
                                        // A result the server already holds is treated as a
                                        // success, so it leaves the pending count.
                                        resultMessage = "success";
                                    }

                                    // Lower-cased first, so a reply such as "Success" or "SUCCESS"
                                    // both count.
                                    if (resultMessage.toLowerCase().contains("success")) {
                                        result.setUploadStatus("true");
                                        db.updateResult(result);
                                    } else {
                                        // A reply without the word marks the record "false", and
                                        // it stays pending for the next upload.
                                        result.setUploadStatus("false");
                                        db.updateResult(result);
                                    }
                                } catch (Exception e) {
                                    // An exception for one record leaves that record's stored
                                    // status unchanged and moves on to the next.
                                    e.printStackTrace();
                                    Crashlytics.logException(new Exception("1011 Ex: " + e.toString()));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(new Exception("1012 Ex: " + e.toString()));
                        } finally {

                            // The finally block closes the helper whether the loop ends normally
                            // or through the outer catch.
                            db.closeDatabase();
                        }
                    } else {
                        uploaded = false;
                    }
                } else {
                    online = false;
                }

                return null;
            }

            /**
             * After the offline and URL checks, the outcome comes from a fresh count of pending
             * results rather than from per-record flags, so records that failed in an earlier run
             * also count.
             */
            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();

                if (!online) {
                    messageDialog.showAlert(getActivity(), "Internet Bağlantısı Yok", "Internete bağlanıp tekrar deneyin!", false);
                } else if (!uploaded) {
                    Answers.getInstance().logCustom(new CustomEvent("Account Fragment Service URLs not fetched"));
                    new AlertDialog.Builder(getActivity()).setTitle("Bağlantı Hatası!")
                            .setMessage("Internete bağlanıp uygulamayı tekrar başlatın, hata tekrarlanır ise teknik destek bilgilendirilsin!").setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
                } else {
                    SurveyDatabaseHelper db = new SurveyDatabaseHelper(activity.getApplicationContext());

                    // Any remaining pending result, from this run or earlier, gives the
                    // partial-failure alert.
                    if (db.countNotUploadedResults() > 0) {

                        messageDialog.showAlert(getActivity(), "Anket Yükleme Başarısız!", "Bazı Anketler Yüklenemedi Tekrar Deneyin!", false);

                    } else {

                        messageDialog.showAlert(getActivity(), "Anket Yükleme Başarılı!", "Tüm Anketler Sunucuya Yüklendi!", true);
                    }

                    // Both labels are refreshed from the database so the survey tab matches what
                    // was stored.
                    readyCountView.setText(String.valueOf(db.countNotUploadedResults()));
                    sentCountView.setText(String.valueOf(db.countUploadedResults()));
                    db.closeDatabase();
                }

            }
        }

    }

    /**
     * Account tab: shows the user name, changes the password on the server and wipes all local
     * data on logout.
     */
    public static class AccountFragment extends Fragment {
        public AccountFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.hesap, container, false);
            EditText editTextUserName = (EditText) rootView.findViewById(R.id.buttonUserName);
            // The name field is filled from the session; edits to it are never read back.
            editTextUserName.setText(session.getUserName());

            final EditText editTextPassword = (EditText) rootView.findViewById(R.id.editTextPassword);

            final Button updatePassword = (Button) rootView.findViewById(R.id.buttonUpdate);
            updatePassword.setTypeface(appTypeface);
            updatePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding spaces are trimmed, so a password of only spaces counts as
                    // empty.
                    String pswText = editTextPassword.getText().toString().trim();

                    if (pswText.length() > 0) {
                        startPasswordUpdate(rootView, pswText);
                    } else {
                        messageDialog.showAlert(getActivity(), "Güncelleme Başarısız", "Şifre Alanı Boş Bırakılamaz!", false);
                    }
                }
            });

            final Button clearLogoutBttn = (Button) rootView.findViewById(R.id.buttonDeletUserExit);
            clearLogoutBttn.setTypeface(appTypeface);
            clearLogoutBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirmed wipe. It deletes every "Survey" and "SurveyResult" file named in
                    // SurveyDetailsList, then the list itself, then all database results. After
                    // that it logs out of the session and starts MainActivity again while
                    // finishing this one.
                    new AlertDialog.Builder(getActivity()).setTitle("Dikkat Tüm Bilgiler Silinecek!")
                            .setIcon(R.drawable.fail)
                            .setMessage("İşlemi Onaylayın")
                            .setPositiveButton("Sil", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    FileHelper fileHelper = new FileHelper();
                                    NetworkHelper nwHelper = new NetworkHelper();

                                    // Files are found through the list, so survey files of ids no
                                    // longer listed are not removed by this loop.
                                    if (nwHelper.isFileExists("SurveyDetailsList", getActivity())) {
                                        String rawDetailsList = fileHelper.readFile(getActivity().getApplicationContext(), "SurveyDetailsList");
                                        Type surveyDetailsType = new TypeToken<ArrayList<SurveysDetails>>() {
                                        }.getType();
                                        Gson detailsGson = new Gson();
                                        ArrayList<SurveysDetails> surveys = detailsGson.fromJson(rawDetailsList, surveyDetailsType);
                                        for (int i = 0; i < surveys.size(); i++) {
                                            if (nwHelper.isFileExists("Survey" + surveys.get(i).surveyID, getActivity())) {
                                                getActivity().getApplicationContext().deleteFile("Survey" + surveys.get(i).surveyID);
                                            }

                                            if (nwHelper.isFileExists("SurveyResult" + surveys.get(i).surveyID, getActivity())) {
                                                getActivity().getApplicationContext().deleteFile("SurveyResult" + surveys.get(i).surveyID);
                                            }
                                        }

                                        // The list file is deleted last because the loop above
                                        // still needed it.
                                        getActivity().getApplicationContext().deleteFile("SurveyDetailsList");
                                    }

                                    // Every result is removed, uploaded or not, with no check that
                                    // pending ones were sent.
                                    SurveyDatabaseHelper db = new SurveyDatabaseHelper(getActivity().getApplicationContext());

                                    db.deleteAllResults();
                                    db.closeDatabase();

                                    // The session is cleared before the new MainActivity starts,
                                    // so its onCreate sees a logged-out session.
                                    session.logoutUser();

                                    Intent loginIntent = new Intent(getActivity(), MainActivity.class);

                                    startActivity(loginIntent);
                                    getActivity().finish();
                                }
                            })

                            .setNegativeButton("İptal", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                }
            });


            return rootView;


        }


        /**
         * A quick network check on the UI thread; the task repeats a real connectivity probe in
         * the background.
         */
        protected void startPasswordUpdate(View v, String pswText) {
            NetworkHelper networkHelper = new NetworkHelper();

            if (!networkHelper.isNetworkAvailable(getActivity())) {
                new AlertDialog.Builder(getActivity()).setTitle("Internet Bağlantı Hatası")
                        .setMessage("Internet bağlantısını aktifleştir")
                        .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            } else {
                new UpdatePasswordTask(getActivity(), pswText).execute();
            }
        }


        /**
         * Changes the password on the server with a GET to
         * /updatePassword/<userId>/password?tag=<URL-encoded new password>, authenticated with the
         * current session password. Success requires updatePasswordResult.Status to equal
         * "success" exactly. Only then does onPostExecute store the new password, so a failed
         * change keeps the old credentials.
         */
        public class UpdatePasswordTask extends AsyncTask<Void, Void, Void> {
            ProgressDialog progressDialog;
            Activity activity;
            String newPassword;
            private boolean passwordUpdated = false;
            private boolean urlsFetched = false;
            private boolean online = false;

            /**
             * The password arrives already trimmed by the button handler.
             */
            public UpdatePasswordTask(Activity activity, String password) {
                progressDialog = new ProgressDialog(activity);
                this.newPassword = password;
                this.activity = activity;
            }

            @Override
            protected void onPreExecute() {
                this.progressDialog.show();
                this.progressDialog.setMessage("Kullanıcı Şifresi Güncelleniyor...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });
            }

            /**
             * The same online and URL checks as the upload tasks; any exception in the request
             * sets passwordUpdated to false.
             */
            @Override
            protected Void doInBackground(Void... params) {

                if (checkInternet()) {
                    online = true;

                    if (session.getServiceAddressURL() == null || session.getServiceAddressURL().trim().isEmpty()) {
                        downloadServiceUrls(fallbackId);
                    }

                    if (session.getServiceAddressURL() != null && !session.getServiceAddressURL().trim().isEmpty()) {
                        urlsFetched = true;

                        try {
                            DefaultHttpClient httpClient = new DefaultHttpClient();
                            // The new password is URL-encoded as UTF-8 into the query, for example
                            // "a b&c" becomes "a+b%26c".
                            HttpGet getRequest = new HttpGet(session.getServiceAddressURL() + "/updatePassword/" + session.getUserID() + "/password?tag=" + URLEncoder.encode(newPassword, "UTF-8"));
                            // Authenticates with the old password, because the session is updated
                            // only after the server confirms.
                            String basicAuth = Base64.encodeToString((session.getUserName().trim() + ":" + session.getUserPassword().trim()).getBytes(), Base64.NO_WRAP);
                            getRequest.setHeader("Authorization", "Basic " + basicAuth);

                            getRequest.setHeader("Accept", "application/json");
                            getRequest.setHeader("Content-type", "application/json");

                            HttpResponse response = httpClient.execute(getRequest);
                            HttpEntity resEntity = response.getEntity();
                            JSONObject jsonObj = new JSONObject(EntityUtils.toString(resEntity, "UTF-8"));
                            // A reply without updatePasswordResult or Status throws JSONException
                            // and is handled as a failed update.
                            String returnResult = jsonObj.getJSONObject("updatePasswordResult").getString("Status");

                            // contentEquals is case-sensitive, unlike the upload checks, so
                            // "Success" counts as failure here.
                            if (returnResult.contentEquals("success")) {
                                passwordUpdated = true;
                            } else {
                                passwordUpdated = false;
                            }
                        } catch (Exception e) {
                            // Reset explicitly so a partial run cannot leave the flag true.
                            passwordUpdated = false;
                            e.printStackTrace();
                            Crashlytics.logException(new Exception("UpdatePasswordAsync Ex: " + e.toString()));
                        }
                    } else {
                        urlsFetched = false;
                    }
                } else {
                    online = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();

                // Offline takes priority, then missing URLs, then the update outcome.
                if (!online) {
                    messageDialog.showAlert(getActivity(), "Internet Bağlantısı Yok", "Internete bağlanıp tekrar deneyin!", false);
                } else if (!urlsFetched) {
                    Answers.getInstance().logCustom(new CustomEvent("Account Fragment Service URLs not fetched"));
                    new AlertDialog.Builder(getActivity()).setTitle("Bağlantı Hatası!")
                            .setIcon(R.drawable.fail)
                            .setMessage("Internete bağlanıp uygulamayı tekrar başlatın, hata tekrarlanır ise teknik destek bilgilendirilsin!").setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
                } else if (passwordUpdated) {
                    // Saved on the UI thread after confirmation; later requests authenticate with
                    // the new password.
                    session.setUserPassword(newPassword);
                    messageDialog.showAlert(getActivity(), "Güncelleme Başarılı..", "Yeni şifre Kaydedildi", true);
                } else {
                    messageDialog.showAlert(getActivity(), "Güncelleme Başarısız..", "Tekrar Deneyin", false);
                }
            }
        }

    }

    /**
     * Help and maintenance tab: shows the device id and app version, toggles auto-upload, deletes
     * uploaded results, resends all results, and backs all results up to the server.
     */
    public static class HelpFragment extends Fragment {

        public HelpFragment() {

        }

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.yardim, container, false);
            // One helper is opened when the view is built and used by the delete-sent handler,
            // which closes it after its first use.
            final SurveyDatabaseHelper db = new SurveyDatabaseHelper(getActivity().getApplicationContext());

            final TextView helpTitle = (TextView) rootView.findViewById(R.id.textView2);
            helpTitle.setTypeface(appTypeface);

            final TextView deviceIdTitle = (TextView) rootView.findViewById(R.id.textView4);
            deviceIdTitle.setTypeface(appTypeface);

            final TextView deviceId = (TextView) rootView.findViewById(R.id.textViewDeviceId);
            // The same id that onCreate gives to Crashlytics, shown so it can be matched against
            // crash reports.
            deviceId.setText(MainActivity.getDeviceId(getActivity()));
            deviceId.setTypeface(appTypeface);

            String versionName = null;

            try {
                // Reads this package's own version name; a failed lookup is logged and the label
                // shows "N/A".
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(new Exception("PackageInfo Ex: " + e.toString()));
            }

            final TextView appVersion = (TextView) rootView.findViewById(R.id.textViewAppVersion);
            appVersion.setTypeface(appTypeface);

            if (versionName != null) {
                appVersion.setText(versionName);
            } else {
                appVersion.setText("N/A");
            }

            final Switch enableAutoUploadSwitch = (Switch) rootView.findViewById(R.id.switchEnableAutoUpload);
            enableAutoUploadSwitch.setTypeface(appTypeface);
            // The switch reflects the stored flag, and every change is written straight to the
            // session, which SurveyFragment.onResume reads.
            enableAutoUploadSwitch.setChecked(session.isAutoUploadEnabled());
            enableAutoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    session.setAutoUploadEnabled(isChecked);
                }
            });

            final Button resendBttn = (Button) rootView.findViewById(R.id.bttnReSendSurveys);
            final Button deleteSentBttn = (Button) rootView.findViewById(R.id.bttnDeleteSubmittedFiles);
            final Button backupSurveysBttn = (Button) rootView.findViewById(R.id.bttnSurveyBackup);

            deleteSentBttn.setTypeface(appTypeface);
            // Confirmed delete of uploaded results only; pending results are kept.
            deleteSentBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity()).setTitle("Dikkat Anketler Silinecek!")
                            .setIcon(R.drawable.fail)
                            .setMessage("Tüm Gönderilmiş Anketler Silinecek!")
                            .setPositiveButton("Sil", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Counts again after deleting so the label shows what actually
                                    // remains.
                                    db.deleteUploadedResults();
                                    String sentCount = String.valueOf(db.countUploadedResults());
                                    // Writes the survey tab's static label, so that tab shows the
                                    // new sent count.
                                    sentCountView.setText(sentCount);
                                    db.closeDatabase();
                                }
                            })

                            .setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();
                }
            });

            resendBttn.setTypeface(appTypeface);
            // Confirmed resend of every stored result, uploaded or not. ResendTask asks the server
            // about each record, so results the server already holds are only marked, not posted
            // again.
            resendBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(getActivity()).setTitle("Dikkat Yükleme Başlayacak!")
                            .setIcon(R.drawable.fail)
                            .setMessage("Tüm Gönderilmemiş Anketler Tekrar Gönderilecek!")
                            .setPositiveButton("Devam", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    SurveyDatabaseHelper db = new SurveyDatabaseHelper(getActivity().getApplicationContext());
                                    NetworkHelper networkHelper = new NetworkHelper();

                                    if (networkHelper.isNetworkAvailable(getActivity())) {
                                        // getAllResults, unlike the upload button's
                                        // getNotUploadedResults, includes results already marked
                                        // uploaded.
                                        List<ResultRecords.Record> allSurveys = db.getAllResults();
                                        db.closeDatabase();

                                        if (allSurveys != null && allSurveys.size() > 0) {
                                            // Passes the survey tab's static labels so its counts
                                            // refresh when the resend ends.
                                            new ResendTask(getActivity(), allSurveys, readyCountView, sentCountView).execute();
                                        } else {
                                            new AlertDialog.Builder(getActivity()).setTitle("Anket Yükleme Başarısız").setMessage("Yüklenecek anket sonucu bulunamadı.")
                                                    .setIcon(R.drawable.fail)
                                                    .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show();
                                        }

                                    } else {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage("Internet başlantısını aktifleştirin")
                                                .setTitle("Internet Bağlantı Hatası")
                                                .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                    }
                                                });
                                        final AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                            })

                            .setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();
                }
            });

            backupSurveysBttn.setTypeface(appTypeface);
            // Confirmed backup: every stored result is posted to the upload endpoint without
            // changing its local upload status.
            backupSurveysBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(getActivity()).setTitle("Dikkat Yedekleme Başlayacak!")
                            .setIcon(R.drawable.fail)
                            .setMessage("Tüm Anketler Sunucuya Yedeklenecek!")
                            .setPositiveButton("Devam", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    SurveyDatabaseHelper db = new SurveyDatabaseHelper(getActivity().getApplicationContext());
                                    NetworkHelper networkHelper = new NetworkHelper();

                                    if (networkHelper.isNetworkAvailable(getActivity())) {
                                        // All records are read, and the helper is closed before
                                        // BackupTask opens its own.
                                        List<ResultRecords.Record> allSurveys = db.getAllResults();

                                        db.closeDatabase();

                                        if (allSurveys != null && allSurveys.size() > 0) {
                                            new BackupTask(getActivity(), allSurveys).execute();
                                        } else {
                                            new AlertDialog.Builder(getActivity()).setTitle("Anket Yedekleme Başarısız").setMessage("Yedeklenecek anket sonucu bulunamadı.")
                                                    .setIcon(R.drawable.fail)
                                                    .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show();
                                        }

                                    } else {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage("Internet başlantısını aktifleştirin")
                                                .setTitle("Internet Bağlantı Hatası")
                                                .setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                    }
                                                });
                                        final AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                            })

                            .setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .show();
                }
            });

            return rootView;
        }

        /**
         * Like UploadResultTask, but it runs over every record and counts the ones that succeed.
         * The final alert compares that count with the number of records given, so a record that
         * threw counts as a failure. Example: 5 records with 4 successes give the partial-failure
         * alert.
         */
        public class ResendTask extends AsyncTask<Void, Void, Void> {
            ProgressDialog progressDialog;
            Activity activity;
            List<ResultRecords.Record> results;
            /**
             * Counts records that ended as uploaded in this run, whether posted now or already on
             * the server.
             */
            int sentCount = 0;
            private boolean urlsFetched = false;
            private boolean online = false;
            TextView readyCountView, sentCountView;


            /**
             * Stores the records and the labels it will refresh; the ProgressDialog is built here
             * on the UI thread.
             */
            public ResendTask(Activity activity, List<ResultRecords.Record> results, TextView readyCountView, TextView sentCountView) {
                this.results = results;
                this.activity = activity;
                progressDialog = new ProgressDialog(activity);
                this.readyCountView = readyCountView;
                this.sentCountView = sentCountView;
            }

            @Override
            protected void onPreExecute() {

                this.progressDialog.show();
                this.progressDialog.setIcon(R.drawable.success);
                this.progressDialog.setTitle("Gönderilmeyen Anketler Tekrar Yükleniyor!");
                this.progressDialog.setMessage("İşlem Uzun Sürebilir Bitene Kadar Bekleyin!!!");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });

            }

            /**
             * The same online and URL checks as the other tasks, then a per-record loop whose
             * finally closes the database.
             */
            @Override
            protected Void doInBackground(Void... params) {

                if (checkInternet()) {
                    online = true;

                    if (session.getServiceAddressURL() == null || session.getServiceAddressURL().trim().isEmpty()) {
                        downloadServiceUrls(fallbackId);
                    }

                    if (session.getServiceAddressURL() != null && !session.getServiceAddressURL().trim().isEmpty()) {
                        urlsFetched = true;

                        SurveyDatabaseHelper db = new SurveyDatabaseHelper(activity.getApplicationContext());

                        try {
                            // Reset before the loop so the count covers only this run.
                            sentCount = 0;

                            for (int i = 0; i < results.size(); i++) {
                                SurveyedResultObject rawResult;

                                String rawJson;
                                Boolean notSentBefore;

                                try {
                                    // Reloaded by id so the latest stored data is checked and
                                    // sent.
                                    ResultRecords.Record result = db.getResultById(results.get(i).getId());

                                    rawJson = result.getData();
                                    rawResult = new Gson().fromJson(rawJson, SurveyedResultObject.class);

                                    // The server decides per record whether this is a real upload
                                    // or only a status update.
                                    notSentBefore = checkResultStatus(rawResult, result.getSurveyId());
                                    String resultMessage = null;

                                    // Only results the server lacks are posted, with IsSend set in
                                    // the stored JSON first.
                                    if (notSentBefore) {
                                        rawResult.SurveyedObject.IsSend = true;
                                        String notSentJson = new Gson().toJson(rawResult);
                                        result.setData(notSentJson);

                                        resultMessage = uploadSurveyResult(result.getData(), result.getSurveyId());
                                    } else {
                                        // A result the server already holds counts as a success
                                        // and increments sentCount below.
                                        resultMessage = "success";
                                    }

                                    // The same case-insensitive "success" test as the upload task
                                    // decides both the count and the stored status.
                                    if (resultMessage.toLowerCase().contains("success")) {
                                        sentCount++;
                                        result.setUploadStatus("true");
                                        db.updateResult(result);
                                    } else {
                                        result.setUploadStatus("false");
                                        db.updateResult(result);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(new Exception("3011 Ex: " + e.toString()));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(new Exception("3012 Ex: " + e.toString()));
                        } finally {

                            db.closeDatabase();
                        }
                    } else {
                        urlsFetched = false;
                    }
                } else {
                    online = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();

                if (!online) {
                    messageDialog.showAlert(getActivity(), "Internet Bağlantısı Yok", "Internete bağlanıp tekrar deneyin!", false);
                } else if (!urlsFetched) {
                    Answers.getInstance().logCustom(new CustomEvent("Account Fragment Service URLs not fetched"));
                    new AlertDialog.Builder(getActivity()).setTitle("Bağlantı Hatası!")
                            .setMessage("Internete bağlanıp uygulamayı tekrar başlatın, hata tekrarlanır ise teknik destek bilgilendirilsin!").setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
                } else {
                    SurveyDatabaseHelper db = new SurveyDatabaseHelper(activity.getApplicationContext());

                    // Compared with the number of records handed in, so any record that threw or
                    // got a non-success reply gives the failure alert.
                    if (sentCount != results.size()) {

                        messageDialog.showAlert(getActivity(), "Anket Yükleme Başarısız!", "Bazı Anketler Yüklenemedi Tekrar Deneyin!", false);

                    } else {

                        messageDialog.showAlert(getActivity(), "Anket Yükleme Başarılı!", "Tüm Anketler Sunucuya Yüklendi!", true);
                    }

                    readyCountView.setText(String.valueOf(db.countNotUploadedResults()));
                    sentCountView.setText(String.valueOf(db.countUploadedResults()));

                    db.closeDatabase();
                }
            }
        }

        /**
         * Posts each stored result's data unchanged to /uploadResult, using the record's survey id
         * as the token. It counts replies that contain "success" in any case. It does not check
         * status with the server or change any local record, so a backup can be repeated freely.
         */
        public class BackupTask extends AsyncTask<Void, Void, Void> {
            ProgressDialog progressDialog;
            Activity activity;
            List<ResultRecords.Record> results;
            /**
             * Reset at the start of the loop; compared with the record count in onPostExecute.
             */
            int backedUpCount = 0;
            private boolean backedUp = false;
            private boolean online = false;


            /**
             * No labels are taken because a backup does not change the counts.
             */
            public BackupTask(Activity activity, List<ResultRecords.Record> results) {
                this.results = results;
                this.activity = activity;
                progressDialog = new ProgressDialog(activity);
            }

            @Override
            protected void onPreExecute() {

                this.progressDialog.show();
                this.progressDialog.setIcon(R.drawable.success);
                this.progressDialog.setTitle("Anketler Sunucuya Yedekleniyor!");
                this.progressDialog.setMessage("İşlem Uzun Sürebilir Bitene Kadar Bekleyin!!!!");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });

            }

            /**
             * The same online and URL checks as the other tasks; backedUp here means only that a
             * service address was available.
             */
            @Override
            protected Void doInBackground(Void... params) {

                if (checkInternet()) {
                    online = true;

                    if (session.getServiceAddressURL() == null || session.getServiceAddressURL().trim().isEmpty()) {
                        downloadServiceUrls(fallbackId);
                    }

                    if (session.getServiceAddressURL() != null && !session.getServiceAddressURL().trim().isEmpty()) {
                        backedUp = true;

                        SurveyDatabaseHelper db = new SurveyDatabaseHelper(activity.getApplicationContext());

                        try {
                            // Reset before the loop so the count covers only this run.
                            backedUpCount = 0;

                            for (int i = 0; i < results.size(); i++) {
                                try {
                                    ResultRecords.Record result = db.getResultById(results.get(i).getId());

                                    // Sends the stored JSON exactly as saved, including whatever
                                    // IsSend value it holds.
                                    String resultMessage = MainActivity.uploadResult(result.getData(), result.getSurveyId());

                                    // Only the count changes here; the database record is not
                                    // updated.
                                    if (resultMessage.toLowerCase().contains("success")) {
                                        backedUpCount++;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(new Exception("2011 Ex: " + e.toString()));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(new Exception("2012 Ex: " + e.toString()));
                        } finally {

                            db.closeDatabase();
                        }
                    } else {
                        backedUp = false;
                    }
                } else {
                    online = false;
                }
                return null;
            }

            /**
             * After the offline and URL checks, one alert is picked by comparing the backed-up
             * count with the record count.
             */
            @Override
            protected void onPostExecute(Void result) {
                progressDialog.dismiss();

                if (!online) {
                    messageDialog.showAlert(getActivity(), "Internet Bağlantısı Yok", "Internete bağlanıp tekrar deneyin!", false);
                } else if (!backedUp) {
                    Answers.getInstance().logCustom(new CustomEvent("Account Fragment Service URLs not fetched"));
                    new AlertDialog.Builder(getActivity()).setTitle("Bağlantı Hatası!")
                            .setMessage("Internete bağlanıp uygulamayı tekrar başlatın, hata tekrarlanır ise teknik destek bilgilendirilsin!").setNegativeButton("Tamam", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
                } else {

                    // Example: 10 records with 9 replies containing "success" give the
                    // partial-failure alert.
                    if (backedUpCount != results.size()) {

                        messageDialog.showAlert(getActivity(), "Anket Yedekleme Başarısız!", "Bazı Anketler Yedeklenemedi Tekrar Deneyin!", false);

                    } else {

                        messageDialog.showAlert(getActivity(), "Anket Yedekleme Başarılı!", "Tüm Anketler Sunucuya Yedeklendi!", true);
                    }
                }
            }

        }

    }




}
