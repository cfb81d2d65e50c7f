/*
 * Builds one glitched version of a JPEG off the UI thread and hands it to MainActivity. It copies
 * the original bytes, overwrites a number of bytes after the header with random values, and
 * decodes the result into a Bitmap. The header size is fixed when the task is built. The bytes and
 * the Bitmap go to MainActivity.showGlitch only when decoding succeeds.
 */
package de.telvalix.android.photoglitch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

public class GlitchAsyncTask extends AsyncTask<byte[], Integer, Pair<byte[], Bitmap>> {

    /**
     * Must be a MainActivity, because onPostExecute casts it to call showGlitch.
     */
    private Activity mActivity;
    private GlitchParams mGlitchParams;
    /**
     * Byte offset where scan data begins; positions are placed at or after it so the header stays
     * readable.
     */
    private int mHeaderSize;

    public GlitchAsyncTask(Activity activity, GlitchParams params, int headerSize) {
        mActivity = activity;
        mGlitchParams = params;
        mHeaderSize = headerSize;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Pair<byte[], Bitmap> doInBackground(byte[]... photos) {
        byte[] photo = photos[0];

        // Working on a clone leaves the caller's originalJpg unchanged, so every glitch starts
        // from the unmodified photo.
        byte[] glitch = photo.clone();
        if (mGlitchParams.seed > 0) {
            //Only the bytes after the header are glitched, excluding the last two bytes (EOI marker).
            int length = glitch.length - mHeaderSize - 2;

            // For example, glitchiness 0.5 with 150 iterations gives 75 overwritten bytes.
            int amount = Math.round(mGlitchParams.glitchiness * mGlitchParams.maxIterations);

            // The seed is the generator's start state, so the same seed always picks the same
            // positions; only the written values vary.
            double random = mGlitchParams.seed;
            for (int i = 0; i < amount; i++) {
                //next value of the Park-Miller pseudo-random generator
                random = 16807 * random % 0x7FFFFFFF;

                //scale the random value to a position behind the header
                long position = mHeaderSize + Math.round(length * random * (1d / 0x7FFFFFFF));

                // Math.random()*255 lies in [0,255), so after subtracting 128 and flooring the
                // value is -128 to 126, which the cast keeps as a signed byte.
                int randomByte = (int) Math.floor(Math.random() * 255 - 128);
                glitch[(int)position] = (byte)randomByte;
            }
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(glitch, 0, glitch.length);

        // Null signals that the damaged bytes could no longer be decoded as an image.
        if (bitmap != null) return new Pair<byte[], Bitmap>(glitch, bitmap);
        else return null;
    }


    @Override
    protected void onPostExecute(Pair<byte[], Bitmap> pair) {
        // When decoding failed, nothing is shown and the previously displayed image stays.
        if (pair != null) {
            ((MainActivity) mActivity).showGlitch(pair.first, pair.second);
        }
    }

    @Override
    protected void onCancelled(Pair<byte[], Bitmap> pair) {
        //AsyncTask was cancelled (GlitchIteration)
    }

}
