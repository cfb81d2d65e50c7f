/*
 * Lets the user load a gallery JPEG or take a camera photo, then glitch it by touching the image
 * and save the result. The loaded bytes go to originalJpg, a JpegHeaderSizeAsyncTask sets
 * headerSize, and each qualifying touch starts a GlitchAsyncTask whose result comes back through
 * showGlitch into currentGlitch. The touch position picks the seed (x) and the glitchiness (y),
 * scaled by the view size captured after layout. Saving reads the last stored path and name from
 * FileUtil's preferences and writes currentGlitch under a name chosen in a dialog.
 */
package de.telvalix.android.photoglitch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class MainActivity extends RoboActivity{

    /**
     * These view fields are filled by injection once setContentView runs in onCreate, so they are
     * used only after that call.
     */
    @InjectView(R.id.button_load)
    FloatingActionButton buttonLoad;
    @InjectView(R.id.button_photo)
    FloatingActionButton buttonPhoto;
    @InjectView(R.id.button_save)
    FloatingActionButton buttonSave;
    @InjectView(R.id.imageView)
    ImageView imageView;

    @InjectView(R.id.actions_menu)
    FloatingActionsMenu floatingActionsMenu;

    //ActivityResult Codes
    private static final int CAMERA = 0;
    /**
     * Request codes that tell onActivityResult whether a result came from the camera or from the
     * gallery picker.
     */
    private static final int GALLERY = 1;

    private final static String TAG = "MainActivity";

    private final static int ITERATIONS_MIN = 128;
    private final static int ITERATIONS_MAX = 512;

    private final static float GLITCHINESS_MIN = 0.02f;
    private final static float GLITCHINESS_MAX = 1.0f;

    /**
     * The seed spans 0 to 1000 across the view's width, so touches near the left edge give a seed
     * near 0, which leaves the photo unchanged.
     */
    private final static float SEED_MAX = 1000;
    /**
     * Minimum movement in pixels, on either axis, before another glitch is started, which limits
     * how many tasks a drag creates.
     */
    private final static int MIN_DIST = 20;
    private final static int COLOR_BLUE = 0xA2E1;

    /**
     * Null until the first glitch is shown; the save button does nothing until then.
     */
    private byte[] currentGlitch;
    /**
     * Both start at 0, so the first touch must lie at least MIN_DIST from the view's top-left
     * corner on some axis.
     */
    private int lastXTouch = 0;
    private int lastYTouch = 0;
    /**
     * Stay 0 until a loaded image has been laid out, because they are set only by the listener
     * added in onActivityResult.
     */
    private int imageViewWidth;
    private int imageViewHeight;
    private byte[] originalJpg;
    /**
     * Remains 0 until JpegHeaderSizeAsyncTask reports back, so glitches started earlier may land
     * anywhere from the first byte.
     */
    private int headerSize;


    @Override
    protected void onCreate(
            Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        buttonLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                floatingActionsMenu.collapse();

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select File"), GALLERY);
            }
        });

        buttonPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                floatingActionsMenu.collapse();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // getFile with no name creates a date-based file name and stores its path and name
                // in preferences; onActivityResult later reads that stored path back.
                File file = FileUtil.getFile(MainActivity.this, null, false);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(file));
                startActivityForResult(intent, CAMERA);
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Collapsing and opening the dialog are skipped when no glitch has been produced
                // yet.
                if (currentGlitch != null) {
                    floatingActionsMenu.collapse();
                    savePhoto();
                }
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){

                // Touches are ignored until an image has made the view visible.
                if (imageView != null && imageView.getVisibility() == View.VISIBLE) {

                    int[] viewCoords = new int[2];
                    imageView.getLocationOnScreen(viewCoords);
                    int touchX = (int)event.getRawX();
                    int touchY = (int)event.getRawY();
                    // Raw screen coordinates minus the view's screen position give coordinates
                    // relative to the view's top-left corner.
                    int imageX = touchX - viewCoords[0]; // viewCoords[0] is the X coordinate
                    int imageY = touchY - viewCoords[1]; // viewCoords[1] is the y coordinate

                    //only glitch if the touch position has moved by at least MIN_DIST
                    if (Math.abs(imageX - lastXTouch) >= MIN_DIST
                            || Math.abs(imageY - lastYTouch) >= MIN_DIST) {

                        GlitchParams params = new GlitchParams();

                        //calculate seed based on ratio of current screen position to imageView size
                        params.seed = Math.round(SEED_MAX / imageViewWidth * imageX);

                        // Touches above the view are treated as the top row, which gives the
                        // minimum glitchiness.
                        if (imageY < 0) imageY = 1;

                        //calculate glitchiness based on ratio of current screen position to imageView size
                        params.glitchiness = Math.max(GLITCHINESS_MIN, Math.min(GLITCHINESS_MAX,
                                GLITCHINESS_MAX / imageViewHeight * imageY));
                        // The position is stored only when a glitch is started, so the distance
                        // check always compares against the last glitched point.
                        lastXTouch = imageX;
                        lastYTouch = imageY;

                        // A new task is created for each qualifying touch, because an AsyncTask
                        // instance can be executed only once.
                        GlitchAsyncTask glitchAsyncTask =
                                new GlitchAsyncTask(MainActivity.this, params, headerSize);
                        glitchAsyncTask.execute(originalJpg);

                    }
                }

                // Returning true consumes the touch, so the view keeps receiving the move events
                // of the same gesture.
                return true;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            File file = null;
            if (requestCode == CAMERA) {
                // Reads back the path stored when the camera intent was built, and calling getFile
                // with it stores the same path again.
                String lastPath = FileUtil.getLastPath(this);
                file = FileUtil.getFile(this, lastPath, false);

                Intent intent =
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                intent.setData(contentUri);
                // Asks the media scanner to index the new photo so it appears in the gallery.
                this.sendBroadcast(intent);

            } else if (requestCode == GALLERY) {
                // getPath resolves the picked content URI to a file system path through the
                // MediaStore DATA column.
                Uri selectedImageUri = data.getData();
                String path = getPath(selectedImageUri, this);
                // Only JPEGs with a file path are accepted, because glitching depends on the JPEG marker layout.
                if (path != null && (path.endsWith(".jpg") || path.endsWith(".JPG") || path.endsWith("jpeg"))) {
                    // Storing the gallery path as the last path makes later saves go next to the
                    // picked image, under its name.
                    file = FileUtil.getFile(this, path, false);
                } else {
                    Toast.makeText(this, path == null ? R.string.glitch_error_read : R.string.glitch_error_jpg,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // If reading fails, the user is told and originalJpg keeps the previous image.
            if (file != null && file.exists()) {
                try {
                    originalJpg = FileUtil.readBytesFromFile(file);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(this, R.string.glitch_error_read, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Runs whenever any JPEG is held, so a failed or missing file shows the previous image
            // again and recomputes its header size.
            if (originalJpg != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(originalJpg, 0, originalJpg.length));
                JpegHeaderSizeAsyncTask jpegHeaderSizeAsyncTask = new JpegHeaderSizeAsyncTask(this);
                jpegHeaderSizeAsyncTask.execute(originalJpg);
            }

            //this waits for the ImageView to be laid out then sets the width and height.
            imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                           int oldTop, int oldRight, int oldBottom) {
                    imageViewWidth = v.getWidth();
                    imageViewHeight = v.getHeight();
                    imageView.removeOnLayoutChangeListener(this);
                }
            });

        }

    }

    /**
     * Called from JpegHeaderSizeAsyncTask when its search finishes; later glitch tasks use the new
     * value.
     */
    public void setHeaderSize(Integer headersize) {
        headerSize = headersize;
    }

    /**
     * Keeps the glitched bytes for saving, so the saved file matches the image on screen.
     */
    public void showGlitch(byte[] glitch, Bitmap bitmap) {
        currentGlitch = glitch;
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Returns the DATA column of the first row the query finds for the URI.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    private void savePhoto() {
        View saveView = getLayoutInflater().inflate(R.layout.dialog_save, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(saveView);
        TextView introText = (TextView) saveView.findViewById(R.id.dialog_save_textView);
        introText.setText(getText(R.string.dialog_save_intro));
        final EditText fileName = (EditText) saveView.findViewById(R.id.dialog_save_editText);
        // lastName is the stored name without its .jp extension; the dialog starts out with that
        // name plus "_glitch".
        final String lastName = FileUtil.getLastName(this);
        fileName.setText(FileUtil.getLastNameWithGlitch(this)); //setText(name_glitch)
        fileName.setSelection(fileName.getText().length());


        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_save_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String dialogName = fileName.getText().toString();
                        // Only the last occurrence of lastName in the stored path is replaced, so
                        // a folder with the same name stays intact; for example, with the path
                        // .../pic.jpg and a typed name pic2, the result is .../pic2.jpg.
                        String finalPath = FileUtil.replaceNameInPath(MainActivity.this, lastName, dialogName);
                        boolean success = saveFileAs(finalPath);

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        String year = String.valueOf(calendar.get(Calendar.YEAR));

                        // When a save keeps the generated name, or uses a name containing the
                        // current year, the running number goes up so the next generated file name
                        // on that day gets a new suffix.
                        if (success && (dialogName.equals(lastName) || dialogName.contains(year))) {
                            FileUtil.increaseRunningNr(MainActivity.this);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_save_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private boolean saveFileAs(String fileName) {
        // With glitch set to true, getFile inserts "_glitch" before the .jp extension and leaves
        // the stored last path unchanged, so the source photo's path is still used for the next
        // save.
        File saveFile = FileUtil.getFile(MainActivity.this, fileName, true);
        try {
            FileUtil.writeBytesToFile(saveFile, currentGlitch);
            Toast.makeText(MainActivity.this, R.string.glitch_save_success, Toast.LENGTH_LONG).show();
            Intent intent =
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(saveFile);
            intent.setData(contentUri);
            this.sendBroadcast(intent);
            // The result tells the dialog whether the running number may be increased.
            return true;
        } catch (IOException e) {
            Toast.makeText(MainActivity.this, R.string.glitch_save_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }




    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        final int id = item.getItemId();
        // The settings item is consumed without any further action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
