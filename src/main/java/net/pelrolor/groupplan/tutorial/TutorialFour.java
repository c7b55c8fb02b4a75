/*
 * Fourth of five tutorial pages. It inflates its layout and fills the first four of five dot
 * images to show progress, so only the last dot keeps its layout image. newInstance puts a "msg"
 * string in the arguments, which this view does not use.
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
 * Tutorial fourth Fragment.
 */
public class TutorialFour extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tutorial_four, container, false);

        ImageView ivFirst = (ImageView) v.findViewById(R.id.iv_firstimage);
        ImageView ivSecond = (ImageView) v.findViewById(R.id.iv_secondimage);
        ImageView ivThird = (ImageView) v.findViewById(R.id.iv_thirdimage);
        ImageView ivFour = (ImageView) v.findViewById(R.id.iv_fourimage);
        ImageView ivFifth = (ImageView) v.findViewById(R.id.iv_fifthimage);

        // Dots one to four are filled, which marks page four of five.
        ivFirst.setImageResource(R.drawable.dot_full);
        ivSecond.setImageResource(R.drawable.dot_full);
        ivThird.setImageResource(R.drawable.dot_full);
        ivFour.setImageResource(R.drawable.dot_full);

        return v;
    }

    /**
     * Bundles the text under "msg", the same way as the other tutorial factories.
     */
    public static TutorialFour newInstance(String text) {
        TutorialFour tf4 = new TutorialFour();
        Bundle bundle = new Bundle();
        bundle.putString("msg", text);
        tf4.setArguments(bundle);

        return tf4;
    }
}
