/*
 * Appends text lines to files in the app's private file storage and reads whole files back from it
 * through the given Context. Both methods hold their stream in an instance field while in use, and
 * they print exceptions rather than throwing them.
 */
package com.obratra.src;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileHelper {
    FileOutputStream outputStream;
    FileInputStream inputStream;

    public FileHelper(){}

    public void writeFile(Context context,String data, String fileName) {
        try {
            // MODE_APPEND creates the file or adds to the end of it, so each call adds one line
            // after any earlier data.
            outputStream = context.openFileOutput(fileName, Context.MODE_APPEND);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            bufferedWriter.write(data);
            bufferedWriter.newLine();
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String readFile(Context context, String fileName){
        // Starts empty, so a missing or unreadable file yields an empty string instead of an
        // exception.
        String data = "";
        try
        {
            inputStream = context.openFileInput(fileName);
            data = readStream(inputStream);
            inputStream.close();
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        return data;
    }

    /**
     * Reads line by line and puts a newline after each line, so a file written by two writeFile
     * calls of "a" and "b" comes back as "a\nb\n". Closing the reader also closes the underlying
     * stream.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        bufferedReader.close();
        return sb.toString();
    }
}
