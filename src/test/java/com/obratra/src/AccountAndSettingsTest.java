/*
 * Drives the account and settings screens of MainActivity through the AppTest helpers against the
 * local service. Each test logs in as a user id; in these tests user "1" gets successful replies
 * and user "2" has its password change refused. The tests then click buttons and compare alert
 * texts, stored files, database counts and the service's records.
 */
package com.obratra.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.EditText;
import android.widget.Switch;

import com.obratra.src.database.SurveyDatabaseHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AccountAndSettingsTest extends AppTest {

    /**
     * Types the password, clicks update and returns the message of the alert that follows.
     */
    private String changePassword(String password) {
        ((EditText) main.findViewById(R.id.editTextPassword)).setText(password);
        return click(R.id.buttonUpdate);
    }

    @Test
    public void changesThePassword() throws IOException {
        mainAs("1");
        // A blank password gets its own alert.
        assertEquals("Şifre Alanı Boş Bırakılamaz!", changePassword(" "));

        assertEquals("Yeni şifre Kaydedildi", changePassword("yeni"));
        // Both the service and the saved session now hold the new password.
        assertEquals("yeni", service.user("ayse").Password);
        assertEquals("yeni", new SessionManager(main).getUserPassword());

        // a service that replies in chunks, with no length
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"updatePasswordResult\":{\"Status\":\"success\"}}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        chunked.start();
        // Only the second address is set, pointing at this server's port.
        new SessionManager(main).setUrls(null, "http://127.0.0.1:" + chunked.getAddress().getPort());
        assertEquals("Yeni şifre Kaydedildi", changePassword("daha yeni"));
        chunked.stop(0);
    }

    @Test
    public void aRefusedPasswordChangeKeepsTheOldPassword() {
        mainAs("2");
        assertEquals("Tekrar Deneyin", changePassword("yeni"));
        // After the refusal, the old password "gizli" is kept on both sides.
        assertEquals("gizli", service.user("ayse").Password);
        assertEquals("gizli", new SessionManager(main).getUserPassword());
    }

    @Test
    public void clearsAllDataAndLogsOut() {
        mainAs("1");
        // Downloads the surveys first so that survey files exist to be deleted.
        click(R.id.buttonDownloadSurvey);
        addResult("1", "/Date(1)/", "true");

        click(R.id.buttonDeletUserExit);
        confirm();

        // Survey files, stored results and the login are all gone. MainActivity is started again
        // and this instance finishes.
        assertFalse(exists("SurveyDetailsList") || exists("Survey1") || exists("Survey2"));
        assertEquals(0, new SurveyDatabaseHelper(app).getAllResults().size());
        assertFalse(new SessionManager(main).isLoggedIn());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsShowDeviceAndVersionAndKeepTheSwitch() {
        // The ANDROID_ID is set before the activity starts, so the settings screen shows it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tablet-7");
        mainAs("1");
        assertEquals("tablet-7", text(R.id.textViewDeviceId));
        assertEquals("1.0", text(R.id.textViewAppVersion));

        Switch autoUpload = main.findViewById(R.id.switchEnableAutoUpload);
        // Auto upload starts switched on. Flipping the switch writes the preference immediately.
        assertTrue(autoUpload.isChecked());
        autoUpload.setChecked(false);
        assertFalse(new SessionManager(main).isAutoUploadEnabled());
    }

    @Test
    public void deletesSentResults() {
        mainAs("1");
        // Adds one sent and one unsent result. Only the sent one should be deleted.
        addResult("1", "/Date(1)/", "true");
        addResult("1", "/Date(2)/", "false");

        click(R.id.bttnDeleteSubmittedFiles);
        confirm();

        SurveyDatabaseHelper db = new SurveyDatabaseHelper(app);
        assertEquals(0, db.countUploadedResults());
        assertEquals(1, db.countNotUploadedResults());
        assertEquals("0", text(R.id.textViewSentCount));
    }

    @Test
    public void resendsAllResults() {
        mainAs("1");
        // Resend uploads both records, including the one already marked sent. Afterwards the ready
        // count is 0 and the sent count is 2.
        addResult("1", "/Date(1)/", "true");
        addResult("1", "/Date(2)/", "false");

        click(R.id.bttnReSendSurveys);
        assertEquals("Tüm Anketler Sunucuya Yüklendi!", confirm());
        // The service keys uploaded results by survey id.
        assertEquals(2, service.results.get(1).size());
        assertEquals("0", text(R.id.textViewReadyCount));
        assertEquals("2", text(R.id.textViewSentCount));
    }

    @Test
    public void backsUpAllResults() {
        mainAs("1");
        addResult("1", "/Date(1)/", "true");
        // Backup stores results per survey id, separately from uploads, so service.results stays
        // empty.
        addResult("2", "/Date(2)/", "false");

        click(R.id.bttnSurveyBackup);
        assertEquals("Tüm Anketler Sunucuya Yedeklendi!", confirm());
        assertEquals(1, service.backups.get(1).size());
        assertEquals(1, service.backups.get(2).size());
        assertTrue(service.results.isEmpty());
    }
}
