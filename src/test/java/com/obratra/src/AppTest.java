/*
 * Base class for the app's Robolectric tests. Each test gets a new service read from
 * stubs/server/survey-data.json, and the app finds it through the system properties
 * connectionCheckURL and urlServiceURL. The helpers share the main field: mainAs sets it, and
 * click, text and alert read from it. runTasks must be called after any action that starts
 * background work, because that work waits until then. stopService ends both the service and the
 * executor after each test.
 */
package com.obratra.src;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.obratra.src.database.ResultRecords;
import com.obratra.src.database.SurveyDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.nio.file.Paths;

import stub.SurveyServiceStub;

/** Shared setup: a Wi-Fi tablet without telephony, the service stand-in, and the app's AsyncTasks run on demand. */
public abstract class AppTest {
    protected Application app;
    protected SurveyServiceStub service;
    protected MainActivity main;
    /**
     * Holds AsyncTask work until runAll is called. Every helper that calls runTasks drains this
     * executor.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUpDeviceAndService() throws IOException {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        service = new SurveyServiceStub(Paths.get("stubs/server/survey-data.json"));
        // The properties are set anew for every test, and a test may overwrite them afterwards to
        // point at paths that fail.
        System.setProperty("connectionCheckURL", service.connectionCheckURL());
        System.setProperty("urlServiceURL", service.urlServiceURL());
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopService() {
        service.stop();
        background.shutdownNow();
    }

    /** Runs the queued background work and what it posts back, until nothing is left. */
    protected void runTasks() {
        // Idles the main looper first, since a click may have queued work there that starts more
        // background tasks. The loop ends when runAll finds nothing to run, and the last idle
        // delivers what the final tasks posted back.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void logIn(String name, String userId, String password) {
        // Writes the login preferences directly so the app starts already logged in. commit writes
        // synchronously, before the activity is built.
        app.getSharedPreferences("AndroidHivePref", 0).edit()
                .putBoolean("IsLoggedIn", true).putString("name", name)
                .putString("userID", userId).putString("userPass", password).commit();
    }

    protected MainActivity mainAs(String userId) {
        // Every test user has the name ayse and the password gizli; only the id varies. runTasks
        // lets start-up work finish.
        logIn("ayse", userId, "gizli");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runTasks();
        return main;
    }

    /** Clicks a view of the main screen, lets its work run, and gives the latest alert's message. */
    protected String click(int id) {
        main.findViewById(id).performClick();
        runTasks();
        return alert();
    }

    /** Confirms the latest alert with its positive button. */
    protected String confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runTasks();
        return alert();
    }

    protected String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null if no alert has been shown yet.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    protected boolean exists(String fileName) {
        // Checks the app's private files directory.
        return app.getFileStreamPath(fileName).exists();
    }

    protected static String resultJson(String startTime) {
        // Builds a minimal result record. Only the start time varies, so records can be told
        // apart.
        return "{\"SurveyedObject\":{\"SurveyStartTime\":\"" + startTime + "\",\"SurveyStopTime\":\"/Date(9)/\","
                + "\"TabletUserID\":1,\"IsSend\":false},\"ListOfListResultObject\":[[]]}";
    }

    protected void addResult(String surveyId, String startTime, String uploadStatus) {
        ResultRecords.Record record = new ResultRecords.Record();
        record.setSurveyId(surveyId);
        record.setData(resultJson(startTime));
        record.setUploadStatus(uploadStatus);
        // Inserts directly into the database, bypassing the survey screen. uploadStatus is the
        // string "true" or "false".
        new SurveyDatabaseHelper(app).insertResult(record);
    }
}
