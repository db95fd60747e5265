package com.raltatia.datacollection.helpers;

import static com.raltatia.datacollection.helpers.Logger.logDebug;
import static com.raltatia.datacollection.helpers.Logger.logError;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import com.raltatia.datacollection.AppResources;
import com.raltatia.datacollection.measurements.checks.LocationHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class CsvExporter {

    private String baseName;
    private File file;
    private CsvWriter writer;
    private Context context;

    /**
     * Example: base name "export" plus a formatted time like "3:04:05 PM" gives
     * "export_..._30405_PM.csv". Spaces become underscores, colons are removed and slashes become
     * dashes. The date part depends on the device locale.
     */
    private String buildFileName() {
        DateFormat df = DateFormat.getDateTimeInstance();
        String dateDigit = df.format(new Date());
        String fileName = (baseName + "_" + dateDigit + ".csv");
        // change filename, so it is compatible for most systems
        fileName = fileName.replaceAll(" ", "_");
        fileName = fileName.replaceAll(":", "");
        fileName = fileName.replaceAll("/", "-");
        return fileName;
    }


    /**
     * Only the last directory level is created later, because mkdir does not create missing
     * parents.
     */
    private String buildDirectoryPath() {
        return context
                .getExternalFilesDir(null)
                + "/"
                + context.getResources().getString(AppResources.string.app_directory_name)
                + "/";
    }

    public CsvExporter(Context context, String baseName) {
        this.context = context;
        this.baseName = baseName;
        openOutputFile();
    }

    /**
     * The writer stays null if storage is not writable, the directory cannot be made, or the
     * stream fails to open. writeCursor then writes nothing.
     */
    private void openOutputFile() {
        if (context.getExternalFilesDir(null) != null) {
            String directoryPath = buildDirectoryPath();

            File exportDir = new File(directoryPath);

            if (exportDir.exists() || exportDir.mkdir()) {
                String fileName = buildFileName();
                file = new File(exportDir, fileName);

                try {
                    // createNewFile also returns false when a file with this name already exists.
                    // The stream opened below still truncates that file.
                    if (!file.createNewFile()) {
                        // this may fail if we didn't have the necessary
                        // permissions to write on the SDCard
                        logDebug("DatabaseAssistant", "Failed at createNewFile. Possible problem writing to SDCard");
                    }
                } catch (IOException e) {
                    logError("DatabaseAssistant", e,
                            "Unable to create new file");
                }
                try {
                    FileOutputStream fileOutputStream =
                            new FileOutputStream(file);
                    BufferedOutputStream bufferedOutputStream =
                            new BufferedOutputStream(fileOutputStream);
                    writer = new CsvWriter(bufferedOutputStream);
                } catch (FileNotFoundException e) {
                    logError("DatabaseAssistant", e,
                            "createFile() FileNotFoundException");
                }
            } else {
                // cannot create directory
                logDebug("DatabaseAssistant", "Cannot write to this SDCard");
            }
        } else {
            // external storage is not writable
            logDebug("DatabaseAssistant", "Cannot write to this SDCard");
        }
    }

    /**
     * Writes raw bytes in the platform default charset. Each field is wrapped in double quotes,
     * and fields are separated by commas.
     */
    class CsvWriter {
        private BufferedOutputStream bufferedOutputStream;

        public CsvWriter(BufferedOutputStream b) {
            bufferedOutputStream = b;
        }

        public void endRow() throws IOException {
            String dataString = "\n";
            byte[] data = dataString.getBytes();
            bufferedOutputStream.write(data);
        }

        public void writeColumn(String columnString, boolean lastColumn) {
            try {
                // A null value is written as "null" in quotes. Quotes in the value are doubled.
                String dataString = "\"" + String.valueOf(columnString).replace("\"", "\"\"") + "\"" +
                        (lastColumn ? "" : ",");
                byte[] data = dataString.getBytes();
                bufferedOutputStream.write(data);
            } catch (Exception e) {
                logError("DatabaseAssistant", e, "addColumn failed");
            }
        }

        public void flush() throws IOException {
            bufferedOutputStream.flush();
        }

        public void close() throws IOException {
            bufferedOutputStream.close();
        }
    }

    /**
     * Writes a header row of column names, then one row per cursor row, and closes the file.
     * Nothing is written when the file could not be opened. The cursor position is moved, and the
     * cursor is not closed here.
     */
    public void writeCursor(Cursor cursor) throws IOException {
        int totalLen = cursor.getColumnCount();
        if (writer != null) {
            //write the headers
            for (int i = 0; i < totalLen; i++) {
                boolean isLastColumn = i == totalLen - 1;
                writer.writeColumn(cursor.getColumnName(i), isLastColumn);
            }
            writer.endRow();

            //write the rows
            cursor.moveToFirst();
            int totalRows = cursor.getCount();
            // After the last moveToNext the position equals getCount, which ends the loop. An
            // empty cursor writes only the header.
            while (cursor.getPosition() < totalRows) {
                for (int i = 0; i < totalLen; i++) {
                    String cursorData;
                    // Latitude and longitude are read as double so they keep more digits than the
                    // float branch.
                    if (cursor.getColumnName(i).equals(LocationHelper.LocationField.LATITUDE.name()) ||
                            cursor.getColumnName(i).equals(LocationHelper.LocationField.LONGITUDE.name())) {
                        cursorData = "" + cursor.getDouble(i);
                    } else if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) && (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT)) {
                        cursorData = cursor.getFloat(i) + "";
                    } else {
                        cursorData = cursor.getString(i);
                    }
                    boolean isLastColumn = i == totalLen - 1;
                    writer.writeColumn(cursorData, isLastColumn);
                }
                writer.endRow();
                cursor.moveToNext();
            }
            // make sure the buffered rows reach the file, and release it
            writer.flush();
            writer.close();
        }

    }

}
