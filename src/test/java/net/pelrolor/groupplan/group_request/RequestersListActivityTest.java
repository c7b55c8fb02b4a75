/*
 * Tests of answering join requests as a group owner. ownerWithRequesters creates a group of two on
 * the server, has each named user log in and ask to join, then logs the owner in on MainActivity.
 * openRequests opens the requests screen from the drawer, and the tests answer a row there. The
 * result is handed back to MainActivity by hand, and the server's members and pending requests are
 * checked in order.
 */
package net.pelrolor.groupplan.group_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.pelrolor.groupplan.GroupSessionTestBase;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.ui.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RequestersListActivityTest extends GroupSessionTestBase {

    /**
     * Set by ownerWithRequesters and read by the assertions of the same test.
     */
    private int groupId;

    /** The owner of a group of two, logged in on the find screen after the named users asked to join. */
    private MainActivity ownerWithRequesters(String... requesterNames) {
        String email = uniqueEmail();
        long owner = server.addUser(email, "secret1", null, "Olga", 1, 30);
        long member = server.addUser(uniqueEmail(), "x", null, "Marta", 1, 29);
        groupId = server.addGroup(owner, "Las+Amigas", "Madrid", freshLatitude(), 120, member);
        for (String name : requesterNames) {
            // Each requester logs in in turn so the request is posted from that user's session.
            // The owner logs in last, so the session ends as the owner's.
            String other = uniqueEmail();
            server.addUser(other, "secret2", null, name, 2, 22);
            logIn(other, "secret2");
            call("postRequestGroup", "" + groupId);
        }
        MainActivity main = startMain(logIn(email, "secret1"));
        settle(200);
        return main;
    }

    /** Opens the requests screen from the drawer, as MainActivity starts it for result. */
    private static RequestersListActivity openRequests(MainActivity main, ShadowActivity.IntentForResult[] started) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer item 4 opens the requests screen, which MainActivity starts for result with
        // request code 44.
        drawer.performItemClick(drawer.getChildAt(4), 4, 4);
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(44, started[0].requestCode);
        return start(RequestersListActivity.class, started[0].intent);
    }

    /** Taps the requester's row, presses the button and hands the screen's result back to MainActivity. */
    private static void answer(MainActivity main, int row, int button) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        final RequestersListActivity screen = openRequests(main, started);
        ListView list = (ListView) screen.findViewById(R.id.requesters_list);
        // Tapping a row selects that requester for the accept or reject button.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        screen.findViewById(button).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not deliver results itself, so the screen's result goes back to
        // MainActivity here.
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        settle(100);
    }

    private static List<String> names(List<User> users) {
        List<String> out = new ArrayList<>();
        for (User u : users) out.add(u.getName());
        return out;
    }

    @Test
    public void acceptingARequesterAddsHimToTheGroupOnTheServerAndInTheApp() {
        MainActivity main = ownerWithRequesters("Carlos", "Dario");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        RequestersListActivity screen = openRequests(main, started);
        ListView list = (ListView) screen.findViewById(R.id.requesters_list);
        // Rows follow the order of the requests: Carlos asked first, shown with his age of 22.
        assertEquals(List.of("Carlos, 22"), texts(list.getAdapter().getView(0, null, list)));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("¿Quieres aceptar a Carlos en tu grupo?",
                ((TextView) screen.findViewById(R.id.requesterNameTxt)).getText().toString());
        screen.findViewById(R.id.btnAcceptRequest).performClick();
        waitFor(screen::isFinishing);

        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(main).receiveResult(started[0].intent, shadowOf(screen).getResultCode(), result);
        settle(100);
        Group onServer = serverGroup(groupId);
        // Carlos is appended after the two original members.
        assertEquals(List.of("Olga", "Marta", "Carlos"), names(onServer.getMembers()));
        assertEquals(List.of("Dario"), names(onServer.getMy_friend_requests()));
        // The app's cached group gets the new member too, not just the server.
        assertEquals(List.of("Olga", "Marta", "Carlos"), names(AppController.getUserGroup().getMembers()));
        // Once MainActivity takes the result, it shows MainFragment again.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
    }

    @Test
    public void acceptingIntoAFullGroupKeepsTheRequestAndTheOwnerOnTheRequestsScreen() {
        MainActivity main = ownerWithRequesters("Carlos", "Dario", "Eloy");
        answer(main, 0, R.id.btnAcceptRequest);
        // Row 0 each time, because an accepted requester leaves the list: first Carlos, then
        // Dario. That takes the group from 2 members to 4.
        answer(main, 0, R.id.btnAcceptRequest);
        RequestersListActivity screen = openRequests(main, new ShadowActivity.IntentForResult[1]);
        ListView list = (ListView) screen.findViewById(R.id.requesters_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.btnAcceptRequest).performClick();
        // A refused accept ends in nothing to poll for, so a fixed wait is used. Then the screen
        // must still be open and must have started nothing.
        settle(500);
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        Group onServer = serverGroup(groupId);
        assertEquals(List.of("Olga", "Marta", "Carlos", "Dario"), names(onServer.getMembers()));
        // Eloy's request stays pending and the members stay at four.
        assertEquals(List.of("Eloy"), names(onServer.getMy_friend_requests()));
    }

    @Test
    public void rejectingTheLastRequesterDropsHimAndTheRequestsScreenThenShowsNone() {
        MainActivity main = ownerWithRequesters("Dario");
        answer(main, 0, R.id.btnRejectRequest);
        Group onServer = serverGroup(groupId);
        assertEquals(List.of("Olga", "Marta"), names(onServer.getMembers()));
        // Rejecting drops the request without adding a member.
        assertEquals(List.of(), names(onServer.getMy_friend_requests()));

        RequestersListActivity again = openRequests(main, new ShadowActivity.IntentForResult[1]);
        // With no requests left, the screen shows its empty panel.
        assertEquals(View.VISIBLE, again.findViewById(R.id.no_requesters_Linlay).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.requesters_Linlay).getVisibility());
    }
}
