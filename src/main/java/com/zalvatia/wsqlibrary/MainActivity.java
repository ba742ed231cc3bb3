/*
 * Lets the user pick an image document, decode it into a Bitmap, show it with pinch zoom, and
 * write it back in one of eleven formats chosen from a spinner. Files with a common picture
 * extension are decoded by BitmapFactory; WSQ, JPEG-2000, PBM/PGM/PPM and Type-8 signature files
 * are decoded by WSQlib into grey or planar RGB bytes, which are then copied pixel by pixel into
 * OutputBitmap. Both buttons launch a document picker, and the matching result callback registered
 * in onCreate does the real work. The two callbacks share state through fields: OutputBitmap,
 * input_filename, ppi, save_image_format_int and intentURI. A retained fragment and the
 * saved-state Bundle carry the image, file name, ppi and Save button state across recreation.
 */
package com.zalvatia.wsqlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.zalvatia.ImageRetainingFragment;
import com.zalvatia.WSQlib;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Both buttons use this activity as their click listener, so onClick routes by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag used by the permission check and its result handler.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Tag under which the retained fragment is added to and looked up in the FragmentManager.
     */
    private static final String FRAGMENT_NAME = "imageFragment";
    /**
     * Static, so one reference is shared by every instance of this activity;
     * initializeImageRetainingFragment reassigns it on each onCreate before tryReloadImage reads
     * it.
     */
    private static ImageRetainingFragment imageRetainingFragment = null;

    /**
     * Registered in onCreate; its callback reads the picked document and decodes it into
     * OutputBitmap.
     */
    ActivityResultLauncher<Intent> loadImageActivityResultLauncher;
    /**
     * Registered in onCreate; its callback encodes OutputBitmap into the document the user
     * created.
     */
    ActivityResultLauncher<Intent> saveImageActivityResultLauncher;
    /**
     * Holds the URI returned by the most recent picker result, whether from open or save; each
     * callback overwrites it before use.
     */
    Uri intentURI;
    String stringUri;

    WSQlib WSQlibrary;

    String outputtext;
    String comment_text;

    EditText imageWidthEditText;
    EditText imageHeightEditText;
    TextView filenameText;
    /**
     * Cumulative pinch-zoom factor, kept between 0.1 and 10 by ScaleListener and applied to both
     * axes of img.
     */
    private float mScaleFactor = 1.0f;


    private ScaleGestureDetector scaleGestureDetector;

    /**
     * The image currently shown. The open callback sets it (null when decoding fails),
     * tryReloadImage restores it after recreation, and the save callback reads its pixels.
     */
    Bitmap OutputBitmap;

    /**
     * Each format keeps its decoder output and encoder output in its own field. The decoded arrays
     * hold one grey byte per pixel, or three planes of R, G and B, depending on the format.
     */
    byte[] wsq_encoded_data_stream;
    byte[] wsq_decoded_data_stream;

    byte[] jp2_encoded_data_stream;
    byte[] jp2_decoded_data_stream;

    byte[] jpc_encoded_data_stream;
    byte[] jpc_decoded_data_stream;

    byte[] pbm_encoded_data_stream;
    byte[] pbm_decoded_data_stream;

    byte[] pgm_encoded_data_stream;
    byte[] pgm_decoded_data_stream;

    byte[] ppm_encoded_data_stream;
    byte[] ppm_decoded_data_stream;

    byte[] type8_encoded_uncompressed_data_stream;
    byte[] type8_encoded_compressed_data_stream;
    byte[] type8_decoded_uncompressed_data_stream;
    byte[] type8_decoded_compressed_data_stream;

    ImageView img;

    String height_string;
    String width_string;
    int width;
    int height;
    /**
     * Filled from imageProperties[2] by the WSQlib decoders and passed to the WSQ encoder. After a
     * BitmapFactory decode it keeps its previous value, starting at 0.
     */
    int ppi;
    /**
     * row and col form the write cursor used while copying decoded bytes into OutputBitmap.
     */
    int row;
    int col;

    Integer number_of_pixels_padded;
    Integer pixel_integer_value;
    /**
     * Type-8 width rounded up to a multiple of 8, used only to size the packed 1-bit data when
     * choosing between the uncompressed and compressed decoders.
     */
    Integer type8_width_padded;
    Integer type8_width_remainder;
    Integer type8_compression_type;

    double bitrate;

    /**
     * number_of_pixels and its double are the offsets of the green and blue planes in planar RGB
     * buffers.
     */
    int number_of_pixels;
    int number_of_pixels_x_2;

    byte[] input_encoded_data_stream;
    byte[] input_decoded_data_stream;
    String input_filename;
    String output_filename;
    /**
     * Reset to false at the start of each save and set to true by SaveBytesToUri or
     * SaveImageTypeToUri when writing fails; it picks the result toast.
     */
    boolean save_failed;

    Integer type8_width;
    Integer type8_height;

    /**
     * Out-parameter for the WSQlib decoders; the open callback reads width, height and ppi from
     * indexes 0, 1 and 2.
     */
    int[] imageProperties = new int[3];

    private Spinner saveImageFormat;
    /**
     * Spinner position from 0 to 10. The indexes must match the order of the entries added in
     * onCreate and the branch chains in onSelectSaveButton and the save callback.
     */
    private Integer save_image_format_int;

    /**
     * Extensions compared case-insensitively against the picked display name by CheckFileExtension
     * to choose a decoder.
     */
    String wsq_image_format = "wsq";
    String jp2_image_format = "jp2";
    String jpc_image_format = "jpc";
    String pbm_image_format = "pbm";
    String pgm_image_format = "pgm";
    String ppm_image_format = "ppm";
    /**
     * Type-8 signature data is recognized only by the ".bin" extension and carries no dimensions
     * of its own.
     */
    String type8_signature_image_format = "bin";
    String bmp_image_format = "bmp";
    String gif_image_format = "gif";
    String jpg_image_format = "jpg";
    String png_image_format = "png";
    String webp_image_format = "webp";
    String heic_image_format = "heic";
    String heif_image_format = "heif";

    /**
     * Each button first passes isStoragePermissionGranted. A false result returns at once, after
     * that check has already asked for the permission, so the user must press the button again.
     */
    @Override
    public void onClick(View v) {
        int view_id = v.getId();
        if (view_id == R.id.OpenButton) {
            if (!isStoragePermissionGranted()) {
                return;
            }
            onSelectOpenButton();
        } else if (view_id == R.id.SaveButton) {
            if (!isStoragePermissionGranted()) {
                return;
            }
            onSelectSaveButton();
        } else {
            // Reached only for a view other than the two buttons registered in onCreate.
            outputtext = "Please select button";
            printInToast(outputtext);
        }
    }

    /**
     * Opens the system picker; the decoding happens later, in the load launcher's callback.
     */
    private void onSelectOpenButton() {
        String mimeType = "*/*";

        String[] allowedMimeTypes = {"application/octet-stream", "image/bmp", "image/gif", "image/heic",
                "image/heif", "image/jpeg", "image/png", "image/webp"};

        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a URI the content resolver can open,
        // which LoadBytesFromUri and GetBitmapFromUri depend on.
        Intent intent_load_image = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent_load_image.addCategory(Intent.CATEGORY_OPENABLE);

        intent_load_image.setType(mimeType);
        // A single document is expected, since the callback reads only result.getData().getData().
        intent_load_image.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // The initial-location extra exists only from Android 8.0 (API 26), hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_load_image.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS);
        }

        loadImageActivityResultLauncher.launch(intent_load_image);
    }

    /**
     * Builds the suggested file name by cutting the text from the last dot and appending the
     * extension for the spinner index. For example, "print.v2.wsq" with index 4 becomes
     * "print.v2.png", and "scan" with index 0 becomes "scan.wsq".
     */
    private void onSelectSaveButton() {
        // input_filename comes from the last successful pick or from the saved state.
        if (input_filename.contains(".")) {
            output_filename = input_filename.substring(0, input_filename.lastIndexOf('.'));
        } else {
            output_filename = input_filename;
        }
        if (save_image_format_int == 0) {
            output_filename = output_filename + ".wsq";
        } else if (save_image_format_int == 1) {
            output_filename = output_filename + ".jp2";
        } else if (save_image_format_int == 2) {
            output_filename = output_filename + ".jpc";
        } else if (save_image_format_int == 3) {
            output_filename = output_filename + ".jpg";
        } else if (save_image_format_int == 4) {
            output_filename = output_filename + ".png";
        } else if (save_image_format_int == 5) {
            output_filename = output_filename + ".webp";
        } else if (save_image_format_int == 6) {
            output_filename = output_filename + ".ppm";
        } else if (save_image_format_int == 7) {
            output_filename = output_filename + ".pgm";
        } else if (save_image_format_int == 8) {
            output_filename = output_filename + ".pbm";
        } else if (save_image_format_int == 9) {
            // Indexes 9 and 10 both use ".bin"; only the encoder chosen in the save callback
            // differs.
            output_filename = output_filename + ".bin";
        } else if (save_image_format_int == 10) {
            output_filename = output_filename + ".bin";
        }

        // Every format is offered as octet-stream, so the file name alone carries the type.
        String fileMimeType = "application/octet-stream";
        Intent intent_save_image = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent_save_image.addCategory(Intent.CATEGORY_OPENABLE);
        intent_save_image.setType(fileMimeType);

        // The title is only a suggestion that the user can edit. The save callback picks the
        // encoder by save_image_format_int, not by the final name.
        intent_save_image.putExtra(Intent.EXTRA_TITLE, output_filename);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent_save_image.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOWNLOADS);
        }
        saveImageActivityResultLauncher.launch(intent_save_image);
    }

    /**
     * Returns true when the text after the last dot equals file_extension, ignoring case.
     * "THUMB.WSQ" matches "wsq" and "a.tar.gz" matches "gz", while "wsq" (no dot) and "name."
     * (empty suffix) match nothing.
     */
    private boolean CheckFileExtension(String filename_uri, String file_extension) {
        if (filename_uri.contains(".") &&
                (file_extension.equalsIgnoreCase(filename_uri.substring(filename_uri.lastIndexOf(".") + 1)))
        ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The two launchers are registered first, because registerForActivityResult must be called
     * before the activity is started. The views, the spinner, the retained fragment and the saved
     * state are set up afterwards.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Acts only on RESULT_OK; a cancelled picker leaves the image, buttons and fields as they
        // were.
        loadImageActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent_load_image_data = result.getData();
                        // Both buttons stay disabled while the file is decoded; at the end of this
                        // callback Open is enabled again, and Save when an image was opened.
                        findViewById(R.id.OpenButton).setEnabled(false);
                        findViewById(R.id.SaveButton).setEnabled(false);
                        // URI of the chosen document, used for the name query and for reading its
                        // bytes.
                        intentURI = intent_load_image_data.getData();
                        // Cleared first, so any path that does not produce an image ends with
                        // null, which drives the toast and the Save button below.
                        OutputBitmap = null;

                        // Asks the provider for the document's DISPLAY_NAME; the extension of that
                        // name selects the decoder.
                        Cursor returnCursor =
                                getContentResolver().query(intentURI, null, null, null, null);
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        returnCursor.moveToFirst();
                        input_filename = returnCursor.getString(nameIndex);
                        filenameText.setText(input_filename);
                        returnCursor.close();

                        // The non-short-circuit | evaluates every check, but the result equals ||.
                        // These extensions go to BitmapFactory through GetBitmapFromUri, which
                        // returns null when it cannot decode.
                        if (CheckFileExtension(input_filename, bmp_image_format) |
                                CheckFileExtension(input_filename, gif_image_format) |
                                CheckFileExtension(input_filename, jpg_image_format) |
                                CheckFileExtension(input_filename, png_image_format) |
                                CheckFileExtension(input_filename, webp_image_format) |
                                CheckFileExtension(input_filename, heic_image_format) |
                                CheckFileExtension(input_filename, heif_image_format)
                        ) {
                            OutputBitmap = GetBitmapFromUri(intentURI);
                            img.setImageBitmap(OutputBitmap);
                        } else if (CheckFileExtension(input_filename, wsq_image_format) |
                                CheckFileExtension(input_filename, jp2_image_format) |
                                CheckFileExtension(input_filename, jpc_image_format) |
                                CheckFileExtension(input_filename, pbm_image_format) |
                                CheckFileExtension(input_filename, pgm_image_format) |
                                CheckFileExtension(input_filename, ppm_image_format) |
                                CheckFileExtension(input_filename, type8_signature_image_format)
                        ) {
                            // The WSQlib formats read the whole document into memory first. Any
                            // exception thrown from here to the end of the branch is caught below.
                            try {
                                input_encoded_data_stream = LoadBytesFromUri(intentURI);
                                if (CheckFileExtension(input_filename, wsq_image_format)
                                ) {
                                    // Returns one grey byte per pixel in row-major order, and
                                    // fills imageProperties with width, height and ppi.
                                    wsq_decoded_data_stream = WSQlib.WSQ_decode_stream(input_encoded_data_stream, imageProperties);
                                    width = imageProperties[0];
                                    height = imageProperties[1];
                                    ppi = imageProperties[2];

                                    // Filled one pixel at a time. col advances after each write
                                    // and wraps to 0 at width, moving row down; with width 3, i =
                                    // 0..2 fill row 0 and i = 3 starts row 1 at col 0.
                                    OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    row = 0;
                                    col = 0;
                                    for (int i = 0; i < wsq_decoded_data_stream.length; i++) {
                                        // The grey value goes into all three channels. The & 0xFF
                                        // turns a signed byte such as -1 back into 255.
                                        OutputBitmap.setPixel(col++, row, Color.rgb((wsq_decoded_data_stream[i] & 0xFF), (wsq_decoded_data_stream[i] & 0xFF), (wsq_decoded_data_stream[i] & 0xFF)));
                                        if (col == width) {
                                            col = 0;
                                            row++;
                                        }
                                    }
                                } else if (CheckFileExtension(input_filename, jp2_image_format)
                                ) {
                                    // The JP2 decoder output is read as three planes (all R, then
                                    // all G, then all B), each number_of_pixels long.
                                    jp2_decoded_data_stream = WSQlib.JP2_decode_stream(input_encoded_data_stream, imageProperties);
                                    width = imageProperties[0];
                                    height = imageProperties[1];
                                    ppi = imageProperties[2];

                                    number_of_pixels = width * height;
                                    number_of_pixels_x_2 = number_of_pixels * 2;
                                    OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    row = 0;
                                    col = 0;
                                    // For a 2x2 image, number_of_pixels is 4, so pixel i = 1 takes
                                    // its R, G and B from bytes 1, 5 and 9.
                                    for (int i = 0; i < number_of_pixels; i++) {
                                        OutputBitmap.setPixel(col++, row, Color.rgb((jp2_decoded_data_stream[i] & 0xFF), (jp2_decoded_data_stream[number_of_pixels + i] & 0xFF), (jp2_decoded_data_stream[number_of_pixels_x_2 + i] & 0xFF)));
                                        if (col == width) {
                                            col = 0;
                                            row++;
                                        }
                                    }
                                } else if (CheckFileExtension(input_filename, jpc_image_format)
                                ) {
                                    // JPC output is read with the same planar layout as JP2.
                                    jpc_decoded_data_stream = WSQlib.JPC_decode_stream(input_encoded_data_stream, imageProperties);
                                    width = imageProperties[0];
                                    height = imageProperties[1];
                                    ppi = imageProperties[2];

                                    number_of_pixels = width * height;
                                    number_of_pixels_x_2 = number_of_pixels * 2;
                                    OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    row = 0;
                                    col = 0;
                                    for (int i = 0; i < number_of_pixels; i++) {
                                        OutputBitmap.setPixel(col++, row, Color.rgb((jpc_decoded_data_stream[i] & 0xFF), (jpc_decoded_data_stream[number_of_pixels + i] & 0xFF), (jpc_decoded_data_stream[number_of_pixels_x_2 + i] & 0xFF)));
                                        if (col == width) {
                                            col = 0;
                                            row++;
                                        }
                                    }
                                } else if (CheckFileExtension(input_filename, pbm_image_format)
                                ) {
                                    // PBM output is read as one grey byte per pixel, like WSQ, but
                                    // into an RGB_565 bitmap.
                                    pbm_decoded_data_stream = WSQlib.PBM_decode_stream(input_encoded_data_stream, imageProperties);
                                    width = imageProperties[0];
                                    height = imageProperties[1];
                                    ppi = imageProperties[2];

                                    number_of_pixels = width * height;
                                    number_of_pixels_x_2 = number_of_pixels * 2;
                                    OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                                    row = 0;
                                    col = 0;
                                    for (int i = 0; i < number_of_pixels; i++) {
                                        OutputBitmap.setPixel(col++, row, Color.rgb((pbm_decoded_data_stream[i] & 0xFF), (pbm_decoded_data_stream[i] & 0xFF), (pbm_decoded_data_stream[i] & 0xFF)));
                                        if (col == width) {
                                            col = 0;
                                            row++;
                                        }
                                    }
                                } else if (CheckFileExtension(input_filename, pgm_image_format)
                                ) {
                                    // PGM output is read as one grey byte per pixel.
                                    pgm_decoded_data_stream = WSQlib.PGM_decode_stream(input_encoded_data_stream, imageProperties);
                                    width = imageProperties[0];
                                    height = imageProperties[1];
                                    ppi = imageProperties[2];

                                    number_of_pixels = width * height;
                                    number_of_pixels_x_2 = number_of_pixels * 2;
                                    OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    row = 0;
                                    col = 0;
                                    for (int i = 0; i < number_of_pixels; i++) {
                                        OutputBitmap.setPixel(col++, row, Color.rgb((pgm_decoded_data_stream[i] & 0xFF), (pgm_decoded_data_stream[i] & 0xFF), (pgm_decoded_data_stream[i] & 0xFF)));
                                        if (col == width) {
                                            col = 0;
                                            row++;
                                        }
                                    }
                                } else if (CheckFileExtension(input_filename, ppm_image_format)
                                ) {
                                    // PPM output is read as three planes, like JP2.
                                    ppm_decoded_data_stream = WSQlib.PPM_decode_stream(input_encoded_data_stream, imageProperties);
                                    width = imageProperties[0];
                                    height = imageProperties[1];
                                    ppi = imageProperties[2];

                                    number_of_pixels = width * height;
                                    number_of_pixels_x_2 = number_of_pixels * 2;
                                    OutputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                    row = 0;
                                    col = 0;
                                    for (int i = 0; i < number_of_pixels; i++) {
                                        OutputBitmap.setPixel(col++, row, Color.rgb((ppm_decoded_data_stream[i] & 0xFF), (ppm_decoded_data_stream[number_of_pixels + i] & 0xFF), (ppm_decoded_data_stream[number_of_pixels_x_2 + i] & 0xFF)));
                                        if (col == width) {
                                            col = 0;
                                            row++;
                                        }
                                    }
                                } else if (CheckFileExtension(input_filename, type8_signature_image_format)
                                ) {
                                    // Type-8 data holds no dimensions, so width and height come
                                    // from the two edit fields. After an earlier open these fields
                                    // hold that image's size unless the user edits them. An empty
                                    // or non-numeric entry makes parseInt throw, which ends in
                                    // "Image not opened."
                                    width_string = imageWidthEditText.getText().toString();
                                    height_string = imageHeightEditText.getText().toString();
                                    type8_width = Integer.parseInt(width_string);
                                    type8_height = Integer.parseInt(height_string);
                                    // Rounds the width up to a whole number of bytes per row of
                                    // 1-bit pixels. Width 13 leaves remainder 5 and pads to 16;
                                    // with height 10 this gives 160 bits, or 20 bytes.
                                    type8_width_remainder = type8_width % 8;
                                    if (type8_width_remainder == 0) {
                                        type8_width_padded = type8_width;
                                    } else {
                                        type8_width_padded = type8_width + (8 - type8_width_remainder);
                                    }
                                    number_of_pixels_padded = type8_width_padded * type8_height;
                                    // Data at least the size of a packed 1-bit image is taken as uncompressed
                                    if (input_encoded_data_stream.length >= (number_of_pixels_padded / 8)) {
                                        type8_compression_type = 0;
                                    } else {
                                        type8_compression_type = 1;
                                    }
                                    // With the 20-byte limit above, a 20-byte or larger file goes
                                    // to the uncompressed decoder and a 12-byte file goes to the
                                    // compressed one.
                                    if (type8_compression_type == 0) {
                                        type8_decoded_uncompressed_data_stream = WSQlib.CreateImageFromNISTType8UncompressedBinaryField(input_encoded_data_stream, type8_width, type8_height);
                                    } else if (type8_compression_type == 1) {
                                        type8_decoded_compressed_data_stream = WSQlib.CreateImageFromNISTType8CompressedBinaryField(input_encoded_data_stream, type8_width, type8_height);
                                    }
                                    // The bitmap uses the unpadded size, and both loops wrap at
                                    // type8_width, so they treat the decoder output as one byte
                                    // per visible pixel.
                                    number_of_pixels = type8_width * type8_height;
                                    number_of_pixels_x_2 = number_of_pixels * 2;
                                    OutputBitmap = Bitmap.createBitmap(type8_width, type8_height, Bitmap.Config.RGB_565);
                                    row = 0;
                                    col = 0;
                                    if (type8_compression_type == 0) {
                                        for (int i = 0; i < type8_decoded_uncompressed_data_stream.length; i++) {
                                            OutputBitmap.setPixel(col++, row, Color.rgb((type8_decoded_uncompressed_data_stream[i] & 0xFF), (type8_decoded_uncompressed_data_stream[i] & 0xFF), (type8_decoded_uncompressed_data_stream[i] & 0xFF)));
                                            if (col == type8_width) {
                                                col = 0;
                                                row++;
                                            }
                                        }
                                    } else if (type8_compression_type == 1) {
                                        for (int i = 0; i < type8_decoded_compressed_data_stream.length; i++) {
                                            OutputBitmap.setPixel(col++, row, Color.rgb((type8_decoded_compressed_data_stream[i] & 0xFF), (type8_decoded_compressed_data_stream[i] & 0xFF), (type8_decoded_compressed_data_stream[i] & 0xFF)));
                                            if (col == type8_width) {
                                                col = 0;
                                                row++;
                                            }
                                        }
                                    }
                                }

                                // A decode error is logged, leaves no bitmap and the toast below
                                // reports the image as not opened.
                                img.setImageBitmap(OutputBitmap);
                            } catch (Exception e) {
                                // Catches parse errors, decoder errors and out-of-range setPixel
                                // calls alike; the image is then reported as not opened.
                                e.printStackTrace();
                                OutputBitmap = null;
                            }
                        }

                        // Hands the bitmap, or null, to the retained fragment so that
                        // tryReloadImage can show it again after recreation.
                        imageRetainingFragment.setImage(OutputBitmap);
                        outputtext = (OutputBitmap != null) ? "Image opened." : "Image not opened.";
                        printInToast(outputtext);

                        // Writes the opened size into the edit fields, which then become the
                        // default dimensions for a later Type-8 open.
                        try {
                            // OutputBitmap is null after a failed or unsupported decode, or when
                            // no extension matched; the resulting exception is ignored and the
                            // old field values stay.
                            imageWidthEditText.setText(String.format(Locale.getDefault(), "%d", OutputBitmap.getWidth()));
                            imageHeightEditText.setText(String.format(Locale.getDefault(), "%d", OutputBitmap.getHeight()));
                        } catch (Exception ignored) {
                        }
                        // Open is enabled again whether or not decoding succeeded.
                        findViewById(R.id.OpenButton).setEnabled(true);
                        // Save is enabled only when there is an image to save.
                        findViewById(R.id.SaveButton).setEnabled(OutputBitmap != null);
                    }
                });
        // Acts only on RESULT_OK; a cancelled picker writes nothing.
        saveImageActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent_save_image_data = result.getData();
                        findViewById(R.id.OpenButton).setEnabled(false);
                        findViewById(R.id.SaveButton).setEnabled(false);
                        // intentURI now points at the new target document; stringUri keeps its
                        // text form.
                        intentURI = intent_save_image_data.getData();
                        stringUri = intentURI.toString();
                        save_failed = false;

                        // OutputBitmap is non-null here; Save is enabled only after an open that
                        // gave an image.
                        width = OutputBitmap.getWidth();
                        height = OutputBitmap.getHeight();
                        // Sizes the planar buffers built below: three planes of number_of_pixels
                        // bytes each.
                        number_of_pixels = width * height;
                        number_of_pixels_x_2 = number_of_pixels * 2;
                        int[] pixels = new int[number_of_pixels];
                        // Copies all ARGB pixels row by row, with a stride equal to width.
                        OutputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                        // Index 0 is WSQ. Each pixel is reduced to grey as the integer mean of R,
                        // G and B; 0xFF102030 gives (16 + 32 + 48) / 3 = 32.
                        if (save_image_format_int == 0) {
                            // The fixed bitrate and comment are passed to the encoder together
                            // with the ppi from the last WSQlib decode or saved state.
                            bitrate = 0.75;
                            comment_text = "Examplesoft";
                            input_decoded_data_stream = new byte[pixels.length];

                            for (int n = 0; n < pixels.length; n++) {
                                pixel_integer_value = (((pixels[n] >> 16) & 255) + ((pixels[n] >> 8) & 255) + ((pixels[n]) & 255)) / 3;
                                // byteValue keeps the low 8 bits, so greys from 128 to 255 are
                                // stored as negative bytes and read back with & 0xFF.
                                input_decoded_data_stream[n] = pixel_integer_value.byteValue();
                            }

                            wsq_encoded_data_stream = WSQlib.WSQ_encode_stream(input_decoded_data_stream, width, height, bitrate, ppi, comment_text);
                            SaveBytesToUri(wsq_encoded_data_stream, intentURI);
                        } else if (save_image_format_int == 1) {
                            // Index 1 is JP2. Pixels are split into R, G and B planes, the layout
                            // the decoders above return. With 4 pixels, 0xFF102030 at n = 0 puts
                            // 16 at byte 0, 32 at byte 4 and 48 at byte 8.
                            input_decoded_data_stream = new byte[number_of_pixels * 3];

                            for (int n = 0; n < pixels.length; n++) {
                                pixel_integer_value = ((pixels[n] >> 16) & 255);
                                input_decoded_data_stream[n] = pixel_integer_value.byteValue();
                                pixel_integer_value = ((pixels[n] >> 8) & 255);
                                input_decoded_data_stream[number_of_pixels + n] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[n]) & 255;
                                input_decoded_data_stream[number_of_pixels_x_2 + n] = pixel_integer_value.byteValue();
                            }
                            jp2_encoded_data_stream = WSQlib.JP2_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(jp2_encoded_data_stream, intentURI);
                        } else if (save_image_format_int == 2) {
                            // Index 2 is JPC, built with the same planar layout as JP2.
                            input_decoded_data_stream = new byte[number_of_pixels * 3];

                            for (int n = 0; n < pixels.length; n++) {
                                pixel_integer_value = ((pixels[n] >> 16) & 255);
                                input_decoded_data_stream[n] = pixel_integer_value.byteValue();
                                pixel_integer_value = ((pixels[n] >> 8) & 255);
                                input_decoded_data_stream[number_of_pixels + n] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[n]) & 255;
                                input_decoded_data_stream[number_of_pixels_x_2 + n] = pixel_integer_value.byteValue();
                            }
                            jpc_encoded_data_stream = WSQlib.JPC_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(jpc_encoded_data_stream, intentURI);
                        } else if (save_image_format_int == 3) {
                            // Indexes 3, 4 and 5 skip WSQlib and let Bitmap.compress write JPEG,
                            // PNG or WebP, selected by type codes 1, 2 and 3.
                            SaveImageTypeToUri(OutputBitmap, intentURI, 1);
                        } else if (save_image_format_int == 4) {
                            SaveImageTypeToUri(OutputBitmap, intentURI, 2);
                        } else if (save_image_format_int == 5) {
                            SaveImageTypeToUri(OutputBitmap, intentURI, 3);
                        } else if (save_image_format_int == 6) {
                            // Index 6 is PPM, fed the planar RGB buffer.
                            input_decoded_data_stream = new byte[number_of_pixels * 3];

                            for (int n = 0; n < pixels.length; n++) {
                                pixel_integer_value = ((pixels[n] >> 16) & 255);
                                input_decoded_data_stream[n] = pixel_integer_value.byteValue();
                                pixel_integer_value = ((pixels[n] >> 8) & 255);
                                input_decoded_data_stream[number_of_pixels + n] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[n]) & 255;
                                input_decoded_data_stream[number_of_pixels_x_2 + n] = pixel_integer_value.byteValue();
                            }
                            ppm_encoded_data_stream = WSQlib.PPM_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(ppm_encoded_data_stream, intentURI);
                        } else if (save_image_format_int == 7) {
                            // Index 7 is PGM, which gets the same three-plane buffer as PPM,
                            // together with width and height.
                            input_decoded_data_stream = new byte[number_of_pixels * 3];

                            for (int n = 0; n < pixels.length; n++) {
                                pixel_integer_value = ((pixels[n] >> 16) & 255);
                                input_decoded_data_stream[n] = pixel_integer_value.byteValue();
                                pixel_integer_value = ((pixels[n] >> 8) & 255);
                                input_decoded_data_stream[number_of_pixels + n] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[n]) & 255;
                                input_decoded_data_stream[number_of_pixels_x_2 + n] = pixel_integer_value.byteValue();
                            }
                            pgm_encoded_data_stream = WSQlib.PGM_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(pgm_encoded_data_stream, intentURI);
                        } else if (save_image_format_int == 8) {
                            // Index 8 is PBM, which also gets the three-plane buffer.
                            input_decoded_data_stream = new byte[number_of_pixels * 3];

                            for (int n = 0; n < pixels.length; n++) {
                                pixel_integer_value = ((pixels[n] >> 16) & 255);
                                input_decoded_data_stream[n] = pixel_integer_value.byteValue();
                                pixel_integer_value = ((pixels[n] >> 8) & 255);
                                input_decoded_data_stream[number_of_pixels + n] = pixel_integer_value.byteValue();
                                pixel_integer_value = (pixels[n]) & 255;
                                input_decoded_data_stream[number_of_pixels_x_2 + n] = pixel_integer_value.byteValue();
                            }
                            pbm_encoded_data_stream = WSQlib.PBM_encode_stream(input_decoded_data_stream, width, height);
                            SaveBytesToUri(pbm_encoded_data_stream, intentURI);
                        } else if (save_image_format_int == 9) {
                            // Indexes 9 and 10 are Type-8 signatures, built from grey bytes
                            // averaged as for WSQ. The type8 size fields are updated, but the
                            // encoder is given width and height.
                            type8_width = OutputBitmap.getWidth();
                            type8_height = OutputBitmap.getHeight();
                            input_decoded_data_stream = new byte[pixels.length];

                            for (int n = 0; n < pixels.length; n++) {
                                pixel_integer_value = (((pixels[n] >> 16) & 255) + ((pixels[n] >> 8) & 255) + ((pixels[n]) & 255)) / 3;
                                input_decoded_data_stream[n] = pixel_integer_value.byteValue();
                            }
                            // Uncompressed Type-8 field built from the grey image.
                            type8_encoded_uncompressed_data_stream = WSQlib.CreateNISTType8UncompressedBinaryFieldfromImage(input_decoded_data_stream, width, height);
                            SaveBytesToUri(type8_encoded_uncompressed_data_stream, intentURI);
                        } else if (save_image_format_int == 10) {
                            type8_width = OutputBitmap.getWidth();
                            type8_height = OutputBitmap.getHeight();
                            input_decoded_data_stream = new byte[pixels.length];

                            for (int n = 0; n < pixels.length; n++) {
                                pixel_integer_value = (((pixels[n] >> 16) & 255) + ((pixels[n] >> 8) & 255) + ((pixels[n]) & 255)) / 3;
                                input_decoded_data_stream[n] = pixel_integer_value.byteValue();
                            }
                            // Compressed Type-8 field built from the same grey image.
                            type8_encoded_compressed_data_stream = WSQlib.CreateNISTType8CompressedBinaryFieldfromImage(input_decoded_data_stream, width, height);
                            SaveBytesToUri(type8_encoded_compressed_data_stream, intentURI);
                        }

                        // The save helpers set save_failed when the target cannot be opened or
                        // written.
                        outputtext = save_failed ? "Image not saved." : "Image saved.";
                        printInToast(outputtext);
                        findViewById(R.id.OpenButton).setEnabled(true);
                        // Saving leaves OutputBitmap unchanged, so the same image can be saved
                        // again in another format.
                        findViewById(R.id.SaveButton).setEnabled(true);
                    }
                });

        // Created before the views; onTouchEvent passes every touch event to it.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Called here to request the permission at startup; the result is ignored, because each
        // button checks again.
        isStoragePermissionGranted();
        WSQlibrary = new WSQlib();

        findViewById(R.id.OpenButton).setOnClickListener(this);
        findViewById(R.id.SaveButton).setOnClickListener(this);
        // Save stays disabled until an image is opened, or until the saved state below turns it
        // back on.
        findViewById(R.id.SaveButton).setEnabled(false);

        imageWidthEditText = findViewById(R.id.imageWidthEditTextNumber);
        imageHeightEditText = findViewById(R.id.imageHeightEditTextNumber);
        filenameText = findViewById(R.id.filenameTextView);
        img = findViewById(R.id.imageView);
        // FIT_CENTER fits the whole image in the view; pinch zoom scales the view on top of that.
        img.setAdjustViewBounds(false);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);

        saveImageFormat = findViewById(R.id.ChooseSaveImageFormatSpinner);
        // The position of each entry is the save_image_format_int value that the save branches
        // test, so inserting or reordering entries shifts every format.
        ArrayList<String> arrayList = new ArrayList<String>();

        arrayList.add("WSQ - FBI's Wavelet Scalar Quantization");
        arrayList.add("JP2 - JPEG-2000 Part-1");
        arrayList.add("JPC - JPEG-2000 Code Stream");
        arrayList.add("JPG - Joint Photographic Experts Group");
        arrayList.add("PNG - Portable Network Graphics");
        arrayList.add("WEBP - Web Picture");
        arrayList.add("PPM - Portable Pixmap Format");
        arrayList.add("PGM - Portable Graymap Format");
        arrayList.add("PBM - Portable Bitmap Format");
        arrayList.add("BIN - ANSI/NIST-ITL 1-2000 Type-8 signature (Uncompressed scanned binary image data)");
        arrayList.add("BIN - ANSI/NIST-ITL 1-2000 Type-8 signature (ANSI/EIA-538-1988 facsimile compression)");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        saveImageFormat.setAdapter(arrayAdapter);
        saveImageFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the chosen index. The toast confirms the choice each time the spinner
                // reports a selection.
                save_image_format_int = parent.getSelectedItemPosition();
                String saveImageFormatName = parent.getItemAtPosition(position).toString();
                Toast.makeText(parent.getContext(), "Selected: " + saveImageFormatName, Toast.LENGTH_LONG).show();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Must run before tryReloadImage, which reads the static fragment reference.
        initializeImageRetainingFragment();
        // Restores the retained bitmap to the view and to OutputBitmap; input_filename and ppi
        // come back from the saved state below, so a save after recreation has what it needs.
        tryReloadImage();
        // On a fresh start the comment is cleared; a WSQ save sets it again before encoding.
        if (savedInstanceState == null) {
            comment_text = null;
        }
        if (savedInstanceState != null) {
            // Restores the Save state, file name and ppi written by onSaveInstanceState; the
            // bitmap itself comes from the fragment.
            findViewById(R.id.SaveButton).setEnabled(savedInstanceState.getBoolean("SaveButtonEnabled", false));
            input_filename = savedInstanceState.getString("InputFilename");
            ppi = savedInstanceState.getInt("Ppi");
        }
        // Keeps the soft keyboard hidden when the window gains focus, even though the layout has
        // number fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Stores only small values in the Bundle; the bitmap is kept by the retained fragment.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean("SaveButtonEnabled", findViewById(R.id.SaveButton).isEnabled());
        outState.putString("InputFilename", input_filename);
        outState.putInt("Ppi", ppi);
        super.onSaveInstanceState(outState);
    }

    public boolean isStoragePermissionGranted() {
        // Below Android 13, Open and Save return early and do nothing until this permission is
        // granted; a denial requests it again with request code 1. From Android 13 on the platform
        // never grants it, and the document pickers need none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission is granted");
            return true;
        } else {
            Log.v(TAG, "Permission is revoked");
            // Request code 1; onRequestPermissionsResult only logs a grant, so the user presses
            // the button again once it is given.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    }

    /**
     * Only logs when the first permission is granted. A denial does nothing here, and the next
     * button press checks and asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            return;
        }
    }

    /**
     * Shows a long toast in this activity; it is used for every open and save result.
     */
    private void printInToast(String outputprinttext) {
        int duration = Toast.LENGTH_LONG;
        Toast.makeText(MainActivity.this, outputprinttext, duration).show();
    }

    /**
     * Returns the whole document as a byte array. When opening or reading fails, the error is
     * logged and the one-element array set up first is returned to the decoder.
     */
    public byte[] LoadBytesFromUri(Uri uri) {
        byte[] bytes = new byte[1];
        // The try-with-resources closes the descriptor once reading ends, even on error.
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) {
                throw new AssertionError();
            } else if (pfd.getStatSize() > Integer.MAX_VALUE) {
                throw new AssertionError();
            } else {
                FileDescriptor fd = pfd.getFileDescriptor();
                FileInputStream input_file_stream = new FileInputStream(fd);
                // Reads until the end of the stream, since available() and a single read() can
                // give less than the whole document.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Reads 8 KB at a time into the buffer until read returns -1.
                byte[] chunk = new byte[8192];
                int length;
                while ((length = input_file_stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, length);
                }
                bytes = buffer.toByteArray();
                input_file_stream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Opens with mode "w", so the target is overwritten; open and write errors are logged and set
     * save_failed.
     */
    public void SaveBytesToUri(byte[] bytes, Uri uri) {
        // openOutputStream with "w" truncates the target; the whole array is written in one call.
        try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
            out.write(bytes);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            save_failed = true;
        } catch (IOException e) {
            e.printStackTrace();
            save_failed = true;
        }
    }

    /**
     * Decodes the document with BitmapFactory. It returns null when the data is not a format
     * BitmapFactory can decode, or when opening fails and the error is logged.
     */
    public Bitmap GetBitmapFromUri(Uri uri) {
        Bitmap image = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            // The descriptor is closed after decoding, since the Bitmap is already in memory.
            parcelFileDescriptor.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Writes the bitmap with Bitmap.compress: type 1 is JPEG, 2 is PNG and 3 is WebP. Quality 90
     * applies to JPEG and lossy WebP, while PNG is lossless and ignores it.
     */
    public void SaveImageTypeToUri(Bitmap bitmap, Uri uri, int type) {
        try {
            OutputStream out = getContentResolver().openOutputStream(uri, "w");
            if (type == 1) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else if (type == 2) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            } else if (type == 3) {
                // WEBP_LOSSLESS exists only from Android 11 (API 30); older versions use the WEBP
                // constant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 90, out);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out);
                }
            }
            out.close();
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            save_failed = true;
        } catch (IOException e) {
            e.printStackTrace();
            save_failed = true;
        }
    }

    // Finds or adds the retained fragment that keeps the image across configuration changes.
    private void initializeImageRetainingFragment() {
        // After recreation the fragment is still registered under FRAGMENT_NAME, so it is found
        // here rather than created again.
        FragmentManager fragmentManager = getSupportFragmentManager();
        imageRetainingFragment = (ImageRetainingFragment) fragmentManager.findFragmentByTag(FRAGMENT_NAME);

        if (imageRetainingFragment == null) {
            imageRetainingFragment = new ImageRetainingFragment();
            // commit is asynchronous, but the reference is already set, so tryReloadImage can read
            // it right away; a new fragment holds no image yet.
            fragmentManager.beginTransaction().add(imageRetainingFragment, FRAGMENT_NAME).commit();
        }
    }

    // Shows the image kept by the retained fragment, if there is a non-null saved Bitmap, and
    // takes it back as OutputBitmap for a later save.
    private void tryReloadImage() {
        // Returns early when there is no fragment, or when it holds no image (fresh start or
        // failed open).
        if (imageRetainingFragment == null) {
            return;
        }

        Bitmap selectedImage = imageRetainingFragment.getImage();
        if (selectedImage == null) {
            return;
        }

        // Restoring OutputBitmap lets Save work after a rotation without opening the file again.
        OutputBitmap = selectedImage;
        ImageView selectedImageView = findViewById(R.id.imageView);
        selectedImageView.setImageBitmap(selectedImage);
    }

    /**
     * Every touch reaching the activity goes to the scale detector, and returning true marks the
     * event as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        scaleGestureDetector.onTouchEvent(motionEvent);
        return true;
    }

    /**
     * Multiplies the running factor by each gesture step and clamps it, so 9 × 1.2 = 10.8 becomes
     * 10 and 0.12 × 0.5 = 0.06 becomes 0.1.
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Returning true makes the detector reset its scale base, so each getScaleFactor is
         * relative to the previous event.
         */
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
            img.setScaleX(mScaleFactor);
            img.setScaleY(mScaleFactor);
            return true;
        }
    }
}
