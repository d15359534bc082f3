/*
 * Keeps login details, the selected survey, an auto-upload flag and service URLs in one private
 * SharedPreferences file that every instance reads. Each setter writes through the single editor
 * made in the constructor and commits synchronously, so the values are stored when it returns.
 * checkLogin reads isLoggedIn and, when it is false, starts LoginActivity for a result with
 * request code 1. Two of the URL getters read system properties with built-in defaults instead of
 * preferences.
 */
package com.obratra.src;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SessionManager {
    // Shared Preferences
    SharedPreferences prefs;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Activity activity;
    // Shared pref mode
    int mode = Context.MODE_PRIVATE;
    public SessionManager(Activity activity){
        this.activity = activity;
        prefs = this.activity.getSharedPreferences("AndroidHivePref", mode);
        // Every setter reuses this one editor, and each commit applies all changes queued on it
        // since the last commit.
        editor = prefs.edit();
    }
     public void createLoginSession(String name, String userId, String userPass){
        editor.putBoolean("IsLoggedIn", true);
        editor.putString("name", name);
        editor.putString("userID", userId);
         editor.putString("userPass", userPass);
        editor.commit();
    }

    public void checkLogin(){
        if(!isLoggedIn()){
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            activity.startActivityForResult(loginIntent,1);
        }
    }

    /**
     * Both values are null when no session was created, and the stored password is not included in
     * the map.
     */
    public HashMap<String, String> getUserDetails(){
        HashMap<String, String> user = new HashMap<String, String>();
        user.put("name", prefs.getString("name", null));
        user.put("userID", prefs.getString("userID", null));
        return user;
    }

    /**
     * Clears every key in this preferences file, not only the login data, so the selected survey,
     * the auto-upload setting and the stored URLs are removed too.
     */
    public void logoutUser(){
        editor.clear();
        editor.commit();
    }

    public void setUserPassword(String password){
        editor.putString("userPass", password);
        editor.commit();
    }

    public boolean isLoggedIn(){
        return prefs.getBoolean("IsLoggedIn", false);
    }

    //Account Settings
    public String getUserName(){
        return prefs.getString("name", null);
    }

    public String getUserID(){
        return prefs.getString("userID", null);
    }

    public String getUserPassword(){
        return prefs.getString("userPass", null);
    }

    //Selected  Survey
    public String getSelectedSurveyID(){
        return  prefs.getString("selectedSurveyID", null);
    }

    public String getSelectedSurveyVersion(){return prefs.getString("selectedSurveyVersion", null); }

    public String getSelectedSurveyTitle(){ return  prefs.getString("selectedSurveyTitle", null); }

    /**
     * The survey ID and version are stored as strings: after setSelectedSurveyID(12),
     * getSelectedSurveyID returns "12", and before any call it returns null.
     */
    public void setSelectedSurveyID(int surveyID){
        editor.putString("selectedSurveyID", String.valueOf(surveyID));
        editor.commit();
    }

    public void setSelectedSurveyVersion(int surveyVersion){
        editor.putString("selectedSurveyVersion", String.valueOf(surveyVersion));
        editor.commit();
    }

    public void setSelectedSurveyTitle(String surveyTitle){
        editor.putString("selectedSurveyTitle", surveyTitle);
        editor.commit();
    }

    //Settings
    public Boolean isAutoUploadEnabled(){
        // Auto upload counts as enabled until setAutoUploadEnabled stores a value.
        return prefs.getBoolean("enableAutoUpload",true);
    }

    public void setAutoUploadEnabled(Boolean autoUpload){
        editor.putBoolean("enableAutoUpload",autoUpload);
        editor.commit();
    }
    //URL
    public String getConnectionCheckURL(){
        // Falls back to the built-in address when the system property is unset; this class never
        // sets the property.
        return System.getProperty("connectionCheckURL", "http://clients3.google.com/generate_204");
    }
    public String getUrlServiceURL(){
        return System.getProperty("urlServiceURL", "https://bdinfoservice.azurewebsites.net/api");
    }
    public String getPasswordForgetURL(){
        return  prefs.getString("passwordForgetURL", null);
    }
    public String getServiceAddressURL(){
        return  prefs.getString("serviceAddressURL", null);
    }

    public void setUrls(String passwordForgetUrl, String serviceAddressUrl){
        editor.putString("passwordForgetURL", passwordForgetUrl);
        editor.putString("serviceAddressURL",serviceAddressUrl );
        editor.commit();
    }
    public void clearUrls(){
        editor.remove("passwordForgetURL");
        editor.remove("serviceAddressURL");
        editor.commit();
    }
}
