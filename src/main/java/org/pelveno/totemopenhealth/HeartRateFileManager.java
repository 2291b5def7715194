/*
 * Keeps one shared store for heart-rate recordings and photos. init resolves a private
 * measurements directory and the app's external pictures directory. createFile opens a new
 * measurement file, writeVal appends CSV lines to its stream, and closeFile closes that stream.
 * listFiles merges both directories into time-sorted rows. Delete and send calls do no network
 * work themselves; they notify each subscribed listener, which refreshes its list or performs the
 * upload.
 */
package org.pelveno.totemopenhealth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class HeartRateFileManager {
    /**
     * Created eagerly, so every getInstance caller shares the same directories, current file and
     * listeners.
     */
    private static final HeartRateFileManager ourInstance = new HeartRateFileManager();
    public static String TAG = HeartRateFileManager.class.getSimpleName();
    public static boolean DEBUG = false;

    public FileOutputStream currentMeasurementFileOutputStream;
    public File currentMeasurementFile;


    private File measurementsDir;
    private File photoStorageDir;
    /**
     * A plain list, so subscribing the same listener twice delivers each event twice, and each
     * unsubscribe call removes one entry.
     */
    private List<HeartRateFilesListener> listeners = new ArrayList<HeartRateFilesListener>();


    public interface HeartRateFilesListener {
        void onListChanged();
        void onSendRequest(String path, String type);
    }

    public static HeartRateFileManager getInstance() {
        return ourInstance;
    }

    private HeartRateFileManager() {
    }

    public void init(Context context) {
        // Each directory is resolved only once; later init calls with another Context keep the
        // first values.
        if (measurementsDir == null) {
            measurementsDir = context.getDir("measurements", Context.MODE_PRIVATE);
        }
        if (photoStorageDir == null) {
            // getExternalFilesDir can return null when external storage is unavailable; listFiles
            // then lists no photos.
            photoStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        }
    }

    /**
     * Each row holds the modification time in milliseconds as text, the file name, that time
     * formatted for display, and either the photo's absolute path or an empty string for a
     * measurement. Returns null if init has not run.
     */
    public ArrayList<String[]> listFiles(Context context) {
        if (measurementsDir == null) {
            Log.e(TAG, "Directory not inited");
            return null;
        }

        File hrMeasurementFiles[] = measurementsDir.listFiles();
        File photoFiles[] = photoStorageDir != null ? photoStorageDir.listFiles() : new File[0];
        ArrayList<String[]> fileRows = new ArrayList<String[]>();

        for (File file : hrMeasurementFiles) {
            fileRows.add(new String[]{
                    "" + file.lastModified(),
                    file.getName(),
                    new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(file.lastModified())),
                    ""
            });
        }

        for (File photo : photoFiles) {
            // Zero-length photos are left out of the list.
            if (photo.length() != 0){
                fileRows.add(new String[] {
                        "" + photo.lastModified(),
                        photo.getName(),
                        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(photo.lastModified())),
                        photo.getAbsolutePath()
                });
            }
        }

        // Sort list by time
        Collections.sort(fileRows, new Comparator<String[]>() {
            @Override
            public int compare(String[] o1, String[] o2) {
                // Compares the millisecond strings as text, which gives oldest-first order while
                // the values have the same number of digits.
                return o1[0].compareTo(o2[0]);
            }
        });

        return fileRows;
    }

    public File getCurrentFile() {
        return currentMeasurementFile;
    }

    public byte[] getBytesFromBitmap(Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encodes as JPEG at quality 70 and holds the whole encoded image in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    /**
     * Reads the whole file at path into a byte array for upload. Returns null if the file cannot
     * be opened or read, and the stream is closed in every case.
     */
    public byte[] getFileOutputStream(String path, String type) {
        File file = new File(path);
        Log.d("filesize", "" + file.length());

        if (DEBUG) {
            Log.d(TAG, "Create inputstream for: " + path);
        }

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public void renameFile(String filename) {
        // Every character outside A-Z, a-z and 0-9 becomes an underscore, so "run 1.csv" turns
        // into "run_1_csv".
        filename = filename.replaceAll("[^A-Za-z0-9]", "_");

        File renamedFile = new File(measurementsDir, filename);
        // Moves the current measurement within the measurements directory to the new name; the
        // currentMeasurementFile field still holds the old path afterwards.
        currentMeasurementFile.renameTo(renamedFile);
    }

    public boolean createFile(Context context) {
        // The name is HR_ followed by the current time in milliseconds, so a file created at 1234
        // ms is named HR_1234.
        String filename = "HR_" + System.currentTimeMillis();

        File file = new File(measurementsDir, filename);

        FileOutputStream outputStream = null;
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            outputStream = new FileOutputStream(file);
            if (DEBUG) {
                Log.d(TAG, "File created: " + filename);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // writeVal, closeFile, renameFile and getCurrentFile all work on these two fields, and
        // each later createFile call replaces them.
        currentMeasurementFileOutputStream = outputStream;
        currentMeasurementFile = file;

        return true;
    }

    public boolean closeFile(Context context) {
        try {
            currentMeasurementFileOutputStream.close();
            if (DEBUG) {
                Log.d(TAG, "File closed");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void writeVal(HashMap<String, Float> map) {
        Float timestamp = map.get("timestamp");
        Float hr = map.get("hr");

        // The Float values print through toString, so a timestamp of 12.5 and an hr of 72 give
        // "12.5,72.0\r\n"; a missing key prints as null.
        String line = timestamp + "," + hr + "\r\n";

        try {
            currentMeasurementFileOutputStream.write(line.getBytes());
            if (DEBUG) {
                Log.d(TAG, "Value written: " + line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void deleteFile(String fileName) {
        File file = new File(measurementsDir, fileName);
        file.delete();
        // Listeners are notified after the delete attempt, whether or not it removed a file.
        broadcastListChange();
    }

    public void deletePhoto(String photoPath) {
        File file = new File(photoPath);
        file.delete();
        broadcastListChange();
    }

    public void sendFile(String fileName) {
        File file = new File(measurementsDir, fileName);
        // Only the absolute path and a type tag go to the listeners; they read and upload the
        // bytes.
        broadcastSendRequest(file.getAbsolutePath(), "measurement");
    }

    public void sendPhoto(String photoPath) {
        Log.d("FILE", photoPath);
        // Photos are passed by their full path, the same path listFiles puts in column 3.
        broadcastSendRequest(photoPath,"photo");
    }

    public void subscribe(HeartRateFilesListener listener) {
        Log.d("SUBSCRIBE", listener.toString());
        listeners.add(listener);
    }

    public void unsubscribe(HeartRateFilesListener listener) {
        Log.d("SUBSCRIBE", listener.toString());
        listeners.remove(listener);
    }

    private void broadcastListChange() {
        for (HeartRateFilesListener listener : listeners) {
            listener.onListChanged();
        }
    }

    private void broadcastSendRequest(String path, String type) {
        for (HeartRateFilesListener listener : listeners) {
            listener.onSendRequest(path, type);
        }
    }

}
