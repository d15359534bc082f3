/*
 * Survey metadata: ids, version, state and status, title and messages, result table names, a
 * surveyed result count and three java.util.Date fields.
 */
package com.obratra.src;

import java.util.Date;

public class SurveyDetailObject {
    public int SurveyID;
    public boolean State;
    public int Status;
    public int SurveyVersion;
    public String SurveyResultTable;
    public String SurveyResultTextTable;
    public String SurveyTitle,SurveyStartMessage,SurveyEndMessage;
    public int SurveyedResultCount;
    public String SurveyedResultTable;
    public Date StartDate, EndDate, CreateDate;
}
