/*
 * Final page of the five-step tutorial. It fills all five progress dots and shows the text passed
 * to newInstance under "msg". Tapping the adventure text saves a tutorial-done flag in the
 * "PrefLogin" preferences, opens Login and closes the hosting activity. The view reads its
 * arguments, so the fragment has to be created through newInstance; with the bare constructor
 * getArguments() returns null.
 */
package net.pelrolor.groupplan.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelrolor.groupplan.Login;
import net.pelrolor.groupplan.R;

/**
 * Tutorial Final Fragment.
 */
public class TutorialFifth extends Fragment {
    SharedPreferences prefLogin;
    SharedPreferences.Editor editor;
    Boolean isTutorial;
    FragmentTransaction ft;

    public TutorialFifth() {
        this.isTutorial = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tutorial_fifth, container, false);

        ImageView ivFirst = (ImageView) v.findViewById(R.id.iv_firstimage);
        ImageView ivSecond = (ImageView) v.findViewById(R.id.iv_secondimage);
        ImageView ivThird = (ImageView) v.findViewById(R.id.iv_thirdimage);
        ImageView ivFour = (ImageView) v.findViewById(R.id.iv_fourimage);
        ImageView ivFifth = (ImageView) v.findViewById(R.id.iv_fifthimage);

        // Every dot is full because this is the last of five pages; each earlier page fills one
        // dot fewer.
        ivFirst.setImageResource(R.drawable.dot_full);
        ivSecond.setImageResource(R.drawable.dot_full);
        ivThird.setImageResource(R.drawable.dot_full);
        ivFour.setImageResource(R.drawable.dot_full);
        ivFifth.setImageResource(R.drawable.dot_full);

        TextView tv = (TextView) v.findViewById(R.id.tvFragFifth);
        // The text comes from the bundle that newInstance builds; there is no fallback if the
        // arguments are missing.
        tv.setText(getArguments().getString("msg"));

        TextView tvAdventure = (TextView) v.findViewById(R.id.tvAdventure);
        tvAdventure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Login.class);
                // If a Login activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP removes the
                // activities above it instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                prefLogin = getActivity().getSharedPreferences("PrefLogin",
                        Context.MODE_PRIVATE);
                editor = prefLogin.edit();
                // The flag is stored under "isTutorial" in the "PrefLogin" file, and commit()
                // writes it synchronously before Login starts.
                editor.putBoolean("isTutorial", true);
                editor.commit();
                startActivity(intent);
                // Finishing the host removes the tutorial from the back stack, so pressing Back in
                // Login does not return here.
                getActivity().finish();
            }
        });

        return v;
    }

    /**
     * Only this factory sets the "msg" argument that onCreateView reads.
     */
    public static TutorialFifth newInstance(String text) {
        TutorialFifth tf5 = new TutorialFifth();
        Bundle bundle = new Bundle();
        bundle.putString("msg", text);
        tf5.setArguments(bundle);

        return tf5;
    }


}
