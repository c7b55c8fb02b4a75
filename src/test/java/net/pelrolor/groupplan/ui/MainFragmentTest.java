/*
 * Tests the find screen's cards of nearby groups, and the scan panel that replaces them, against
 * the test server. Groups are seeded as owner-and-member pairs at chosen coordinates, and the user
 * is logged in at the own group's place. The tests then page the JazzyViewPager, drag at its end
 * to trigger a scan, and read the card texts. The second test shrinks the server's nearby radius
 * and must restore it afterwards, because the server is shared static state.
 */
package net.pelrolor.groupplan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.pelrolor.groupplan.GroupSessionTestBase;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.pager.JazzyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest extends GroupSessionTestBase {

    /** A group of two (owner and one member) at the given place; returns its id. */
    private static int pairGroup(String name, String city, double lat, double lng, String owner, String member) {
        // The owner has gender 1 and age 25, the member gender 2 and age 27; names are passed on
        // as given, in the server's +-for-space form.
        long o = server.addUser(uniqueEmail(), "x", null, owner, 1, 25);
        long m = server.addUser(uniqueEmail(), "x", null, member, 2, 27);
        return server.addGroup(o, name, city, lat, lng, m);
    }

    private static List<String> card(JazzyViewPager pager, int position) {
        return texts(pager.findViewFromObject(position));
    }

    /** A swipe that ends where it started, as a drag against the end of the list does. */
    private static void swipeInPlace(JazzyViewPager pager) {
        // Begins and ends a fake drag without moving, which the pager sees as a swipe that goes
        // nowhere.
        pager.beginFakeDrag();
        pager.endFakeDrag();
        settle(50);
    }

    @Test
    public void nearbyGroupsShowNearestFirstAndScanningAtTheEndAppendsTheNextOnes() {
        double lat = freshLatitude();
        String email = uniqueEmail();
        long me = server.addUser(email, "secret1", null, "Yo", 2, 30);
        server.addGroup(me, "Mi+grupo", "Aqui", lat, 120);
        // The far group is seeded first, so the card order asserted below comes from distance
        // (0.01 before 0.05 degrees away) rather than from insertion order.
        pairGroup("Los+Lejanos", "Pueblo", lat + 0.05, 120, "Luis", "Pablo");
        pairGroup("Las+Cercanas", "Villa+Alta", lat + 0.01, 120, "Ana", "Eva+Mar");
        User user = logIn(email, "secret1");
        AppController.getInstance().setCoordinates(lat, 120);

        MainActivity main = startMain(user);
        final JazzyViewPager pager = (JazzyViewPager) main.findViewById(R.id.jazzy_pager);
        final View list = main.findViewById(R.id.llListGroup);
        View scan = main.findViewById(R.id.llScanGroup);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, scan.getVisibility());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(card(pager, 0).containsAll(List.of("Las Cercanas", "Villa Alta", "Ana", "Eva Mar")));
        assertTrue(card(pager, 1).containsAll(List.of("Los Lejanos", "Pueblo")));

        // the user pages to the last card and drags against the end of the list
        final int count = pager.getAdapter().getCount();
        pager.setCurrentItem(count - 1, false);
        settle(50);
        // The first drag against the end keeps the list; only the second switches to the scan
        // panel with the no_group text.
        swipeInPlace(pager);
        assertEquals(View.VISIBLE, list.getVisibility());
        swipeInPlace(pager);
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(main.getString(R.string.no_group), ((TextView) main.findViewById(R.id.lbl)).getText().toString());

        // Seeded only now and placed far from lat, so it can appear only through the scan, as one
        // card appended after the existing ones.
        pairGroup("Los+Nuevos", "Polo", 89, -60, "Rosa", "Juan");
        main.findViewById(R.id.btnScan).performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(count + 1, pager.getAdapter().getCount());
        // The scan leaves the pager on the first new card, at index count.
        assertEquals(count, pager.getCurrentItem());
        assertTrue(card(pager, count).containsAll(List.of("Los Nuevos", "Polo", "Rosa", "Juan")));

        // after a look at the own group and back to find, a card's picture opens that card's group
        main.findViewById(R.id.view_my_group).performClick();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer row 1 leads back to the find screen.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        waitFor(() -> main.findViewById(R.id.llListGroup).getVisibility() == View.VISIBLE);
        // Looked up again rather than reusing pager, since returning to find may rebuild its
        // views.
        JazzyViewPager again = (JazzyViewPager) main.findViewById(R.id.jazzy_pager);
        View page = again.findViewFromObject(again.getCurrentItem());
        String shown = ((TextView) page.findViewById(R.id.tvGrpName)).getText().toString();
        page.findViewById(R.id.ivGroup).performClick();
        waitFor(() -> shown.equals(((TextView) main.findViewById(R.id.tvProfileGrpName)).getText().toString()));
    }

    @Test
    public void withNoGroupAroundTheScanPanelStaysAndSaysSo() {
        double lat = freshLatitude();
        String email = uniqueEmail();
        server.addGroup(server.addUser(email, "secret1", null, "Yo", 2, 30), "Solos", "Aqui", lat, 120);
        User user = logIn(email, "secret1");
        AppController.getInstance().setCoordinates(lat, 120);
        // Narrows the server's nearby distance so that no group is found; the finally block
        // restores the unlimited value even if an assertion fails.
        server.setNearby(0.1);
        try {
            MainActivity main = startMain(user);
            View list = main.findViewById(R.id.llListGroup);
            TextView lbl = (TextView) main.findViewById(R.id.lbl);
            String none = main.getString(R.string.no_one_around);
            // Waits for either outcome, so a list that wrongly appears fails the assertion below
            // instead of timing out.
            waitFor(() -> list.getVisibility() == View.VISIBLE || none.equals(lbl.getText().toString()));
            assertEquals(View.GONE, list.getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.llScanGroup).getVisibility());
        } finally {
            server.setNearby(Double.MAX_VALUE);
        }
    }
}
