package com.zalvatia;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment without a view that retains itself over configuration changes, so the image it
 * holds survives the recreation of its activity.
 */
public class ImageRetainingFragment extends Fragment {

    private Bitmap image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment, and the image it holds, would be destroyed along with its
        // activity.
        setRetainInstance(true);
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
