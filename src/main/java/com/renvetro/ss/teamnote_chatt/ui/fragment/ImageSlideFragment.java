/*
 * Each instance shows one drawable, whose resource id travels in the fragment's arguments, which
 * the framework keeps when it recreates the fragment.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.R;

/**
 * One page of an image slide show: shows the drawable given to newInstance.
 */
public class ImageSlideFragment extends Fragment {

    /**
     * Arguments key shared by newInstance, which writes the id, and onCreateView, which reads it.
     */
    private static final String ARG_IMAGE = "image";

    @BindView(R.id.ivImage)
    ImageView mIvImage;

    /**
     * Create pages through this factory: onCreateView reads the id from the arguments, and a
     * fragment built without them would fail there.
     */
    public static ImageSlideFragment newInstance(int imageResId) {
        ImageSlideFragment fragment = new ImageSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE, imageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_slide, container, false);
        ButterKnife.bind(this, view);
        mIvImage.setImageResource(getArguments().getInt(ARG_IMAGE));
        return view;
    }
}
