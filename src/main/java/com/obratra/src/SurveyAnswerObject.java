/*
 * One answer option with its id, text, number, QuestionID, GoToQuestion and two Boolean flags.
 */
package com.obratra.src;

public class SurveyAnswerObject {
    public long AnswerID;
    public int GoToQuestion;
    public String AnswerText;
    public int AnswerNo;
    public int QuestionID;
    public Boolean State, Status;
}
