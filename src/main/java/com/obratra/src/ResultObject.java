/*
 * Holds one answer id and its result text in package-private fields.
 */
package com.obratra.src;

public class ResultObject {
    long AnswerID;
    String ResultText;
}
