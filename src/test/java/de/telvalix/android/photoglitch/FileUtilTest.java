/*
 * Checks FileUtil's naming state, kept in the "photoglitch" shared preferences: the date-based
 * name with its running number, and the last path that getFile records. Each test starts from a
 * fresh Robolectric application, so no test sees another's saved state. The helper asks for a new
 * name by passing a null path.
 */
package de.telvalix.android.photoglitch;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String newName() {
        // A null path asks for a new date-named file; only its name is compared.
        return FileUtil.getFile(context, null, false).getName();
    }

    @Test
    public void uniqueNameCountsSavesOfTheDay() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today + ".jpg", newName());
        // The second call gives the same name: the counter moves only through increaseRunningNr,
        // not through getFile.
        assertEquals(today + ".jpg", newName());
        FileUtil.increaseRunningNr(context);
        // The bare date counts as the first name, so the first increase gives the suffix _2.
        assertEquals(today + "_2.jpg", newName());
        FileUtil.increaseRunningNr(context);
        assertEquals(today + "_3.jpg", newName());

        // Moving the stored date back one day makes the stored counter belong to yesterday, so
        // names fall back to the bare date.
        context.getSharedPreferences("photoglitch", Context.MODE_PRIVATE).edit()
                .putLong("date", System.currentTimeMillis() - 24 * 60 * 60 * 1000L).commit();
        assertEquals(today + ".jpg", newName());
        assertEquals(today + ".jpg", newName());
    }

    @Test
    public void lastNameCutsTheLastJpegExtension() {
        // Before any path is recorded the last name is empty, and the glitch path is only the
        // suffix.
        assertEquals("", FileUtil.getLastName(context));
        assertEquals("_glitch", FileUtil.getLastPathWithGlitch(context));
        // Only the final extension is cut, case-insensitively: "a.jpeg.JPG" keeps "a.jpeg".
        FileUtil.getFile(context, "/pictures/a.jpeg.JPG", false);
        assertEquals("a.jpeg", FileUtil.getLastName(context));
        FileUtil.getFile(context, "/pictures/.jpg", false);
        // A name that is nothing but ".jpg" is kept whole.
        assertEquals(".jpg", FileUtil.getLastName(context));
    }

    @Test
    public void savePathReplacesOnlyTheLastNameAndAddsGlitch() {
        FileUtil.getFile(context, "/pictures/cat/cat.JPG", false);
        // Only the file name part is replaced, so the "cat" directory stays as it is.
        String path = FileUtil.replaceNameInPath(context, "cat", "dog");
        assertEquals("/pictures/cat/dog.JPG", path);
        assertEquals("/pictures/cat/dog_glitch.JPG", FileUtil.getFile(context, path, true).getPath());
        // A glitch file is not recorded as the last path.
        assertEquals("/pictures/cat/cat.JPG", FileUtil.getLastPath(context));
        assertEquals("/pictures/cat/cat_glitch.JPG", FileUtil.getLastPathWithGlitch(context));
        // "bird" does not occur in the last path, so that path comes back unchanged.
        assertEquals("/pictures/cat/cat.JPG", FileUtil.replaceNameInPath(context, "bird", "dog"));
    }
}
