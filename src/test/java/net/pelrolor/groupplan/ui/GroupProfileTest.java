/*
 * Tests the group profile screen against the test server, opened either from a find card or from
 * the user's own group. A shared setup logs in a user who has a group and puts a two-member
 * neighbouring group on the first find card. Helpers wait for the profile fragment tagged
 * GROUP_PROF, read the server's messages between the two groups, and check whether the neighbour
 * is still listed for the user's group. The tests cover poke, opening the chat, block with its
 * confirmation, edits that change the member collage or add a picture, leaving a profile whose
 * details fail, and the own profile's missing actions.
 */
package net.pelrolor.groupplan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.pelrolor.groupplan.GroupSessionTestBase;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.chat.ChatFragment;
import net.pelrolor.groupplan.group_edition.CreateGroupeActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupProfileTest extends GroupSessionTestBase {

    /**
     * Set by findScreenWithNeighbours and read by messageTypesOnServer and listedNearby, so only
     * tests that run that setup may use them.
     */
    private int myGroupId;
    private int otherGroupId;

    /**
     * AppController holds these flags statically, so a screen that sets them in one test would
     * otherwise carry them into the next.
     */
    @After
    public void resetFlags() {
        AppController.isUserMode = false;
        AppController.isFromConv = false;
    }

    /** A logged-in user on the find screen, with the group "Las Vecinas" on the first card. */
    private MainActivity findScreenWithNeighbours() {
        double lat = freshLatitude();
        String email = uniqueEmail();
        long me = server.addUser(email, "secret1", null, "Yo", 2, 30);
        myGroupId = server.addGroup(me, "Mi+grupo", "Aqui", lat, 120);
        long ana = server.addUser(uniqueEmail(), "x", null, "Ana", 1, 25);
        long eva = server.addUser(uniqueEmail(), "x", null, "Eva+Mar", 1, 26);
        // The neighbour sits 0.01 degrees north of the user's group at the same longitude, close
        // enough to be expected on the first card.
        otherGroupId = server.addGroup(ana, "Las+Vecinas", "Villa+Alta", lat + 0.01, 120, eva);
        // Set before the activity starts, so the find screen's first search is made around lat.
        AppController.getInstance().setCoordinates(lat, 120);
        final MainActivity main = startMain(logIn(email, "secret1"));
        final View list = main.findViewById(R.id.llListGroup);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        return main;
    }

    /** Waits until the group profile on screen shows its group, and returns the profile's view. */
    private static View profileShown(final MainActivity main) {
        waitFor(() -> {
            TextView name = (TextView) main.findViewById(R.id.tvProfileGrpName);
            // A non-empty name means the group's details have arrived and been bound, not just
            // that the layout exists.
            return name != null && name.length() > 0;
        });
        return main.getSupportFragmentManager().findFragmentByTag("GROUP_PROF").getView();
    }

    /** The types of the messages the server holds in the conversation between the two groups. */
    private List<Integer> messageTypesOnServer() throws JSONException {
        // Two requests: the conversation id comes from the neighbour's group, then every message
        // since id 0 is read, and only the type of each is kept, in server order.
        long conversation = serverJson("groups/" + otherGroupId + "/conversation")
                .getJSONObject("conversation").getLong("id");
        JSONArray messages = serverJson("conversations/" + conversation + "/messages?since_id=0").getJSONArray("messages");
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) types.add(messages.getJSONObject(i).getInt("type"));
        return types;
    }

    private boolean listedNearby() throws JSONException {
        // The neighbour counts as not blocked while the server still lists it for the user's
        // group; a block shows up as the group dropping out of this list.
        JSONArray groups = serverJson("groups?lat=0&long=0&own_group_id=" + myGroupId).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getInt("id") == otherGroupId) return true;
        }
        return false;
    }

    private static Fragment chatShown(MainActivity main) {
        // Gives the fragment transaction started by the click time to commit before the CHAT tag
        // is looked up; null means no chat opened.
        settle(100);
        return main.getSupportFragmentManager().findFragmentByTag("CHAT");
    }

    @Test
    public void infoOnACardShowsTheGroupAndPokeSendsAPokeToItsConversation() throws Exception {
        MainActivity main = findScreenWithNeighbours();
        main.findViewById(R.id.btnInfo).performClick();
        View profile = profileShown(main);
        // Plus signs in the seeded names come back as spaces, and Miembros (2) counts both
        // members, owner Ana and Eva Mar.
        assertTrue(texts(profile).containsAll(List.of("Las Vecinas", "Villa Alta", "Miembros (2)", "Ana", "25", "Eva Mar", "26")));
        assertEquals(View.VISIBLE, main.findViewById(R.id.comm_layout).getVisibility());

        main.findViewById(R.id.btnSendToque).performClick();
        assertTrue(chatShown(main) instanceof ChatFragment);
        // The poke reaches the server asynchronously after the chat opens; waiting first and then
        // asserting the whole list proves that exactly one message, a poke, was sent.
        waitFor(() -> messageTypesOnServer().contains(Message.POKE));
        assertEquals(List.of(Message.POKE), messageTypesOnServer());
    }

    @Test
    public void sendMessageOpensTheChatWithTheGroupWithoutSendingAnything() throws Exception {
        MainActivity main = findScreenWithNeighbours();
        main.findViewById(R.id.btnInfo).performClick();
        profileShown(main);
        main.findViewById(R.id.btnSendMessage).performClick();
        Fragment chat = chatShown(main);
        assertTrue(chat instanceof ChatFragment);
        final View progress = chat.getView().findViewById(R.id.linlaHeaderProgress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        // Extra time after loading ends, so any send started by opening the chat would already be
        // on the server when the empty list is checked.
        settle(300);
        assertEquals(List.of(), messageTypesOnServer());
    }

    @Test
    public void blockAsksFirstAndOnlyTheConfirmedBlockIsHeldByTheServer() throws Exception {
        MainActivity main = findScreenWithNeighbours();
        main.findViewById(R.id.btnInfo).performClick();
        profileShown(main);

        main.findViewById(R.id.btnSendBlock).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_block), shadowOf(ask).getMessage().toString());
        // Cancelling the confirmation must leave the neighbour listed, so the dialog by itself
        // blocks nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(300);
        assertTrue(listedNearby());

        main.findViewById(R.id.btnSendBlock).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmed_block toast marks the end of the block request, after which the server
        // must no longer list the neighbour.
        waitFor(() -> main.getString(R.string.confirmed_block).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!listedNearby());
    }

    @Test
    public void ownProfileEditedFromThreeToFourMembersShowsOnlyTheFourMemberCollage() {
        String email = uniqueEmail();
        long me = server.addUser(email, "secret1", null, "Yo", 2, 30);
        server.addGroup(me, "Los+Tres", "Aqui", freshLatitude(), 120,
                server.addUser(uniqueEmail(), "x", null, "Ana", 1, 25), server.addUser(uniqueEmail(), "x", null, "Eva", 1, 26));
        MainActivity main = startMain(logIn(email, "secret1"));
        main.findViewById(R.id.view_my_group).performClick();
        View profile = profileShown(main);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llThreeMember).getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_edit);
        // The edit screen is only requested here; the test starts CreateGroupeActivity itself with
        // the same intent and later returns its result by hand.
        ShadowActivity.IntentForResult editing = shadowOf(main).getNextStartedActivityForResult();
        CreateGroupeActivity edit = start(CreateGroupeActivity.class, editing.intent);
        edit.findViewById(R.id.btnAddMembers).performClick();
        // The member picker's answer is built from the group JSON passed in groupData plus one new
        // member, making four.
        ArrayList<User> members = new Gson().fromJson(editing.intent.getStringExtra("groupData"), Group.class).getMembers();
        members.add(new User("Luz", 1, 24));
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("members", members));
        ((EditText) edit.findViewById(R.id.groupDescEdt)).setText("Tres y una más");
        edit.findViewById(R.id.btnCreateGroup).performClick();
        waitFor(edit::isFinishing);
        // Passes the edit screen's own result code and intent back to the main activity as the
        // answer to the edit request, which makes the profile reload.
        shadowOf(main).receiveResult(editing.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> profile.findViewById(R.id.llFourMember).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, profile.findViewById(R.id.llThreeMember).getVisibility());
        // With four members, the four-member collage replaces both the three-member layout and the
        // single picture.
        assertEquals(View.GONE, profile.findViewById(R.id.imgProfile).getVisibility());
    }

    @Test
    public void ownTwoMemberProfileShowsThePictureAddedByAnEdit() throws Exception {
        String email = uniqueEmail();
        long me = server.addUser(email, "secret1", null, "Yo", 2, 30);
        int mine = server.addGroup(me, "Los+Dos", "Aqui", freshLatitude(), 120, server.addUser(uniqueEmail(), "x", null, "Ana", 1, 25));
        MainActivity main = startMain(logIn(email, "secret1"));
        main.findViewById(R.id.view_my_group).performClick();
        View profile = profileShown(main);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.llTwoMember).getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Intent editing = shadowOf(main).getNextStartedActivityForResult().intent;
        File pic = File.createTempFile("group", ".jpg");
        Files.write(pic.toPath(), new byte[] {1, 2, 3});
        // The photo is uploaded straight to the server for this group, skipping the edit screen;
        // the RESULT_OK below with GroupName then makes the profile reload and find it.
        call("uploadgrouphoto", pic.getPath(), "" + mine);
        shadowOf(main).receiveResult(editing, Activity.RESULT_OK, new Intent().putExtra("GroupName", "Los Dos"));
        waitFor(() -> profile.findViewById(R.id.imgProfile).getVisibility() == View.VISIBLE);
        // Once the group has a picture, the picture is shown instead of the two-member collage.
        assertEquals(View.GONE, profile.findViewById(R.id.llTwoMember).getVisibility());
    }

    @Test
    public void leavingAProfileBeforeItsDetailsFailKeepsTheApp() {
        MainActivity main = findScreenWithNeighbours();
        Group gone = new Group();
        // An id that no seeded group uses, so the request for this profile's details fails.
        gone.setId(Integer.MAX_VALUE);
        main.grpInfo = gone;
        main.launchFragment(-2);
        // Commits the profile fragment at once, so the back press leaves it while its details
        // request is still pending.
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        settle(1000);
        // Passing means the find screen is visible again after the failed response has had time to
        // arrive.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FIND").isVisible());
    }

    @Test
    public void ownGroupProfileOffersNoMessagePokeOrBlock() {
        MainActivity main = findScreenWithNeighbours();
        main.findViewById(R.id.view_my_group).performClick();
        assertTrue(texts(profileShown(main)).contains("Mi grupo"));
        // The own profile hides both the message and poke row and the block row.
        assertEquals(View.GONE, main.findViewById(R.id.comm_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.block_layout).getVisibility());
    }
}
