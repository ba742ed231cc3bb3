/*
 * Opens one file given in system properties in MainActivity under Robolectric and prints what a
 * user would see: toasts, the file name, the size fields and the shown image size. It optionally
 * saves in a chosen spinner position to a chosen folder. The shown bitmap is also written as
 * shown.png beside the output. Each tap is followed by answering the picker it started, then
 * idling the looper and printing any new toast.
 */
package com.zalvatia.wsqlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvatia.FolderDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app on a file of the user's, as Robolectric hosts it:
 * mvn -q test -Dtest=RunApp -Dopen=FILE [-Dwidth=W -Dheight=H] [-Dsave=POSITION] [-Dout=DIR]
 * It does only the user's and the host's part: grants the storage permission, types the size,
 * taps Open and Save and answers the pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * The number of toasts already printed, so printToast prints each toast only once.
     */
    private MainActivity activity;
    private int toasts;

    @Test
    public void run() throws IOException {
        // The open property is required; without it the File constructor throws.
        File file = new File(System.getProperty("open")).getAbsoluteFile();
        // Output goes to the opened file's folder unless out names another.
        File out = new File(System.getProperty("out", file.getParent())).getAbsoluteFile();
        // With the root folder, the URI built from an absolute path resolves back to that same
        // file.
        FolderDocumentsProvider.folder = new File("/");
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        printToast();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The height is typed only when a width is given.
        if (System.getProperty("width") != null) {
            ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).setText(System.getProperty("width"));
            ((EditText) activity.findViewById(R.id.imageHeightEditTextNumber)).setText(System.getProperty("height"));
        }
        activity.findViewById(R.id.OpenButton).performClick();
        answer(file);
        // With a save position but Save disabled, the run reports that and skips saving.
        if (System.getProperty("save") != null && !activity.findViewById(R.id.SaveButton).isEnabled()) {
            System.out.println("Save: disabled, not tapped");
        } else if (System.getProperty("save") != null) {
            ((Spinner) activity.findViewById(R.id.ChooseSaveImageFormatSpinner)).setSelection(Integer.parseInt(System.getProperty("save")));
            shadowOf(Looper.getMainLooper()).idle();
            printToast();
            activity.findViewById(R.id.SaveButton).performClick();
            // peek leaves the request for answer to take, and EXTRA_TITLE carries the name the app
            // proposes.
            String name = shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE);
            File saved = new File(out, name);
            // The picker creates the document new and empty.
            new FileOutputStream(saved).close();
            answer(saved);
            System.out.println("Saved: " + saved + " (" + saved.length() + " bytes)");
        }
        System.out.println("File name: " + ((TextView) activity.findViewById(R.id.filenameTextView)).getText());
        System.out.println("Width: " + ((EditText) activity.findViewById(R.id.imageWidthEditTextNumber)).getText()
                + ", height: " + ((EditText) activity.findViewById(R.id.imageHeightEditTextNumber)).getText());
        // With no bitmap drawable, the run reports that no image is shown instead of writing a
        // file.
        if (((ImageView) activity.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable) {
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getBitmap();
            File picture = new File(out, "shown.png");
            try (FileOutputStream stream = new FileOutputStream(picture)) {
                shown.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Shown: " + shown.getWidth() + " x " + shown.getHeight() + ", written to " + picture);
        } else {
            System.out.println("Shown: no image");
        }
    }

    /** Answers the picker that the last tap started with the file. */
    private void answer(File file) {
        // Takes the request off the queue, so each tap is answered once.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.uri(file.getPath())));
        shadowOf(Looper.getMainLooper()).idle();
        printToast();
    }

    /** Prints the toast that the last step showed, if it showed one. */
    private void printToast() {
        // Only counts above the last printed count mean the step showed a new toast.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
