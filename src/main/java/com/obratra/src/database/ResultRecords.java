/*
 * Groups the Record holder that SurveyDatabaseHelper uses to move rows of the Results table in and
 * out. Every field is a string, including the row ID and the upload status, which the status
 * queries match against "true" or "false".
 */
package com.obratra.src.database;

public class ResultRecords {
    public static class Record{
        private String id;
        private String surveyId;
        private String data;
        private String uploadStatus;

        public String getSurveyId() { return surveyId;}

        public void setSurveyId(String surveyId) { this.surveyId = surveyId; }

        public String getData() {return data;}

        public void setData(String data) {this.data = data;}

        public String getId() {return id;}

        public void setId(String id) {this.id = id;}

        public String getUploadStatus() {return uploadStatus;}

        public void setUploadStatus(String uploadStatus) {this.uploadStatus = uploadStatus;}
    }
}
