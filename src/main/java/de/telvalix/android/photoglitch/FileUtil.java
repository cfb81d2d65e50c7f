package de.telvalix.android.photoglitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for image bytes and for the last file path, last file name, date and running
 * number kept in the "photoglitch" preferences.
 */
public class FileUtil {

    /**
     * Reads the whole file into one array. An empty file gives an empty array.
     */
    public static byte[] readBytesFromFile(File file) throws IOException {

        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("Could not completely read file " + file.getName() + " as it is too long (" + length + " bytes, max supported " + Integer.MAX_VALUE + ")");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked for, so offset advances by what arrived. It
        // returns -1 at end of stream, which ends the loop early.
        while (offset < bytes.length
                && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Overwrites any existing file. Errors from flush or close are ignored, so only failures to
     * open or write reach the caller.
     */
    public static void writeBytesToFile(File theFile, byte[] bytes) throws IOException {
        BufferedOutputStream bos = null;

        try {
            FileOutputStream fos = new FileOutputStream(theFile);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
        } finally {
            if (bos != null) {
                try {
                    //flush and close the BufferedOutputStream
                    bos.flush();
                    bos.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public static File getFile(Context context, String name, boolean glitch) {
        //creates the destination directory if necessary and returns a File for the given name,
        //or for a new unique filename if no name is given.
        //If glitch is true, "_glitch" is inserted before the file extension.
        //If glitch is false, the path and name of the file are saved in SharedPreferences.
        String destinationPathString = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + "/PhotoGlitch/";
        File destinationPath = new File(destinationPathString);
        File file  = null;
        /* Create the destination directory if it is missing. */
        try {
            if (!destinationPath.exists() || !destinationPath.isDirectory()) {
                destinationPath.mkdirs();
            }
        } catch (Exception e) {
            // If creating the directory throws, the caller gets null.
            return file;
        }

        if (name == null || name.isEmpty()) {
            // Example: ".../PhotoGlitch/<yyyy-MM-dd>_2.jpg" for the second unsaved name of a day.
            name = destinationPath.getAbsolutePath() + "/" + createUniqueFileName(context);
        }

        if (glitch) {
            // The name must contain ".jp" (.jpg or .jpeg), matched in any case. "photo.jpg"
            // becomes "photo_glitch.jpg".
            int extpos = name.toLowerCase(Locale.ROOT).indexOf(".jp");
            StringBuilder stringBuilder = new StringBuilder(name);
            stringBuilder.insert(extpos, "_glitch");
            name = stringBuilder.toString();
            file = new File(name);
        } else {
            file = new File(name);
            // Only non-glitch files are recorded, so the last path and name always point at the
            // source image, never at a saved glitch.
            SharedPreferences prefs = context.getSharedPreferences("photoglitch", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("glitchPath", file.getAbsolutePath());
            editor.putString("glitchName", file.getName());
            editor.commit();
        }

        return file;
    }

    private static String createUniqueFileName(Context context) {
        // creates a unique filename using the current date and a running number and stores the
        // current date in preferences
        SharedPreferences prefs = context.getSharedPreferences("photoglitch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The default 0 is the epoch, so the first call never matches today and resets the running
        // number.
        Date prefDate = new Date(prefs.getLong("date", 0));
        Calendar prefCalendar = Calendar.getInstance();
        prefCalendar.setTime(prefDate);

        Date now = new Date();
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(now);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        // prefCalendar already holds the old date, so storing the new one first does not disturb
        // the comparison.
        editor.putLong("date", now.getTime());
        editor.commit();

        String filename = format.format(nowCalendar.getTime());

        if (prefCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR) &&
                prefCalendar.get(Calendar.MONTH) == nowCalendar.get(Calendar.MONTH) &&
                prefCalendar.get(Calendar.DAY_OF_MONTH) == nowCalendar.get(Calendar.DAY_OF_MONTH)) {
            int runningNr = prefs.getInt("runningNr", 0);
            // The counter is not written back here; increaseRunningNr does that after a save. A
            // stored 0 gives no suffix, a stored 1 gives "_2", a stored 2 gives "_3".
            if (++runningNr > 1) filename = filename + "_" + Integer.toString(runningNr);
        } else {
            // A new day restarts the numbering.
            editor.putInt("runningNr", 0);
            editor.commit();
        }
        return filename.concat(".jpg");
    }

    public static String getLastPath(Context context) {
        return context.getSharedPreferences("photoglitch", Context.MODE_PRIVATE).
                getString("glitchPath", "");
    }

    public static String getLastName(Context context) {
        String name = context.getSharedPreferences("photoglitch", Context.MODE_PRIVATE).
                getString("glitchName", "");
        // Cuts from the last ".jp", in any case. extpos > 0 keeps a name that starts with ".jp"
        // whole. With nothing stored the result is "".
        int extpos = name.toLowerCase(Locale.ROOT).lastIndexOf(".jp");
        if (extpos > 0) {
            name = name.substring(0, extpos);
        }
        return name;
    }

    public static String getLastPathWithGlitch(Context context) {
        String path = getLastPath(context);
        // As in getFile, ".jp" is matched in any case. Without it, "_glitch" goes at the end.
        int extpos = path.toLowerCase(Locale.ROOT).indexOf(".jp");
        if (extpos < 0) extpos = path.length();
        StringBuilder stringBuilder = new StringBuilder(path);
        stringBuilder.insert(extpos, "_glitch");
        return stringBuilder.toString();
    }

    public static String getLastNameWithGlitch(Context context) {
        // "photo" becomes "photo_glitch".
        return getLastName(context) + "_glitch";
    }

    public static void increaseRunningNr(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("photoglitch", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int runningNr = prefs.getInt("runningNr", 0);
        runningNr ++;
        editor.putInt("runningNr", runningNr);
        editor.commit();
    }

    public static String replaceNameInPath(Context context, String oldName, String dialogName) {
        String oldPath = getLastPath(context);
        return replaceLast(oldPath, oldName, dialogName);
    }

    /**
     * Only the last occurrence is replaced, so a directory that contains the same text stays
     * intact. replaceLast("/a/x/x.jpg", "x", "y") gives "/a/x/y.jpg".
     */
    private static String replaceLast(String string, String toReplace, String replacement) {
        int pos = string.lastIndexOf(toReplace);
        if (pos > -1) {
            return string.substring(0, pos)
                    + replacement
                    + string.substring(pos + toReplace.length() , string.length());
        } else {
            return string;
        }
    }
}
