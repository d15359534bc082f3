/*
 * Public-field record for one survey question: its IDs, number and type, text, choice counts and
 * flags. The Boolean flags are objects and may be null.
 */
package com.obratra.src;

public class SurveyQuestionObject {
        public int SurveyID;
        public int QuestionID;
        public Boolean HasAdditionalText;
        public Boolean IsRequired;
        public Boolean State;
        public int NumberOfChoice;
        public int PermittedChoiceCount;
        public Boolean Status;
        public int QuestionNo;
        public int QuestionType;
        public String QuestionText;
}
