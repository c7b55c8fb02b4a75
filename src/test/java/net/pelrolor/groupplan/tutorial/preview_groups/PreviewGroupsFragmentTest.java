/*
 * Drives the registered landing screen of a user who has no group into the demo group cards, and
 * checks what those cards show and allow. Two groups are seeded on the test server with
 * URL-encoded names, and a local user is saved without any group. The cards are then paged until
 * the Sevilla group turns up. On that card the like and message buttons must refuse with a toast,
 * while the info button and the group name must both put that group in grpInfo.
 */
package net.pelrolor.groupplan.tutorial.preview_groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.util.List;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.pager.JazzyViewPager;
import net.pelrolor.groupplan.registration.UserRegisteredActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Exploring the demo groups from the registered landing screen, before having a group. */
@RunWith(RobolectricTestRunner.class)
public class PreviewGroupsFragmentTest extends AppTestBase {

    @Test
    public void demoGroupsShowTheirCardsAndTheActionsAskForAGroupFirst() {
        // Names go to the server encoded, with %-escapes and + for spaces; the assertions below
        // expect them decoded on the card, as "Lucía" and "Chicas de Sevilla".
        long lucia = server.addUser(uniqueEmail(), "clave123", null, "Luc%C3%ADa", 1, 27);
        long sara = server.addUser(uniqueEmail(), "clave123", null, "Sara", 1, 26);
        int sevilla = server.addGroup(lucia, "Chicas+de+Sevilla", "Sevilla", 37.38, -5.98, sara);
        long eva = server.addUser(uniqueEmail(), "clave123", null, "Eva", 1, 29);
        long rosa = server.addUser(uniqueEmail(), "clave123", null, "Rosa", 1, 29);
        server.addGroup(eva, "Las+de+Cadiz", "Cadiz", 36.5, -6.3, rosa);
        User me = new User();
        me.setName("Pablo");
        me.setGender(2);
        AppController.saveUser(me);
        UserRegisteredActivity a = start(UserRegisteredActivity.class, new Intent().putExtra("groupMode", 15));

        a.findViewById(R.id.tvGossipNow).performClick();
        waitFor(() -> a.findViewById(R.id.llListGroup) != null
                && a.findViewById(R.id.llListGroup).getVisibility() == View.VISIBLE);

        // swipe through the cards to the seeded group
        JazzyViewPager pager = (JazzyViewPager) a.findViewById(R.id.jazzy_pager);
        // The test fixes no order for the cards, so it steps through them until the Sevilla card
        // appears; card keeps the last page read, which the first assertion prints on failure.
        List<String> card = null;
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            // Lets the pager lay out the page before its texts are read.
            settle(0);
            card = texts(pager.findViewFromObject(i));
            if (card.contains("Chicas de Sevilla")) break;
        }
        assertTrue(String.valueOf(card), card.contains("Chicas de Sevilla"));
        assertTrue(card.contains("Sevilla"));
        assertTrue(card.contains("Lucía"));
        assertTrue(card.contains("Sara"));

        // The saved user has no group, so poke and message are each refused with their own toast.
        a.findViewById(R.id.btnLike).performClick();
        assertEquals(a.getString(R.string.toque_not_allowed), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnMessage).performClick();
        assertEquals(a.getString(R.string.message_not_allowed), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnInfo).performClick();
        assertEquals(sevilla, a.grpInfo.getId());
        // Cleared so the next assertion proves that the name tap sets grpInfo itself, not the
        // earlier info tap.
        a.grpInfo = null;
        pager.findViewFromObject(pager.getCurrentItem()).findViewById(R.id.tvGrpName).performClick();
        assertEquals(sevilla, a.grpInfo.getId());
    }
}
