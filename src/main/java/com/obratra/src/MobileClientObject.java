/*
 * Pairs a survey id with its version, both held as strings.
 */
package com.obratra.src;

public class MobileClientObject {
    public String SurveyID;
    public String SurveyVersion;
}
