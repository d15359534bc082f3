/*
 * Response wrapper with a status, a message and a list of MobileClientObject entries.
 */
package com.obratra.src;

import java.util.ArrayList;

public class JsonReturnObj2 {
    public String Status;
    public String Message;
    public ArrayList<MobileClientObject> Data;
}
