/*
 * Shows a fixed layout and nothing more; no data is read or bound here.
 */
package net.pelrolor.groupplan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.custom.CustomFragment;

/**
 * The match screen MainActivity shows for position -1 (the like button of a group page).
 */
public class Match extends CustomFragment {

    /**
     * The framework re-creates fragments through this empty public constructor.
     */
    public Match() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // false, because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.match_screen, container, false);
    }
}
