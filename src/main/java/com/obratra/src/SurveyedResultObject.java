/*
 * Bundles one survey session with its results, grouped as a list of lists.
 */
package com.obratra.src;

import java.util.ArrayList;

public class SurveyedResultObject {
    public SurveyedObject SurveyedObject;
    public ArrayList<ArrayList<ResultObject>> ListOfListResultObject;
}
