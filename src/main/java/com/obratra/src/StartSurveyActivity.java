/*
 * Runs one stored survey question by question and saves the answers as a single record. onCreate
 * reads the selected survey's JSON from a file into SurveyObject, makes one empty answer list per
 * question, and sets up a pager that only the Next button can move. QuestionPagerAdapter makes one
 * QuestionFragment per question, and each fragment builds its buttons and text field from the
 * activity's survey. nextQuestion reads the current fragment's checked buttons and text, applies
 * the required and choice-count rules, stores the answers and moves to the next page or to a jump
 * target. Past the last page, saveResult writes times, GPS position and all answers to the
 * database as not uploaded.
 */
package com.obratra.src;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.obratra.src.database.ResultRecords;
import com.obratra.src.database.SurveyDatabaseHelper;

import java.util.ArrayList;

public class StartSurveyActivity extends AppCompatActivity {

    SessionManager session;
    SurveyObject survey;
    DialogHelper messageDialog = new DialogHelper();
    CustomViewPager viewPager;
    QuestionPagerAdapter pagerAdapter;
    /**
     * Holds one list per question, in SurveyQA order. A question that is never reached, such as
     * one skipped by a jump, keeps its empty list and is saved as [].
     */
    ArrayList<ArrayList<ResultObject>> answers = new ArrayList<>();
    /**
     * Epoch milliseconds at the moment the screen opened. saveResult later writes this value as
     * the start time.
     */
    long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_survey);
        session = new SessionManager(this);

        // The file name is "Survey" followed by the selected id, for example "Survey1" for id 1.
        String rawSurvey = new FileHelper().readFile(getApplicationContext(), "Survey" + session.getSelectedSurveyID());
        survey = new Gson().fromJson(rawSurvey, SurveyObject.class);
        for (int i = 0; i < survey.SurveyQA.size(); i++) {
            answers.add(new ArrayList<ResultObject>());
        }
        startTime = System.currentTimeMillis();

        viewPager = (CustomViewPager) findViewById(R.id.surveyPager);
        // Swiping is turned off, so a page can only be left through nextQuestion, where its answer
        // is checked.
        viewPager.setPagingEnabled(false);
        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextQuestion();
            }
        });

        // The start message appears over the first question.
        messageDialog.showAlert(this, survey.SurveyDetails.SurveyTitle, survey.SurveyDetails.SurveyStartMessage, null);
    }

    private void nextQuestion() {
        int position = viewPager.getCurrentItem();
        SurveyQAObject qa = survey.SurveyQA.get(position);
        // The fragment is looked up by the tag that equals its page title, for example "Soru 3"
        // for question number 3.
        QuestionFragment page = (QuestionFragment) getSupportFragmentManager().findFragmentByTag(pagerAdapter.getPageTitle(position));

        ArrayList<ResultObject> results = new ArrayList<>();
        int chosen = 0;
        // next starts at the following page. The first checked answer whose GoToQuestion points to
        // a later page replaces it. Once next has moved, later checked answers cannot change it
        // again.
        int next = position + 1;
        // The buttons in choices are in the same order as qa.Answer, so index i links a button to
        // its answer.
        for (int i = 0; i < page.choices.size(); i++) {
            if (page.choices.get(i).isChecked()) {
                SurveyAnswerObject answer = qa.Answer.get(i);
                ResultObject result = new ResultObject();
                result.AnswerID = answer.AnswerID;
                result.ResultText = answer.AnswerText;
                results.add(result);
                chosen++;
                // indexOfQuestion gives -1 when there is no jump or the number is unknown. A value
                // of -1 fails target > position, and so does any earlier page, so a jump never
                // goes backwards.
                int target = indexOfQuestion(answer.GoToQuestion);
                if (next == position + 1 && target > position) {
                    next = target;
                }
            }
        }
        // A text field exists only for open questions or questions with extra text. Text that is
        // blank after trim is not recorded. Typed text is stored with no AnswerID set.
        String text = page.textField == null ? "" : page.textField.getText().toString().trim();
        if (!text.isEmpty()) {
            ResultObject result = new ResultObject();
            result.ResultText = text;
            results.add(result);
        }

        // A required question needs at least one checked choice or some non-blank text.
        if (Boolean.TRUE.equals(qa.Question.IsRequired) && results.isEmpty()) {
            messageDialog.showAlert(this, "Eksik Cevap!", "Lütfen Soruyu Cevaplayın!", false);
        } else if (qa.Question.PermittedChoiceCount > 0 && chosen > qa.Question.PermittedChoiceCount) {
            messageDialog.showAlert(this, "Fazla Seçim!", "En Fazla " + qa.Question.PermittedChoiceCount + " Seçenek İşaretleyin!", false);
        } else {
            // Answers are stored only after both checks pass, and they replace anything stored
            // earlier for this page.
            answers.set(position, results);
            // next can point one past the last page, as it does from the final question. In that
            // case the survey ends and is saved.
            if (next < survey.SurveyQA.size()) {
                viewPager.setCurrentItem(next, false);
            } else {
                saveResult();
            }
        }
    }

    /**
     * Maps a QuestionNo to its index in SurveyQA. A number of 0 or less, or one not in the survey,
     * gives -1.
     */
    private int indexOfQuestion(int questionNo) {
        for (int i = 0; i < survey.SurveyQA.size(); i++) {
            if (questionNo > 0 && survey.SurveyQA.get(i).Question.QuestionNo == questionNo) {
                return i;
            }
        }
        return -1;
    }

    private void saveResult() {
        SurveyedResultObject result = new SurveyedResultObject();
        result.SurveyedObject = new SurveyedObject();
        // Times are written in the form "/Date(ms)/", for example "/Date(1700000000000)/".
        result.SurveyedObject.SurveyStartTime = "/Date(" + startTime + ")/";
        result.SurveyedObject.SurveyStopTime = "/Date(" + System.currentTimeMillis() + ")/";
        // The user id is kept as a string. A non-numeric or null id makes parseInt throw here.
        result.SurveyedObject.TabletUserID = Integer.parseInt(session.getUserID());
        result.SurveyedObject.IsSend = false;
        try {
            // Only the last known GPS fix is used. With no fix, Latitude and Longitude are left
            // unset. Without location permission, the SecurityException is logged to Crashlytics
            // and saving continues.
            Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                result.SurveyedObject.Latitude = location.getLatitude();
                result.SurveyedObject.Longitude = location.getLongitude();
            }
        } catch (SecurityException e) {
            Crashlytics.logException(new Exception("Location Ex: " + e.toString()));
        }
        // Skipped questions are included as empty lists, so the outer list still has one entry per
        // question.
        result.ListOfListResultObject = answers;

        ResultRecords.Record record = new ResultRecords.Record();
        record.setSurveyId(session.getSelectedSurveyID());
        record.setData(new Gson().toJson(result));
        // The upload status is stored as the string "false", not a boolean.
        record.setUploadStatus("false");
        SurveyDatabaseHelper db = new SurveyDatabaseHelper(getApplicationContext());
        db.insertResult(record);
        db.closeDatabase();

        // The dialog cannot be cancelled, so the screen closes only through its button.
        new AlertDialog.Builder(this).setTitle(survey.SurveyDetails.SurveyTitle)
                .setMessage(survey.SurveyDetails.SurveyEndMessage)
                .setIcon(R.drawable.success)
                .setCancelable(false)
                .setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    /**
     * Pages are created from their position alone. The title "Soru N" is also the tag that
     * nextQuestion uses to find a page's fragment.
     */
    public class QuestionPagerAdapter extends SurveyPagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only the position is passed. The fragment reads its question from the activity's
            // survey, so the survey must be loaded before the adapter is set, as onCreate does.
            Bundle args = new Bundle();
            args.putInt("position", position);
            QuestionFragment fragment = new QuestionFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return survey.SurveyQA.size();
        }

        @Override
        public String getPageTitle(int position) {
            return "Soru " + survey.SurveyQA.get(position).Question.QuestionNo;
        }
    }

    /**
     * nextQuestion reads choices and textField directly from this fragment after the view is
     * built.
     */
    public static class QuestionFragment extends Fragment {
        ArrayList<CompoundButton> choices = new ArrayList<>();
        EditText textField;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = getActivity();
            // Casting getActivity ties this fragment to StartSurveyActivity.
            SurveyQAObject qa = ((StartSurveyActivity) getActivity()).survey.SurveyQA.get(getArguments().getInt("position"));
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(32, 32, 32, 32);

            TextView questionView = new TextView(context);
            questionView.setText(qa.Question.QuestionNo + ". " + qa.Question.QuestionText);
            layout.addView(questionView);

            // More than one permitted choice gives check boxes placed straight into the layout.
            // Otherwise, including a limit of 0, the answers are radio buttons in a RadioGroup, so
            // only one can be checked.
            boolean multiple = qa.Question.PermittedChoiceCount > 1;
            ViewGroup group = multiple ? layout : new RadioGroup(context);
            // choices is cleared so that rebuilding the view does not add duplicate buttons. The
            // list keeps qa.Answer order.
            choices.clear();
            for (SurveyAnswerObject answer : qa.Answer) {
                CompoundButton choice = multiple ? new CheckBox(context) : new RadioButton(context);
                choice.setText(answer.AnswerText);
                group.addView(choice);
                choices.add(choice);
            }
            if (group != layout) {
                layout.addView(group);
            }

            // textField is reset so that a rebuilt view does not keep a stale field.
            textField = null;
            // A question with no answers gets a free-text field with the hint "Cevabınız".
            // HasAdditionalText adds a field with the hint "Açıklama" below the choices.
            if (qa.Answer.isEmpty() || Boolean.TRUE.equals(qa.Question.HasAdditionalText)) {
                textField = new EditText(context);
                textField.setHint(qa.Answer.isEmpty() ? "Cevabınız" : "Açıklama");
                layout.addView(textField);
            }

            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(layout);
            return scrollView;
        }
    }
}
