/*
 * Package-private record for one survey's title, start and end messages, ID and version.
 */
package com.obratra.src;

public class SurveysDetails {
    String surveyTitle;
    String startMessage;
    String endMessage;
    int surveyID;
    int surveyVersion;
}
