/*
 * Drives MainActivity through its buttons, touch events and dialogs, and checks the shown
 * drawable, toasts, broadcasts, files on disk and private fields. setUp makes async tasks run
 * inline and registers the Gallery provider under the "gallery" authority before the activity is
 * built. Each helper then clicks a button, answers the started intent with a result, and idles the
 * main looper so every posted step finishes before the assertions. writeJpeg and field are
 * package-visible because AsyncTasksTest uses them too.
 */
package de.telvalix.android.photoglitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * Loading, glitching and saving, driven through MainActivity as a user drives them. The gallery
 * and the camera are the host's part: the test plays them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** The gallery: answers the picked Uri with the DATA column set to {@link #pickedPath}. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so a test sets it just before answering the pick intent, and query returns it
         * for every Uri.
         */
        static String pickedPath;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the DATA column is returned, whatever projection is asked for; a null
            // pickedPath gives a row holding null.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{pickedPath});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        // Async tasks then finish within the performClick or receiveResult that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Writes a 160x120 RGB JPEG, creating parent directories first, and returns the same File.
     */
    static File writeJpeg(File file) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 160 * 120; i++) {
            // i * 1601 spreads colours across the pixels, so the image is not one flat colour and
            // encodes to more varied bytes.
            image.setRGB(i % 160, i / 160, i * 1601);
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /**
     * Reads a private field by reflection; the field must be declared on the object's own class,
     * not a superclass.
     */
    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private Drawable shown() {
        return activity.imageView.getDrawable();
    }

    private void pickFromGallery(String path) {
        activity.buttonLoad.performClick();
        // The load button starts a chooser whose EXTRA_INTENT is the actual pick intent, and the
        // result is answered against the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Gallery.pickedPath = path;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/1")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File takePhoto() throws IOException {
        activity.buttonPhoto.performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = writeJpeg(new File(output.getPath()));
        // No result data is passed: the activity must find the photo at the output Uri it chose
        // itself.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    /** Touches the image at (half its width, y), dispatched in screen coordinates as the window does. */
    private void moveFinger(int y) {
        int[] onScreen = new int[2];
        activity.imageView.getLocationOnScreen(onScreen);
        // Sent to the decor view rather than the image view, so the activity sees coordinates as a
        // real window delivers them.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                onScreen[0] + activity.imageView.getWidth() / 2f, onScreen[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean broadcastScan(File file) {
        // Looks through all broadcasts sent so far for a media scan of exactly this file's Uri.
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                    && Uri.fromFile(file).equals(intent.getData())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsWithInjectedViewsAndMenu() {
        assertNotNull(activity.buttonLoad);
        assertNotNull(activity.buttonPhoto);
        assertNotNull(activity.buttonSave);
        assertNotNull(activity.imageView);
        // The load button sits directly inside the floating actions menu.
        assertEquals(activity.floatingActionsMenu, activity.buttonLoad.getParent());

        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
    }

    @Test
    public void loadsJpegFromGalleryAndRefusesOtherFiles() throws Exception {
        // A missing file loads nothing, and no header search runs on the missing bytes.
        pickFromGallery(new File(activity.getCacheDir(), "pictures/gone.jpg").getAbsolutePath());
        // A file that is missing leaves the image view invisible.
        assertEquals(View.INVISIBLE, activity.imageView.getVisibility());

        File jpeg = writeJpeg(new File(activity.getCacheDir(), "pictures/cat.jpg"));
        pickFromGallery(jpeg.getAbsolutePath());

        assertEquals(160, ((BitmapDrawable) shown()).getBitmap().getWidth());
        assertEquals(jpeg.getAbsolutePath(), FileUtil.getLastPath(activity));
        // The recorded header size lies past 417, the search start that AsyncTasksTest shows.
        assertTrue((Integer) field(activity, "headerSize") > 417);

        Drawable before = shown();
        pickFromGallery(new File(activity.getCacheDir(), "pictures/cat.png").getAbsolutePath());
        assertEquals(activity.getString(R.string.glitch_error_jpg), ShadowToast.getTextOfLatestToast());
        // A refused file leaves both the drawable and the recorded last path as they were.
        assertSame(before, shown());
        assertEquals(jpeg.getAbsolutePath(), FileUtil.getLastPath(activity));

        // A provider that gives no file path.
        pickFromGallery(null);
        assertEquals(activity.getString(R.string.glitch_error_read), ShadowToast.getTextOfLatestToast());
        assertSame(before, shown());
    }

    @Test
    public void takesPhotoWithDateName() throws Exception {
        File photo = takePhoto();

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The photo goes to DCIM/PhotoGlitch under a date name with no running-number suffix.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "PhotoGlitch/" + today + ".jpg"), photo);
        assertEquals(120, ((BitmapDrawable) shown()).getBitmap().getHeight());
        assertTrue(broadcastScan(photo));
    }

    @Test
    public void fingerMoveGlitchesBytesAfterHeader() throws Exception {
        // Touching with nothing loaded produces no glitch.
        moveFinger(0);
        assertNull(field(activity, "currentGlitch"));

        File jpeg = writeJpeg(new File(activity.getCacheDir(), "cat.jpg"));
        pickFromGallery(jpeg.getAbsolutePath());
        Drawable original = shown();
        byte[] bytes = FileUtil.readBytesFromFile(jpeg);
        int headerSize = (Integer) field(activity, "headerSize");

        // y is taken within the image: 50 of its 414 pixels ask for 18 of the 150 bytes. Measured
        // from the screen's top, above the image, it would ask for the least, 3.
        moveFinger(50);

        byte[] glitch = (byte[]) field(activity, "currentGlitch");
        assertNotNull(glitch);
        // The header bytes must come through unchanged; only bytes after headerSize may differ.
        assertArrayEquals(Arrays.copyOf(bytes, headerSize), Arrays.copyOf(glitch, headerSize));
        int changed = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != glitch[i]) changed++;
        }
        assertTrue(changed > 3);
        Bitmap shown = ((BitmapDrawable) shown()).getBitmap();
        // A new bitmap is shown that still decodes to the original width.
        assertTrue(shown != ((BitmapDrawable) original).getBitmap());
        assertEquals(160, shown.getWidth());
    }

    private AlertDialog openSave() {
        activity.buttonSave.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the photo button only to read the name it would use; the capture is never answered.
     */
    private String nextPhotoName() {
        activity.buttonPhoto.performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        return ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
    }

    @Test
    public void savesGlitchThroughDialog() throws Exception {
        activity.buttonSave.performClick();
        // Save with no glitch opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        File photo = takePhoto();
        String name = FileUtil.getLastName(activity);
        moveFinger(0);
        AlertDialog dialog = openSave();
        EditText fileName = dialog.findViewById(R.id.dialog_save_editText);
        assertEquals(name + "_glitch", fileName.getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        // Cancelling writes nothing: the folder still holds only the photo.
        assertEquals(1, photo.getParentFile().list().length);

        dialog = openSave();
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // The typed "<name>_glitch" replaces the name, then getFile adds "_glitch" once more.
        File saved = new File(photo.getParentFile(), name + "_glitch_glitch.jpg");
        assertArrayEquals((byte[]) field(activity, "currentGlitch"), FileUtil.readBytesFromFile(saved));
        assertEquals(activity.getString(R.string.glitch_save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcastScan(saved));
        // The default name holds the year, so the running number advanced.
        assertEquals(name + "_2.jpg", nextPhotoName());
    }

    @Test
    public void failedWriteShowsSaveError() throws Exception {
        File photo = takePhoto();
        String name = FileUtil.getLastName(activity);
        // A directory with the save target's name makes the file write fail.
        assertTrue(new File(photo.getParentFile(), name + "_glitch_glitch.jpg").mkdir());

        moveFinger(0);
        click(openSave(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(activity.getString(R.string.glitch_save_error), ShadowToast.getTextOfLatestToast());
        // A failed save leaves the running number where it was, unlike the successful save above.
        assertEquals(name + ".jpg", nextPhotoName());
    }
}
