/*
 * Tests creating a group. One test goes from the landing screen through the member screens, adds a
 * member by hand, creates the group, and checks both the group MainActivity receives and the group
 * the server stores. The other checks the order in which validation errors appear, then a
 * server-side refusal. The steps use the base class's open and giveBack, following the order in
 * which screens were started and then finished.
 */
package net.pelrolor.groupplan.group_edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.group_edition.edit_members.AddEditGroupMemberActivity;
import net.pelrolor.groupplan.group_edition.edit_members.AddFriendFromFacebookActivity;
import net.pelrolor.groupplan.group_edition.edit_members.MembersListActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.registration.UserRegisteredActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateGroupeActivityTest extends GroupEditionTestBase {

    /**
     * All three fields are set on every call, so a field is cleared by passing "".
     */
    private static void fill(Activity a, String name, String city, String description) {
        ((EditText) a.findViewById(R.id.nameEdt)).setText(name);
        ((EditText) a.findViewById(R.id.cityTx)).setText(city);
        ((EditText) a.findViewById(R.id.groupDescEdt)).setText(description);
    }

    @Test
    public void groupWithAMemberAddedByHandIsCreatedAndMainScreenOpensWithIt() throws Exception {
        logInNewUser("Pablo");
        // The landing screen gets the same groupMode that CreateGroupeActivity receives directly
        // in the other test.
        UserRegisteredActivity landing = start(UserRegisteredActivity.class, new Intent().putExtra("groupMode", 15));
        landing.findViewById(R.id.tvCreateGroupNow).performClick();
        CreateGroupeActivity create = open(landing);
        fill(create, "Los del barrio", "Madrid", "Amigos de siempre");

        create.findViewById(R.id.btnAddMembers).performClick();
        MembersListActivity members = open(create);
        members.findViewById(R.id.btnAddMembers).performClick();
        AddFriendFromFacebookActivity friends = open(members);
        friends.findViewById(R.id.btnAddMembers).performClick();
        AddEditGroupMemberActivity form = open(friends);
        ((EditText) form.findViewById(R.id.memberNameEdt)).setText("Lucía");
        // Tapping the female option is expected to store gender 1, which the test checks at the
        // end.
        form.findViewById(R.id.memberFemaleTx).performClick();
        ((EditText) form.findViewById(R.id.memberAgeEdt)).setText("27");
        form.findViewById(R.id.btnSaveMember).performClick();
        // Results go back innermost first: the form to the friends screen, then friends to
        // members, and members to the create screen after its save.
        giveBack(form);
        giveBack(friends);
        members.findViewById(R.id.btnSaveMembers).performClick();
        giveBack(members);

        while (nextStarted(create) != null) {
            // drop the screens started before saving; only the one saving starts counts
        }
        create.findViewById(R.id.btnCreateGroup).performClick();
        // Peeking does not remove the intent, so nextStarted reads the same intent on the next
        // line.
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        Intent main = nextStarted(create);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Los del barrio", new Gson().fromJson(main.getStringExtra("groupData"), Group.class).getName());
        assertEquals(str(R.string.group_succes), ShadowToast.getTextOfLatestToast());
        // The group is read back from the server by the id MainActivity received.
        Group held = serverGroup(new Gson().fromJson(main.getStringExtra("groupData"), Group.class).getId());
        assertEquals("Los del barrio", held.getName());
        assertEquals("Amigos de siempre", held.getDescription());
        assertEquals("Madrid", held.getCity());
        // The owner is first, followed by the member added by hand.
        assertEquals(Arrays.asList("Pablo", "Lucía"), names(held.getMembers()));
        assertEquals(1, held.getMembers().get(1).getGender());
        assertEquals(27, held.getMembers().get(1).getAge());
    }

    @Test
    public void createReportsTheFirstMissingFieldThenTheMemberCountThenAnExistingGroup() {
        User owner = logInNewUser("Marta");
        CreateGroupeActivity create = start(CreateGroupeActivity.class, new Intent().putExtra("groupMode", 15));
        fill(create, "", "", "");
        create.findViewById(R.id.btnCreateGroup).performClick();
        assertEquals(str(R.string.groupnameEmptyError), alertMessage());
        fill(create, "Las de siempre", "", "");
        create.findViewById(R.id.btnCreateGroup).performClick();
        assertEquals(str(R.string.groupcityEmptyError), alertMessage());
        fill(create, "Las de siempre", "Sevilla", "");
        create.findViewById(R.id.btnCreateGroup).performClick();
        assertEquals(str(R.string.groupdescEmptyError), alertMessage());
        fill(create, "Las de siempre", "Sevilla", "De tapas");
        create.findViewById(R.id.btnCreateGroup).performClick();
        // With all fields filled but no members chosen, the member-count error comes next.
        assertEquals(str(R.string.error_add_member), alertMessage());

        setMembers(create, owner, 4);
        create.findViewById(R.id.btnCreateGroup).performClick();
        // The owner plus four others is rejected as too many, while the owner plus one passes
        // below.
        assertEquals(str(R.string.error_remove_member), alertMessage());

        // The owner now already has a group, so the server refuses the new one.
        server.addGroup(owner.getId(), "Otro", "Sevilla", 37.4, -6.0);
        setMembers(create, owner, 1);
        create.findViewById(R.id.btnCreateGroup).performClick();
        // The refusal comes from the server asynchronously, hence the wait; the screen must stay
        // open afterwards.
        waitFor(() -> str(R.string.already_has_group).equals(alertMessage()));
        assertFalse(create.isFinishing());
    }

    /** Opens the members screen and answers it with the owner and the given number of others. */
    private static void setMembers(Activity create, User owner, int others) {
        create.findViewById(R.id.btnAddMembers).performClick();
        // The start-for-result is taken so the reply is delivered to that same request.
        ShadowActivity.IntentForResult r = shadowOf(create).getNextStartedActivityForResult();
        ArrayList<User> list = new ArrayList<>();
        list.add(owner);
        // The extra members are gender 1, aged from 20 upward, and named by their index.
        for (int i = 0; i < others; i++) list.add(new User("Amiga" + i, 1, 20 + i));
        // The whole list, owner included, goes back as the members extra with RESULT_OK.
        shadowOf(create).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("members", list));
    }
}
