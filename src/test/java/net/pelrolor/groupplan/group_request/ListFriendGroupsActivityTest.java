/*
 * Tests of the screen that lists the user's Facebook friends and shows a tapped friend's group.
 * The friend list comes from the stubbed "me/friends" Graph answer. Tapping a friend looks up, on
 * the server, the group of the user linked to that Facebook id and shows it in a fragment, where
 * the user can send a join request or invite through Facebook. The tests check the found and
 * not-found panels, that the server holds the request, that no second request is offered, a
 * re-creation of the screen, leaving during a lookup, and the empty list.
 */
package net.pelrolor.groupplan.group_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.List;

import net.pelrolor.groupplan.GroupSessionTestBase;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListFriendGroupsActivityTest extends GroupSessionTestBase {

    @After
    public void clearFacebook() {
        GraphRequest.clearAnswers();
    }

    /** A logged-in user whose only Facebook friend is Fede Gil (facebook id fbId); returns the user's id. */
    private static long loggedInWithFriend(String fbId) {
        String email = uniqueEmail();
        long me = server.addUser(email, "secret1", null, "Yo", 2, 30);
        logIn(email, "secret1");
        GraphRequest.setAnswer("me/friends", "{\"data\":[{\"id\":\"" + fbId + "\",\"name\":\"Fede Gil\","
                + "\"picture\":{},\"first_name\":\"Fede\",\"last_name\":\"Gil\",\"gender\":\"male\"}]}");
        return me;
    }

    /**
     * Static and overwritten by each tapFirstFriend, so a test can recreate the screen it last
     * opened.
     */
    private static ActivityController<ListFriendGroupsActivity> controller;

    /** Opens the friends screen, waits for its list and taps the first friend. */
    private static ListFriendGroupsActivity tapFirstFriend() {
        // setup drives the screen through create, start and resume.
        controller = Robolectric.buildActivity(ListFriendGroupsActivity.class).setup();
        ListFriendGroupsActivity screen = controller.get();
        final ListView list = (ListView) screen.findViewById(R.id.group_friends_list);
        waitFor(() -> list.getAdapter() != null);
        // The row shows age 18 although the server user is 31, so the list is built from the Graph
        // answer.
        assertEquals(List.of("Fede Gil, 18"), texts(list.getAdapter().getView(0, null, list)));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Gives the tap's lookup time to start before the caller polls for its outcome.
        settle(100);
        return screen;
    }

    @Test
    public void aFriendsGroupIsShownAndTheJoinRequestIsHeldByTheServer() {
        // nanoTime makes the Facebook id unique, so the lookup cannot find a user left on the
        // server by an earlier test.
        String fbId = "fb" + System.nanoTime();
        long friend = server.addUser(uniqueEmail(), "x", fbId, "Fede", 2, 31);
        long cousin = server.addUser(uniqueEmail(), "x", null, "Luis", 2, 30);
        int groupId = server.addGroup(friend, "Los+Primos", "Sevilla", freshLatitude(), 120, cousin);
        long me = loggedInWithFriend(fbId);

        final ListFriendGroupsActivity screen = tapFirstFriend();
        waitFor(() -> ((TextView) screen.findViewById(R.id.tvProfileGrpName)).length() > 0);
        View profile = screen.findViewById(R.id.group_found_linelay);
        assertEquals(View.VISIBLE, profile.getVisibility());
        // The name stored with '+' is shown with a space, and the count of 2 covers Fede and Luis.
        assertTrue(texts(profile).containsAll(List.of("Los Primos", "Sevilla", "Miembros (2)", "Fede", "Luis")));

        screen.findViewById(R.id.btnSendRequest).performClick();
        waitFor(() -> screen.getString(R.string.confirmed_request).equals(ShadowToast.getTextOfLatestToast()));
        // Once the request is sent, the request panel is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.request_layout).getVisibility());
        List<Long> requesters = new ArrayList<>();
        for (User u : serverGroup(groupId).getMy_friend_requests()) requesters.add(u.getId());
        // The server records exactly one requester, the logged-in user.
        assertEquals(List.of(me), requesters);

        // the friend's group opened again offers no second request
        final ListView list = (ListView) screen.findViewById(R.id.group_friends_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // A second profile fragment is pushed on the back stack, so the count reaches 2.
        waitFor(() -> screen.getSupportFragmentManager().getBackStackEntryCount() == 2
                && ((TextView) screen.findViewById(R.id.tvProfileGrpName)).length() > 0);
        assertEquals(View.GONE, screen.findViewById(R.id.request_layout).getVisibility());

        // the invite goes to Facebook's own dialog: the app shows no error of its own
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.btnInviteMembers).performClick();
        // The same latest dialog before and after the click means the app opened no alert of its
        // own.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // re-created by the system, the profile looks up the same friend again
        final ListFriendGroupsActivity again = controller.recreate().get();
        // Either panel becoming visible ends the wait, and the next assertion requires it to be
        // the group-found panel.
        waitFor(() -> again.findViewById(R.id.no_group_linelay).getVisibility() == View.VISIBLE
                || ((TextView) again.findViewById(R.id.tvProfileGrpName)).length() > 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.group_found_linelay).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.content_frame).getVisibility());
    }

    @Test
    public void aFriendWithoutGroupShowsTheNoGroupPanelAndNoFriendsShowsTheEmptyPanel() {
        // No server user has this Facebook id, so the lookup finds no group.
        loggedInWithFriend("fb_nogroup" + System.nanoTime());
        final ListFriendGroupsActivity screen = tapFirstFriend();
        waitFor(() -> screen.findViewById(R.id.no_group_linelay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.group_found_linelay).getVisibility());

        // leaving before the lookup fails is no crash
        ListView list = (ListView) screen.findViewById(R.id.group_friends_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Idling the main looper runs the click's work before the back press, so the lookup is in
        // flight when the screen closes. The later settle lets its reply arrive, and the test
        // passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        settle(500);

        // With no answer stubbed for the friends call, the screen must show the empty panel.
        GraphRequest.clearAnswers();
        final ListFriendGroupsActivity empty = start(ListFriendGroupsActivity.class, null);
        waitFor(() -> empty.findViewById(R.id.linlaNoFriends).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.linlaYesFriends).getVisibility());

        // a friend whose gender and last name are withheld is still listed
        GraphRequest.setAnswer("me/friends", "{\"data\":[{\"id\":\"fb1\",\"first_name\":\"Noa\"}]}");
        ListFriendGroupsActivity withheld = start(ListFriendGroupsActivity.class, null);
        // A fixed wait is used here because the visible panel is checked once, with no condition
        // to poll.
        settle(50);
        assertEquals(View.VISIBLE, withheld.findViewById(R.id.linlaYesFriends).getVisibility());
    }
}
