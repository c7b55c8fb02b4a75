/*
 * Pages through all five pages of the tutorial's ViewPager and checks the last page's text. It
 * then taps tvAdventure and expects three things: Login started with FLAG_ACTIVITY_CLEAR_TOP, the
 * tutorial finishing, and isTutorial saved as true in PrefLogin, which SplashScreenTest shows
 * makes later launches skip the tutorial.
 */
package net.pelrolor.groupplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends AppTestBase {

    @Test
    public void pagingToTheLastPageAndTappingAdventureOpensLoginAndMarksTutorialSeen() {
        Tutorial tutorial = start(Tutorial.class, new Intent());
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 1; page < 5; page++) {
            // Each page is reached in turn without smooth scrolling, so by the end the fifth
            // page's view exists when tvFragFifth is looked up.
            pager.setCurrentItem(page, false);
            settle(50);
        }

        TextView lastPageText = (TextView) tutorial.findViewById(R.id.tvFragFifth);
        assertEquals(tutorial.getString(R.string.tutorial_page_fifth), lastPageText.getText().toString());
        tutorial.findViewById(R.id.tvAdventure).performClick();

        Intent next = nextStarted(tutorial);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(tutorial.isFinishing());
        assertTrue(tutorial.getSharedPreferences("PrefLogin", Context.MODE_PRIVATE).getBoolean("isTutorial", false));
    }
}
