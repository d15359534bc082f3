/*
 * Walks the survey screen through real clicks. openSurvey downloads the surveys in MainActivity,
 * selects survey 1 and starts StartSurveyActivity from the intent MainActivity fired. Helpers find
 * choices by their text and fields by their hint inside a question's page, press Next and read
 * back the single saved record. The tests cover a fully answered survey with its JSON and
 * location, the required and choice-count alerts, a jump that leaves question 2 empty, and the
 * start button's checks.
 */
package com.obratra.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obratra.src.database.ResultRecords;
import com.obratra.src.database.SurveyDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartSurveyTest extends AppTest {
    /**
     * The activity under test. Its survey field is read directly to map pages to question numbers.
     */
    private StartSurveyActivity survey;

    /** Downloads the surveys, selects survey 1 and opens it from the Survey tab. */
    private ActivityController<MainActivity> openSurvey() {
        // The controller is built before logIn writes the preferences, but setup runs afterwards,
        // so main starts logged in.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        logIn("ayse", "1", "gizli");
        main = controller.setup().get();
        click(R.id.buttonDownloadSurvey);
        new SessionManager(main).setSelectedSurveyID(1);
        main.findViewById(R.id.buttonStartSurvey).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Replays the intent MainActivity fired into a real StartSurveyActivity.
        survey = Robolectric.buildActivity(StartSurveyActivity.class, intent).setup().get();
        // The first alert is the survey's start message.
        assertEquals("Ankete hoş geldiniz.", alert());
        return controller;
    }

    private View page(int questionNo) {
        // Fragments are tagged "Soru N" for question number N.
        return survey.getSupportFragmentManager().findFragmentByTag("Soru " + questionNo).getView();
    }

    private int currentQuestion() {
        // Converts the pager index back to a question number, because jumps make the two differ.
        return survey.survey.SurveyQA.get(((CustomViewPager) survey.findViewById(R.id.surveyPager)).getCurrentItem()).Question.QuestionNo;
    }

    private static View find(View view, String text) {
        // Searches depth-first, matching a TextView's text or an EditText's hint. Check boxes and
        // radio buttons are TextViews, so a choice is found by its answer text. Returns the first
        // match, or null.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))
                || view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void choose(int questionNo, String... answers) {
        for (String answer : answers) {
            ((CompoundButton) find(page(questionNo), answer)).setChecked(true);
        }
    }

    private void type(int questionNo, String hint, String text) {
        ((EditText) find(page(questionNo), hint)).setText(text);
    }

    private void next() {
        survey.findViewById(R.id.buttonNext).performClick();
        runTasks();
    }

    private String savedResult() {
        List<ResultRecords.Record> records = new SurveyDatabaseHelper(app).getAllResults();
        // Exactly one record must exist. Reading it again by id checks the single-record lookup.
        assertEquals(1, records.size());
        ResultRecords.Record record = new SurveyDatabaseHelper(app).getResultById(records.get(0).getId());
        assertEquals("1", record.getSurveyId());
        assertEquals("false", record.getUploadStatus());
        return record.getData();
    }

    @Test
    public void takesTheSelectedSurveyAndSavesItsResult() {
        // The permission plus a simulated GPS fix let the saved result carry 41.01 and 28.97.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.01);
        location.setLongitude(28.97);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ActivityController<MainActivity> mainController = openSurvey();
        // Pauses and stops main as the survey screen covers it. Resuming it at the end must show
        // one result ready.
        mainController.pause().stop();

        // Answers each kind of question: one radio choice, two check boxes, open text, and a
        // choice with an explanation.
        choose(1, "Evet");
        next();
        choose(2, "Gıda", "Giyim");
        next();
        type(3, "Cevabınız", "Daha çok kasa");
        next();
        choose(4, "Diğer");
        type(4, "Açıklama", "Komşu");
        next();
        assertEquals("Katılımınız için teşekkürler.", alert());
        confirm();
        assertTrue(survey.isFinishing());

        SurveyedResultObject result = new Gson().fromJson(savedResult(), SurveyedResultObject.class);
        // Checked answers carry their AnswerID and typed text carries AnswerID 0. Within a
        // question, buttons come first and text last.
        assertEquals("[[{\"AnswerID\":111,\"ResultText\":\"Evet\"}],"
                + "[{\"AnswerID\":121,\"ResultText\":\"Gıda\"},{\"AnswerID\":122,\"ResultText\":\"Giyim\"}],"
                + "[{\"AnswerID\":0,\"ResultText\":\"Daha çok kasa\"}],"
                + "[{\"AnswerID\":142,\"ResultText\":\"Diğer\"},{\"AnswerID\":0,\"ResultText\":\"Komşu\"}]]",
                new Gson().toJson(result.ListOfListResultObject));
        assertEquals(1, result.SurveyedObject.TabletUserID);
        assertEquals(false, result.SurveyedObject.IsSend);
        // Both times use the /Date(ms)/ form.
        assertTrue(result.SurveyedObject.SurveyStartTime.matches("/Date\\(\\d+\\)/"));
        assertTrue(result.SurveyedObject.SurveyStopTime.matches("/Date\\(\\d+\\)/"));
        assertEquals(41.01, result.SurveyedObject.Latitude, 1e-9);
        assertEquals(28.97, result.SurveyedObject.Longitude, 1e-9);

        mainController.restart().start().resume();
        assertEquals("1", text(R.id.textViewReadyCount));
    }

    @Test
    public void refusesAnEmptyRequiredAnswerAndTooManyChoices() {
        openSurvey();
        // Next with nothing chosen on required question 1 keeps the pager there.
        next();
        assertEquals("Lütfen Soruyu Cevaplayın!", alert());
        assertEquals(1, currentQuestion());

        choose(1, "Evet");
        next();
        // Three boxes against a limit of 2 are refused, and the pager stays on question 2.
        choose(2, "Gıda", "Giyim", "Elektronik");
        next();
        assertEquals("En Fazla 2 Seçenek İşaretleyin!", alert());
        assertEquals(2, currentQuestion());
    }

    @Test
    public void aJumpLeavesTheSkippedQuestionEmpty() {
        openSurvey();
        // "Hayır" jumps from question 1 to question 3, so question 2 is never shown.
        choose(1, "Hayır");
        next();
        assertEquals(3, currentQuestion());
        type(3, "Cevabınız", "Yok");
        // Next on an empty question 4 saves rather than alerting, and confirm closes the end
        // dialog.
        next();
        next();
        confirm();

        // The skipped question 2 and the blank question 4 are saved as empty lists.
        assertTrue(savedResult().contains("\"ListOfListResultObject\":[[{\"AnswerID\":112,\"ResultText\":\"Hayır\"}],[],"
                + "[{\"AnswerID\":0,\"ResultText\":\"Yok\"}],[]]"));
    }

    @Test
    public void startButtonNeedsASelectedSurveyAndAsksForGps() {
        mainAs("1");
        // Without a selected survey, the start button only shows an alert.
        assertEquals("Lütfen Önce Anket Seçin!", click(R.id.buttonStartSurvey));

        new SessionManager(main).setSelectedSurveyID(1);
        // With the GPS provider off, the button asks whether to turn it on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("GPS kapalı açmak ister misiniz?", click(R.id.buttonStartSurvey));
    }
}
