/*
 * Builds the first-launch tutorial screen. The activity inflates its layout and hides the action
 * bar when there is one. It then gives the pager an adapter that creates each page fragment on
 * demand, and each page gets its own text resource.
 */
package net.pelrolor.groupplan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.tutorial.TutorialFifth;
import net.pelrolor.groupplan.tutorial.TutorialFirst;
import net.pelrolor.groupplan.tutorial.TutorialFour;
import net.pelrolor.groupplan.tutorial.TutorialSecond;
import net.pelrolor.groupplan.tutorial.TutorialThird;

/**
 * The tutorial shown on a first launch: five pages swiped in a pager. The last page's button
 * opens Login and marks the tutorial as seen.
 */
public class Tutorial extends CustomActivity {

    /**
     * This must equal the number of pages getItem can build. The pager asks only for positions 0
     * to NUM_PAGES - 1.
     */
    private static final int NUM_PAGES = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // getSupportActionBar returns null when the theme has no action bar, so the check keeps
        // hide from being called on null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        ViewPager pager = (ViewPager) findViewById(R.id.tutorial_pager);
        // FragmentPagerAdapter keeps the fragments it has made in this fragment manager, so
        // getItem runs only for a page that has no fragment yet.
        pager.setAdapter(new TutorialAdapter(getSupportFragmentManager()));
    }

    private class TutorialAdapter extends FragmentPagerAdapter {

        public TutorialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return TutorialFirst.newInstance(getString(R.string.tutorial_text_1));
                case 1:
                    return TutorialSecond.newInstance(getString(R.string.tutorial_text_2));
                case 2:
                    return TutorialThird.newInstance(getString(R.string.tutorial_text_3));
                case 3:
                    return TutorialFour.newInstance(getString(R.string.tutorial_text_4));
                // This branch serves position 4, the fifth page. getCount keeps the pager from
                // asking for any higher position.
                default:
                    return TutorialFifth.newInstance(getString(R.string.tutorial_page_fifth));
            }
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
