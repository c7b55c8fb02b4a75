/*
 * First of five tutorial pages. It inflates its own layout and marks progress by filling only the
 * first of five dot images, leaving the others as the layout draws them. newInstance stores a
 * "msg" string in the arguments, but this page's view never reads it.
 */
package net.pelrolor.groupplan.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.pelrolor.groupplan.R;

/**
 * Tutorial First Fragment.
 */
public class TutorialFirst extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tutorial_first, container, false);

        ImageView ivFirst = (ImageView) v.findViewById(R.id.iv_firstimage);
        ImageView ivSecond = (ImageView) v.findViewById(R.id.iv_secondimage);
        ImageView ivThird = (ImageView) v.findViewById(R.id.iv_thirdimage);
        ImageView ivFour = (ImageView) v.findViewById(R.id.iv_fourimage);
        ImageView ivFifth = (ImageView) v.findViewById(R.id.iv_fifthimage);

        // Filling exactly one dot marks page one; the other four ImageViews are looked up but left
        // unchanged.
        ivFirst.setImageResource(R.drawable.dot_full);

        return v;
    }

    public static TutorialFirst newInstance(String text) {
        TutorialFirst tf1 = new TutorialFirst();
        Bundle bundle = new Bundle();
        bundle.putString("msg", text);
        tf1.setArguments(bundle);

        return tf1;
    }
}
