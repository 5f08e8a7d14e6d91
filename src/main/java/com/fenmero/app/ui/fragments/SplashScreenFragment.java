/*
 * Inflates the splash layout and shows an image chosen at runtime by resource name. A missing
 * layout view yields null and a missing image view returns the layout unchanged. The drawable is
 * looked up in the app's own package, so the app can supply its own splash image.
 */
package com.fenmero.app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fenmero.app.AppResources;

public class SplashScreenFragment extends Fragment {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        View v = inflater.inflate(AppResources.layout.fenmero_fragment_splashscreen, container,
                false);
        if (v == null) return null;
        ImageView view = (ImageView) v.findViewById(AppResources.id.fenmero_splash_screen_image);
        if (view == null) return v;

        // Falls back to plain black when the app ships no splash drawable
        Context context = getContext();
        // getIdentifier returns 0 when no drawable has that name, and -1 marks a missing context;
        // both fail the positive check below and fall back to black.
        int drawableId = (context != null) ?
                getResources().getIdentifier("fenmero_splash", "drawable", context.getPackageName()) : -1;
        if (drawableId <= 0) drawableId = android.R.color.black;
        view.setImageResource(drawableId);

        return v;
    }
}
