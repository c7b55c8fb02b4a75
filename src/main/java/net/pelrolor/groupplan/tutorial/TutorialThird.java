/*
 * Third of five tutorial pages. It inflates its layout and fills the first three of five dot
 * images, marking the middle step of the progress row. newInstance places a "msg" string in the
 * arguments, which this view leaves unread.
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
 * Tutorial third Fragment.
 */
public class TutorialThird extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tutorial_third, container, false);

        ImageView ivFirst = (ImageView) v.findViewById(R.id.iv_firstimage);
        ImageView ivSecond = (ImageView) v.findViewById(R.id.iv_secondimage);
        ImageView ivThird = (ImageView) v.findViewById(R.id.iv_thirdimage);
        ImageView ivFour = (ImageView) v.findViewById(R.id.iv_fourimage);
        ImageView ivFifth = (ImageView) v.findViewById(R.id.iv_fifthimage);

        // Three filled dots mark page three of five; the last two keep the images set by the
        // layout.
        ivFirst.setImageResource(R.drawable.dot_full);
        ivSecond.setImageResource(R.drawable.dot_full);
        ivThird.setImageResource(R.drawable.dot_full);

        return v;
    }

    /**
     * Uses the same "msg" bundle pattern as the other tutorial factories.
     */
    public static TutorialThird newInstance(String text) {
        TutorialThird tf3 = new TutorialThird();
        Bundle bundle = new Bundle();
        bundle.putString("msg", text);
        tf3.setArguments(bundle);

        return tf3;
    }
}
