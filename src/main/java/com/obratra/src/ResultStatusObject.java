/*
 * Holds a survey start time as text and a tablet user id.
 */
package com.obratra.src;

public class ResultStatusObject {
    public String SurveyStartTime;
    public int TabletUserID;
}
