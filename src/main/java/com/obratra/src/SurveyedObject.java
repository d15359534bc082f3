/*
 * Public-field record for one survey session: its times, tablet user ID, coordinates and a sent
 * flag.
 */
package com.obratra.src;

public class SurveyedObject {
    public String SurveyStartTime;
    public String SurveyStopTime;
    public int TabletUserID;
    public Double Longitude;
    public Double Latitude;
    public Boolean IsSend;
}
