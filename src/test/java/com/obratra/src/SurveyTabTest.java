package com.obratra.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonParser;
import com.obratra.src.database.SurveyDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SurveyTabTest extends AppTest {

    /**
     * Reads back a file the app saved under this name, such as the survey list or one survey's
     * JSON.
     */
    private String file(String name) {
        return new FileHelper().readFile(app, name);
    }

    @Test
    public void downloadThenSyncChangedAndRemovedSurveys() {
        mainAs("1");
        assertEquals("Anket Listesi Güncellendi", click(R.id.buttonDownloadSurvey));
        // The first download saves the details list and one file per assigned survey, here surveys
        // 1 and 2.
        assertTrue(exists("SurveyDetailsList") && exists("Survey1") && exists("Survey2"));
        assertTrue(file("Survey1").contains("Önerileriniz nelerdir?"));

        // survey 1 changes without a new version, survey 2 gets a new version
        service.details(1).addProperty("SurveyTitle", "Yeni Başlık");
        service.details(2).addProperty("SurveyVersion", 2);
        assertEquals("Anket Listesi Güncellendi", click(R.id.buttonDownloadSurvey));
        // Survey 1 keeps its old title because only a version change makes the app fetch a survey
        // again, while survey 2 is fetched anew at version 2.
        assertTrue(file("Survey1").contains("Müşteri Memnuniyeti"));
        assertTrue(file("Survey2").contains("\"SurveyVersion\":2"));
        // The saved list records the new version of survey 2.
        assertTrue(file("SurveyDetailsList").contains("\"surveyID\":2,\"surveyVersion\":2"));

        service.user("ayse").SurveyIDs.remove(Integer.valueOf(1));
        // Once survey 1 is unassigned, the download removes its file and its list entry, and the
        // message differs from the first one because no new survey arrived.
        assertEquals("Kullanıcıya Atanmış Yeni Anket Henüz Yok!", click(R.id.buttonDownloadSurvey));
        assertFalse(exists("Survey1"));
        assertFalse(file("SurveyDetailsList").contains("Müşteri Memnuniyeti"));

        service.user("ayse").SurveyIDs.clear();
        // With no survey assigned, the list file itself is removed.
        assertEquals("Kullanıcıya Atanmış Anket Yok!", click(R.id.buttonDownloadSurvey));
        assertFalse(exists("SurveyDetailsList"));
    }

    @Test
    public void downloadIsRefusedWhileResultsAreUnsent() {
        mainAs("1");
        click(R.id.buttonDownloadSurvey);
        service.details(2).addProperty("SurveyVersion", 2);
        // Adds a result for survey 1 that is not yet sent.
        addResult("1", "/Date(1)/", "false");

        assertEquals("Anket Sonuçlarını Yükledikten Sonra Tekrar Deneyin.", click(R.id.buttonDownloadSurvey));
        // The refused download leaves survey 2 at its old version.
        assertFalse(file("Survey2").contains("\"SurveyVersion\":2"));
    }

    @Test
    public void selectingASurveyShowsItsTitleAndVersion() {
        mainAs("1");
        assertEquals("Lütfen Önce Anket İndirin!", click(R.id.bttnSelectSurvey));

        click(R.id.buttonDownloadSurvey);
        click(R.id.bttnSelectSurvey);
        // Item 1 is the second survey in the dialog, survey 2, which becomes the selected id in
        // the session.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("Ürün Değerlendirme", text(R.id.textViewSurveyTitle));
        assertEquals("Versiyon: 1", text(R.id.textViewSurveyVersion));
        assertEquals("2", new SessionManager(main).getSelectedSurveyID());
    }

    @Test
    public void uploadSendsUnsentResultsSkippingThoseTheServiceHas() {
        mainAs("1");
        // the results' survey (1) is asked about, not the selected one
        new SessionManager(main).setSelectedSurveyID(2);
        // The service already holds the result started at Date(1), so the status check reports it
        // as stored and the app sends only the one started at Date(2), leaving two entries.
        service.results.put(1, new ArrayList<>(Arrays.asList(JsonParser.parseString(resultJson("/Date(1)/")).getAsJsonObject())));
        addResult("1", "/Date(1)/", "false");
        addResult("1", "/Date(2)/", "false");

        assertEquals("Tüm Anketler Sunucuya Yüklendi!", click(R.id.bttnUploadResult));
        assertEquals(2, service.results.get(1).size());
        assertTrue(service.results.get(1).get(1).getAsJsonObject("SurveyedObject").get("IsSend").getAsBoolean());
        assertEquals("0", text(R.id.textViewReadyCount));
        // Both local results count as sent, including the one that was skipped.
        assertEquals("2", text(R.id.textViewSentCount));

        assertEquals("Yüklenecek anket sonucu bulunamadı.", click(R.id.bttnUploadResult));
    }

    @Test
    public void aResultTheServiceRefusesStaysUnsent() {
        mainAs("1");
        // The service knows no survey 99 and refuses the upload, so the result stays counted as
        // ready.
        addResult("99", "/Date(1)/", "false");

        assertEquals("Bazı Anketler Yüklenemedi Tekrar Deneyin!", click(R.id.bttnUploadResult));
        assertEquals("1", text(R.id.textViewReadyCount));
    }

    @Test
    public void surveyTabUploadsOnResumeOnlyWithAutoUploadOn() {
        addResult("1", "/Date(1)/", "false");
        // The result is added and auto-upload is turned off before the screen opens, so opening it
        // leaves one result unsent.
        app.getSharedPreferences("AndroidHivePref", 0).edit().putBoolean("enableAutoUpload", false).commit();
        mainAs("1");
        assertEquals(1, new SurveyDatabaseHelper(app).countNotUploadedResults());

        new SessionManager(main).setAutoUploadEnabled(true);
        // With auto-upload enabled, reopening the screen uploads the result on resume.
        mainAs("1");
        assertEquals(1, service.results.get(1).size());
        assertEquals("0", text(R.id.textViewReadyCount));
    }
}
