package de.telvalix.android.photoglitch;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * Finds where scan data begins, so that glitching leaves the JPEG headers untouched.
 */
public class JpegHeaderSizeAsyncTask extends AsyncTask<byte[], Void, Integer> {

    private Activity mActivity;
    //The search starts at byte 417, the bytes before are skipped
    private int headerSize = 417;

    public JpegHeaderSizeAsyncTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected Integer doInBackground(byte[]... photos) {
        byte[] photo = photos[0];
        //length of a JPEG header is undefined so find SOS Marker (Start of Scan)
        while (headerSize < photo.length - 1) {
            // 0xFF 0xDA is the Start of Scan marker. The & 0xFF makes signed bytes compare as
            // 0..255.
            if ((photo[headerSize] & 0xFF) == 0xFF && (photo[headerSize + 1] & 0xFF) == 0xDA) {
                // Points past the two marker bytes. A marker at 600 gives 602.
                return headerSize + 2;
            }
            headerSize++;
        }
        //if nothing is found, headerSize and return value are the same
        return headerSize;
    }

    /**
     * Requires a MainActivity.
     */
    @Override
    protected void onPostExecute(Integer result) {
        ((MainActivity) mActivity).setHeaderSize(result);
    }

}
