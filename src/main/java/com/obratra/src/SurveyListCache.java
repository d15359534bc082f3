/*
 * Holds a list of survey IDs next to a list of SurveysDetails records, with no methods.
 */
package com.obratra.src;

import java.util.ArrayList;

public class SurveyListCache {
    ArrayList<Integer> surveyIds;
    ArrayList<SurveysDetails> surveyDetails;
}
