/*
 * Groups a survey's details with its list of SurveyQAObject entries.
 */
package com.obratra.src;

import java.util.ArrayList;

public class SurveyObject {
    public SurveyDetailObject SurveyDetails;
    public ArrayList<SurveyQAObject> SurveyQA;
}
