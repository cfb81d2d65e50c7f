/*
 * Runs three background steps and checks what they return or leave on the activity. The first two
 * tests call doInBackground directly on the test thread, with no executor involved. The third test
 * runs execute through an inline executor, then drains the main looper so the result step reaches
 * the activity. tearDown resets the async task shadow so that executor override does not carry
 * into later tests.
 */
package de.telvalix.android.photoglitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncTasksTest {

    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Builds an all-zero array of the given length with 0xFF 0xDA at at and at+1. at must be at
     * most length-2, or the second write overflows the array. Example: withMarker(1000, 600) marks
     * bytes 600 and 601, and the first assertion expects 602, the index just past the pair.
     */
    private static byte[] withMarker(int length, int at) {
        byte[] photo = new byte[length];
        photo[at] = (byte) 0xFF;
        photo[at + 1] = (byte) 0xDA;
        return photo;
    }

    @Test
    public void headerSizeEndsAfterStartOfScanFromByte417() {
        // Each task keeps its search position, so each photo gets a task of its own.
        assertEquals(602, (int) new JpegHeaderSizeAsyncTask(activity).doInBackground(withMarker(1000, 600)));
        // A marker before byte 417 is not searched for: none found gives the last index.
        assertEquals(999, (int) new JpegHeaderSizeAsyncTask(activity).doInBackground(withMarker(1000, 100)));
        // With only 10 bytes there is nothing to scan, and the result is 417 itself, larger than
        // the array.
        assertEquals(417, (int) new JpegHeaderSizeAsyncTask(activity).doInBackground(new byte[10]));
    }

    @Test
    public void seedZeroLeavesBytesUnchanged() throws Exception {
        // Real encoded JPEG bytes, written by MainActivityTest.writeJpeg into the cache directory
        // and read back.
        byte[] jpeg = FileUtil.readBytesFromFile(
                MainActivityTest.writeJpeg(new File(activity.getCacheDir(), "cat.jpg")));
        GlitchParams params = new GlitchParams();
        params.seed = 0;
        params.glitchiness = 1.0f;
        // Even with full glitchiness, seed 0 must give a byte-for-byte equal array; only first of
        // the result is compared.
        assertArrayEquals(jpeg, new GlitchAsyncTask(activity, params, 0).doInBackground(jpeg).first);
    }

    @Test
    public void undecodableGlitchKeepsShownImage() throws Exception {
        // Background work then runs inline on the test thread, and idling the main looper delivers
        // the result to the activity.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Drawable shown = activity.imageView.getDrawable();
        // 2000 zero bytes decode to no image, so the shown drawable must stay the same object and
        // no glitch is recorded.
        new GlitchAsyncTask(activity, new GlitchParams(), 0).execute(new byte[2000]);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, activity.imageView.getDrawable());
        assertNull(MainActivityTest.field(activity, "currentGlitch"));
    }
}
