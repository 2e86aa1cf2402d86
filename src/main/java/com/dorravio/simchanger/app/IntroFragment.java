/*
 * A support-library fragment that inflates one layout chosen by its resource id; newInstance puts
 * the id in the arguments, which the framework keeps across recreation, and onCreateView reads it
 * back.
 */
package com.dorravio.simchanger.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One intro slide: shows the layout passed to newInstance.
 */
public class IntroFragment extends Fragment {
    private static final String LAYOUT_RES_ID_KEY = "LAYOUT_RES_ID";

    public static IntroFragment newInstance(int layoutResId) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_RES_ID_KEY, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getArguments().getInt(LAYOUT_RES_ID_KEY), container, false);
    }

    /**
     * Implemented by the host activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
