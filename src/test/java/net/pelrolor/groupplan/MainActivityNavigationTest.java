/*
 * Drives MainActivity as the owner of a newly created group on the test server, through its left
 * drawer, its back button and its share row. Each test checks which fragment fills the content
 * frame, the action bar title and which drawer row is highlighted. Every test begins with
 * startAsGroupOwner, which logs the owner in and starts the activity with that login's first group
 * as JSON. The helpers shown, rowMarked, clickRow and runDrawerAnimation then read or drive the
 * UI. AppController keeps static mode flags between tests, so resetFlags clears them after each
 * one.
 */
package net.pelrolor.groupplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.chat.ChatFragment;
import net.pelrolor.groupplan.chat.RightDrawerFragment;
import net.pelrolor.groupplan.group_request.RequestersListActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.ui.GroupProfile;
import net.pelrolor.groupplan.ui.MainFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNavigationTest extends AppTestBase {

    @After
    public void resetFlags() {
        // These static flags outlive the activity, and the first test ends with isUserMode true,
        // so without this reset a later test would begin in user mode.
        AppController.isUserMode = false;
        AppController.isFromConv = false;
    }

    /** A logged-in owner of a fresh group, whose login answer MainActivity is started with. */
    private MainActivity startAsGroupOwner(String groupName, boolean withRequester) {
        String email = uniqueEmail();
        long owner = server.addUser(email, "secret1", null, "Owner", 1, 25);
        int groupId = server.addGroup(owner, groupName, "Madrid", 40.4, -3.7);
        // The requester logs in and asks to join before the owner logs in, so the request already
        // exists when the owner's login answer is read.
        if (withRequester) {
            String other = uniqueEmail();
            server.addUser(other, "secret2", null, "Pedro+Ruiz", 2, 30);
            call("login", other, "secret2");
            call("postRequestGroup", String.valueOf(groupId));
        }
        // The owner logs in last, so this is the latest login, and its answer supplies the group
        // handed to MainActivity.
        User user = (User) call("login", email, "secret1");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        in.putExtra("groupMode", 16);
        // A new owner has just this one group, so get(0) is it; MainActivity reads "groupData" as
        // Gson JSON of a Group.
        in.putExtra("groupData", new Gson().toJson(user.getGroups().get(0)));
        MainActivity main = start(MainActivity.class, in);
        settle(200);
        return main;
    }

    /**
     * Returns whatever fragment the last committed transaction put in content_frame, so checks see
     * the current screen rather than the first one.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * A row counts as marked only when its view has a ColorDrawable background that isn't
     * transparent; a null or other drawable counts as unmarked. Asking the adapter for a new view
     * with no convertView reads the row's state without relying on which children the ListView has
     * laid out.
     */
    private static boolean rowMarked(MainActivity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        View v = list.getAdapter().getView(row, null, list);
        return v.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) v.getBackground()).getColor() != Color.TRANSPARENT;
    }

    /** Robolectric draws no frames: draw the window while the clock moves so the drawer slides. */
    private static void runDrawerAnimation(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out; a zero
        // width or height would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 20 ms steps advance the clock by 1.2 seconds, with a draw after each step, which
        // gives the drawer's slide time to finish in either direction.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    private static void clickRow(MainActivity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        // getChildAt counts from the first visible child, so a row number matches its adapter
        // position only while the list sits at the top, and the row must be on screen or the click
        // gets a null view.
        list.performItemClick(list.getChildAt(row), row, row);
        settle(200);
    }

    /**
     * As exercised here, row 0 is the header with the view_my_group button, row 1 the main screen,
     * row 2 the chats, row 3 sharing and row 4 the join requests.
     */
    @Test
    public void drawerRowsAndHeaderOpenTheirScreensAndMarkTheirRow() {
        MainActivity main = startAsGroupOwner("Los+Amigos", true);
        ListView list = (ListView) main.findViewById(R.id.left_drawer);
        // The group was created as "Los+Amigos" and the header shows a space, so the '+' arrives
        // decoded as a space.
        assertEquals("Los Amigos", ((TextView) main.findViewById(R.id.headerNameTxt)).getText().toString());
        assertTrue(shown(main) instanceof MainFragment);
        assertTrue(rowMarked(main, 1));

        clickRow(main, 2);
        assertTrue(shown(main) instanceof RightDrawerFragment);
        assertEquals("Chats", main.getSupportActionBar().getTitle().toString());
        assertTrue(rowMarked(main, 2));
        assertFalse(rowMarked(main, 1));

        clickRow(main, 1);
        assertTrue(shown(main) instanceof MainFragment);
        assertTrue(rowMarked(main, 1));

        // Row 4 swaps no fragment: it starts RequestersListActivity for a result with request code
        // 44 and the pending requesters, and marks its own row while that screen is open.
        clickRow(main, 4);
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RequestersListActivity.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(44, req.requestCode);
        ArrayList<User> requesters = (ArrayList<User>) req.intent.getSerializableExtra("requesters");
        assertEquals("Pedro Ruiz", requesters.get(0).getName());
        assertTrue(rowMarked(main, 4));

        // Plays the requesters screen answering RESULT_OK with a renamed group. MainActivity
        // stores that group in AppController, goes back to MainFragment and marks row 1 again.
        Group back = AppController.getUserGroup();
        back.setName("Renamed");
        Intent data = new Intent().putExtra("group", back);
        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, data);
        settle(200);
        assertTrue(shown(main) instanceof MainFragment);
        assertEquals("Renamed", AppController.getUserGroup().getName());
        assertTrue(rowMarked(main, 1));

        // The header button opens the user's own group profile and sets AppController.isUserMode;
        // the next test opens another group's profile with the flag left false.
        list.getChildAt(0).findViewById(R.id.view_my_group).performClick();
        settle(300);
        assertTrue(shown(main) instanceof GroupProfile);
        assertEquals(main.getString(R.string.groupProf), main.getSupportActionBar().getTitle().toString());
        assertTrue(AppController.isUserMode);
    }

    @Test
    public void backLeavesAnotherGroupsProfileForFindAChatForTheChatListAndElseTogglesTheDrawer() {
        // A second user's group at the same coordinates is created before the owner starts, so
        // MainFragment's search has a group to show; the waitFor holds until llListGroup becomes
        // visible.
        long other = server.addUser(uniqueEmail(), "p", null, "Near", 2, 30);
        server.addGroup(other, "Vecinos", "Madrid", 40.4, -3.7);
        MainActivity main = startAsGroupOwner("Back+Group", false);
        View find = shown(main).getView();
        waitFor(() -> find.findViewById(R.id.llListGroup).getVisibility() == View.VISIBLE);

        find.findViewById(R.id.btnInfo).performClick();
        settle(300);
        assertTrue(shown(main) instanceof GroupProfile);
        assertFalse(AppController.isUserMode);
        main.onBackPressed();
        settle(200);
        assertTrue(shown(main) instanceof MainFragment);

        // btnMessage opens a ChatFragment. Back from it lands on the chat list with the Chats
        // title and row 2 marked, not on MainFragment.
        shown(main).getView().findViewById(R.id.btnMessage).performClick();
        settle(300);
        assertTrue(shown(main) instanceof ChatFragment);
        main.onBackPressed();
        settle(300);
        assertTrue(shown(main) instanceof RightDrawerFragment);
        assertEquals("Chats", main.getSupportActionBar().getTitle().toString());
        assertTrue(rowMarked(main, 2));

        View drawer = main.findViewById(R.id.left_drawer);
        // With no deeper screen left, back toggles the drawer. The first press opens it and sets
        // the menu_title title, and the second closes it and leaves the chat list in place. The
        // slide must run each time before isDrawerOpen reports the new state.
        main.onBackPressed();
        runDrawerAnimation(main);
        assertTrue(main.drawerLayout.isDrawerOpen(drawer));
        assertEquals(main.getString(R.string.menu_title), main.getSupportActionBar().getTitle().toString());
        main.onBackPressed();
        runDrawerAnimation(main);
        assertFalse(main.drawerLayout.isDrawerOpen(drawer));
        assertTrue(shown(main) instanceof RightDrawerFragment);
    }

    @Test
    public void shareRowOffersTheInviteTextInAChooser() {
        MainActivity main = startAsGroupOwner("Share+Group", false);
        // Row 3 starts a chooser that wraps a plain-text ACTION_SEND. Its subject and body, and
        // the chooser's title, all come from the invite_friends string resources.
        clickRow(main, 3);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(main.getString(R.string.invite_friends_subject), send.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        assertEquals(main.getString(R.string.invite_friends_body), send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals(main.getString(R.string.invite_friends_share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    }
}
