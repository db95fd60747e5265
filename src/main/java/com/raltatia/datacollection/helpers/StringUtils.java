/*
 * Decodes a whole input stream into a String.
 */
package com.raltatia.datacollection.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class StringUtils {

    /**
     * Read the given stream as UTF-8, close it, and return its contents as a String.
     *
     */
    public static String readStreamToString(InputStream stream) {
        // Copies in 1024-char chunks. A read error is logged and the text read so far is returned;
        // a null stream makes InputStreamReader throw, which is caught, so "" comes back. A
        // non-null stream is closed in every case.
        char[] buffer = new char[1024];
        StringWriter out = new StringWriter();
        int read;
        Reader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Logger.logError("StringUtils", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.logError("StringUtils", e);
                }
            }
        }
        return out.toString();
    }

}
