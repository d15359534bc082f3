/*
 * Pairs one survey question with the list of its answer objects.
 */
package com.obratra.src;

import java.util.ArrayList;

public class SurveyQAObject {
    public SurveyQuestionObject Question;
    public ArrayList<SurveyAnswerObject> Answer;
}
