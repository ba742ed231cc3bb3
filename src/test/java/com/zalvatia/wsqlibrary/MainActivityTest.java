/*
 * Drives MainActivity under Robolectric as a user and the system pickers would. Each test taps
 * Open or Save and answers the picker that tap started with a content URI, which
 * FolderDocumentsProvider maps to a file in the temporary folder. It then idles the main looper
 * and checks the shown bitmap, the text fields, the buttons, the latest toast or the bytes
 * written. The helpers must follow each tap with exactly one answer, because answer consumes the
 * request the tap started.
 */
package com.zalvatia.wsqlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvatia.FolderDocumentsProvider;
import com.zalvatia.WSQlib;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards. It holds the pictures written by
     * write and picture and every document the app saves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The provider's folder is static, so it is pointed at this test's folder before the
        // activity is built and any URI resolves.
        FolderDocumentsProvider.folder = folder.getRoot();
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Below Android 13 the app waits for this permission, so tests that open or save call this
     * first.
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the picker that the last tap started with the document of that name. */
    private void answer(String name) {
        // This call removes the request, so each tap can be answered once. If the tap started no
        // picker, request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.uri(name)));
        // Idling lets any work posted while handling the result run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(String name) {
        activity.findViewById(R.id.OpenButton).performClick();
        answer(name);
    }

    /** Saves in the format at that spinner position under the name the app proposes. */
    private File save(int position) throws IOException {
        ((Spinner) activity.findViewById(R.id.ChooseSaveImageFormatSpinner)).setSelection(position);
        // A Spinner reports a new selection through posted work, so the looper is idled before
        // Save reads the format.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.SaveButton).performClick();
        // peek leaves the request in place for answer to take. EXTRA_TITLE carries the file name
        // the app proposes.
        String name = shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE);
        File document = new File(folder.getRoot(), name);
        // The picker creates the document new and empty.
        new FileOutputStream(document).close();
        answer(name);
        return document;
    }

    /** A picture with a colour that changes across it, written as a PNG. */
    private Bitmap picture(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // At width 40, x = 20 gives red 20*255/40 = 127. Blue alternates between 40 and
                // 220 like a chequerboard, so neighbouring pixels always differ.
                bitmap.setPixel(x, y, Color.rgb(x * 255 / width, y * 255 / height, (x + y) % 2 == 0 ? 40 : 220));
            }
        }
        // The in-memory bitmap is returned so tests compare against the pixels as they were before
        // any file round trip.
        return write(bitmap, name);
    }

    private Bitmap write(Bitmap bitmap, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    private Bitmap shown() {
        // Throws if the view shows no BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /**
     * Checks red, green and blue, at shifts 16, 8 and 0, each to within 8 levels. With grey set,
     * every channel is compared against the integer mean of the expected channels. For example,
     * rgb(127,75,40) has mean 80, so each channel must lie in 72..88.
     */
    private static void assertColour(int expected, int actual, boolean grey) {
        int[] shifts = {16, 8, 0};
        int mean = (Color.red(expected) + Color.green(expected) + Color.blue(expected)) / 3;
        for (int shift : shifts) {
            int want = grey ? mean : expected >> shift & 255;
            assertEquals(want, actual >> shift & 255, 8);
        }
    }

    @Test
    public void startShowsTheControlsWithSaveDisabled() {
        // The spinner offers 11 save formats. The tests use position 0 for WSQ, 1 and 2 for jp2
        // and jpc, 3 to 5 for the formats of savesPicturesAsJpgPngAndWebp, 6 to 8 for ppm, pgm and
        // pbm, and 9 and 10 for the Type-8 .bin files.
        assertEquals(11, ((Spinner) activity.findViewById(R.id.ChooseSaveImageFormatSpinner)).getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.SaveButton).isEnabled());
        assertTrue(activity.findViewById(R.id.OpenButton).isEnabled());
    }

    @Test
    public void openAndSaveWaitForTheStoragePermissionBelowAndroid13() {
        // From Android 13 on the permission is never granted, and Open needs none.
        activity.findViewById(R.id.OpenButton).performClick();
        // At the default SDK level the first tap starts the document picker with no permission
        // granted.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // SDK_INT is static and shared by every test, so it is set back in the finally block even
        // if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            activity.findViewById(R.id.OpenButton).performClick();
            // Save is still disabled with no image, and performClick on a disabled view reaches no
            // listener, so onClick is called directly.
            activity.onClick(activity.findViewById(R.id.SaveButton));
            // Each tap asks for the permission again and starts no picker.
            int requests = 0;
            // Drains every started request and counts them; each one must be the platform's
            // permission request.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; requests++) {
                assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.intent.getAction());
            }
            assertTrue(requests > 0);
            grant();
            activity.findViewById(R.id.OpenButton).performClick();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void openingAPictureShowsIt() throws IOException {
        grant();
        // Opening fills the name and size fields from the picture: 40 by 30.
        picture("print.png", 40, 30);
        open("print.png");
        assertEquals(40, shown().getWidth());
        assertEquals("print.png", ((TextView) activity.findViewById(R.id.filenameTextView)).getText().toString());
        assertEquals("40", ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).getText().toString());
        assertEquals("30", ((EditText) activity.findViewById(R.id.imageHeightEditTextNumber)).getText().toString());
        assertTrue(activity.findViewById(R.id.SaveButton).isEnabled());
        assertEquals("Image opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesPicturesAsJpgPngAndWebp() throws IOException {
        grant();
        picture("print.png", 40, 30);
        open("print.png");
        // Saves the same opened picture once for each of positions 3, 4 and 5, and decodes each
        // file to check it keeps 40 by 30.
        for (int position = 3; position <= 5; position++) {
            File saved = save(position);
            Bitmap decoded = BitmapFactory.decodeFile(saved.getPath());
            assertEquals(saved.getName(), 40, decoded.getWidth());
            assertEquals(saved.getName(), 30, decoded.getHeight());
        }
        assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theImageIsShownAgainAfterRecreation() throws IOException {
        grant();
        picture("print.png", 40, 30);
        open("print.png");
        // recreate destroys the activity and builds a new one, so the field is refreshed; the old
        // reference points at the destroyed instance.
        controller.recreate();
        activity = controller.get();
        assertEquals(40, shown().getWidth());
        assertTrue(activity.findViewById(R.id.SaveButton).isEnabled());
        // Save still has the image and its name.
        assertEquals(40, BitmapFactory.decodeFile(save(4).getPath()).getWidth());
    }

    @Test
    public void aPinchIsHeldAtTenTimes() {
        // An empty move event is enough here, because the test only checks that the event reaches
        // the detector and that onTouchEvent reports it as handled.
        MotionEvent pinch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        assertTrue(activity.onTouchEvent(pinch));
        // The private field is read by its name, so renaming it breaks this test.
        ScaleGestureDetector detector = ReflectionHelpers.getField(activity, "scaleGestureDetector");
        assertSame(pinch, shadowOf(detector).getOnTouchEventMotionEvent());
        // From a scale of 1, two steps of 4 would reach 16; the assertion expects the scale to
        // stop at 10.
        shadowOf(detector).setScaleFactor(4f);
        shadowOf(detector).getListener().onScale(detector);
        shadowOf(detector).getListener().onScale(detector);
        assertEquals(10f, activity.findViewById(R.id.imageView).getScaleX(), 0f);
    }

    @Test
    public void jpeg2000AndPnmRoundTripThroughTheApp() throws IOException {
        grant();
        Bitmap original = picture("print.png", 23, 17);
        // Position, extension and whether the format keeps only grey or black and white.
        Object[][] formats = {{1, "jp2", 0}, {2, "jpc", 0}, {6, "ppm", 0}, {7, "pgm", 1}, {8, "pbm", 2}};
        // print.png is reopened each time so every format is saved from the original PNG, not from
        // the previous round trip.
        for (Object[] format : formats) {
            open("print.png");
            File saved = save((Integer) format[0]);
            // The proposed name keeps the opened file's base name and takes the format's
            // extension.
            assertEquals("print." + format[1], saved.getName());
            open(saved.getName());
            Bitmap back = shown();
            assertEquals(23, back.getWidth());
            assertEquals(17, back.getHeight());
            for (int y = 0; y < 17; y++) {
                for (int x = 0; x < 23; x++) {
                    int pixel = back.getPixel(x, y);
                    // In black and white, a grey mean below 128 must come back black. For example,
                    // rgb(0,0,40) has mean 13, so it must be black.
                    if ((Integer) format[2] == 2) {
                        int grey = (Color.red(original.getPixel(x, y)) + Color.green(original.getPixel(x, y)) + Color.blue(original.getPixel(x, y))) / 3;
                        // Grey near 128 may fall either side after RGB_565.
                        if (Math.abs(grey - 128) > 8) {
                            assertEquals(grey < 128 ? Color.BLACK : Color.WHITE, pixel);
                        }
                    } else {
                        // Colour formats must match each channel; the grey format is checked
                        // against the channel mean.
                        assertColour(original.getPixel(x, y), pixel, (Integer) format[2] == 1);
                    }
                }
            }
        }
    }

    @Test
    public void type8SignaturesRoundTripAtTheTypedSize() throws IOException {
        grant();
        // Black and white with runs: 203 is not a multiple of 8.
        Bitmap original = Bitmap.createBitmap(203, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 203; x++) {
                // Blocks 7 columns wide and 5 rows high are black where (x/7 + y/5) % 3 == 0. For
                // example, x 0..6 with y 0..4 is black and x 7..13 is white.
                original.setPixel(x, y, (x / 7 + y / 5) % 3 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        write(original, "sign.png");
        // Both positions save to sign.bin, so the second save overwrites the first, and the size
        // check after the loop sees position 10's file.
        for (int position = 9; position <= 10; position++) {
            open("sign.png");
            File saved = save(position);
            assertEquals("sign.bin", saved.getName());
            open("sign.bin");
            Bitmap back = shown();
            assertEquals(203, back.getWidth());
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 203; x++) {
                    // Pixels must match exactly, and the message names the position and the
                    // coordinates.
                    assertEquals(position + ": " + x + "," + y, original.getPixel(x, y), back.getPixel(x, y));
                }
            }
        }
        // Group 4 data is far smaller than the packed bits.
        assertTrue(new File(folder.getRoot(), "sign.bin").length() < 26 * 40 / 2);
    }

    @Test
    public void aSignatureWithoutAWidthIsOnlyLogged() throws IOException {
        grant();
        picture("print.png", 40, 30);
        open("print.png");
        // A hundred zero bytes under the name the signature format uses.
        Files.write(new File(folder.getRoot(), "sign.bin").toPath(), new byte[100]);
        ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).setText("");
        open("sign.bin");
        assertEquals("Image not opened.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.OpenButton).isEnabled());
        // Nothing is left to save, not even the picture opened before.
        assertFalse(activity.findViewById(R.id.SaveButton).isEnabled());
    }

    @Test
    public void wsqRoundTripIsCloseAndSmall() throws IOException {
        grant();
        int width = 200, height = 150;
        Bitmap ridges = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Sine ridges with grey levels from 38 to 218; at (0,0) the level is 128.
                int grey = (int) (128 + 90 * Math.sin((x + 0.3 * y) / 2.5));
                ridges.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        write(ridges, "ridges.png");
        open("ridges.png");
        File saved = save(0);
        // Under a quarter of one byte per pixel: 200*150/4 = 7500 bytes.
        assertTrue(saved.length() < width * height / 4);
        // Save at position 0 proposed ridges.wsq, which is the file reopened here.
        open("ridges.wsq");
        Bitmap back = shown();
        assertEquals(width, back.getWidth());
        assertEquals(height, back.getHeight());
        double difference = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                difference += Math.abs(Color.red(ridges.getPixel(x, y)) - Color.red(back.getPixel(x, y)));
            }
        }
        // The mean absolute difference in red must be under 4 levels a pixel.
        assertTrue(difference / (width * height) < 4);
    }

    @Test
    public void wsqSavedAgainKeepsItsPpi() throws IOException {
        grant();
        byte[] grey = new byte[160 * 120];
        for (int i = 0; i < grey.length; i++) {
            // Column i % 160 divided by 4 gives vertical stripes 4 pixels wide, alternating
            // between levels 60 and 200.
            grey[i] = (byte) (i % 160 / 4 % 2 == 0 ? 60 : 200);
        }
        // Encoded at bitrate 0.75 and 500 PPI, with no comment.
        Files.write(new File(folder.getRoot(), "scan.wsq").toPath(), WSQlib.WSQ_encode_stream(grey, 160, 120, 0.75, 500, null));
        open("scan.wsq");
        assertEquals(500, activity.ppi);
        // The save after recreation must still carry the PPI read before it.
        controller.recreate();
        activity = controller.get();
        save(0);
        // ppi is cleared so the 500 checked after reopening comes from the saved file, not from
        // the earlier value.
        activity.ppi = 0;
        open("scan.wsq");
        assertEquals(160, shown().getWidth());
        assertEquals(500, activity.ppi);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void greyLevelsAreKeptExactly() throws IOException {
        grant();
        byte[] levels = new byte[160 * 120];
        for (int i = 0; i < levels.length; i++) {
            // Multiplying by 7 and truncating to a byte makes the levels cycle through all 256
            // values, since 7 and 256 share no factor.
            levels[i] = (byte) (i * 7);
        }
        byte[] header = "P5\n160 120\n255\n".getBytes();
        byte[] pgm = Arrays.copyOf(header, header.length + levels.length);
        System.arraycopy(levels, 0, pgm, header.length, levels.length);
        Files.write(new File(folder.getRoot(), "levels.pgm").toPath(), pgm);
        open("levels.pgm");
        // Saving as PGM must reproduce the opened file byte for byte, header included.
        assertArrayEquals(pgm, Files.readAllBytes(save(7).toPath()));
        byte[] wsq = WSQlib.WSQ_encode_stream(levels, 160, 120, 0.75, 500, null);
        Files.write(new File(folder.getRoot(), "levels.wsq").toPath(), wsq);
        open("levels.wsq");
        // WSQ is lossy, so the shown pixels are compared with this decoder's output for the same
        // data, not with the input levels.
        byte[] grey = WSQlib.WSQ_decode_stream(wsq, new int[3]);
        Bitmap shown = shown();
        for (int i = 0; i < grey.length; i++) {
            assertEquals(grey[i] & 255, Color.red(shown.getPixel(i % 160, i / 160)));
        }
    }
}
