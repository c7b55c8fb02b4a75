/*
 * Tests of the member screens reached from the group edit screen. The first test goes through the
 * whole chain with open and giveBack: the edit screen opens MembersListActivity, which opens the
 * member form for a row and the Facebook friends screen. The edited list is handed back and saved
 * with the group, then checked on the server. The other tests start the member form and the
 * friends screen directly: the form checks its fields in a fixed order, and the friends screen
 * leaves out friends already in the group.
 */
package net.pelrolor.groupplan.group_edition.edit_members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.Arrays;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.group_edition.CreateGroupeActivity;
import net.pelrolor.groupplan.group_edition.GroupEditionTestBase;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MembersListActivityTest extends GroupEditionTestBase {

    /**
     * Two friends with ids whose letter case differs from the ones the third test gives its
     * members. Both entries carry a full name and a gender.
     */
    private static final String FRIENDS = "{\"data\":["
            + "{\"id\":\"FB77\",\"name\":\"Eva Ruiz\",\"picture\":\"p\",\"first_name\":\"Eva\",\"last_name\":\"Ruiz\",\"gender\":\"female\"},"
            + "{\"id\":\"fb88\",\"name\":\"Raúl Gil\",\"picture\":\"p\",\"first_name\":\"Raúl\",\"last_name\":\"Gil\",\"gender\":\"male\"}]}";

    @After
    public void clearFacebook() {
        GraphRequest.clearAnswers();
    }

    @Test
    public void editedDeletedAndFacebookAddedMembersAreSavedWithTheGroup() throws Exception {
        User owner = logInNewUser("Carlos");
        // The list shows the owner, then Jorge and Pedro in the order they were given, so rows 1
        // and 2 below are Jorge and Pedro.
        int id = server.addGroup(owner.getId(), "Los+de+Carlos", "Madrid", 40.4, -3.7,
                server.addUser(uniqueEmail(), "secret1", null, "Jorge", 2, 29),
                server.addUser(uniqueEmail(), "secret1", null, "Pedro", 2, 33));
        Group group = serverGroup(id);
        group.setDescription("Del barrio");
        CreateGroupeActivity edit = start(CreateGroupeActivity.class, editIntent(group));
        edit.findViewById(R.id.btnAddMembers).performClick();
        MembersListActivity members = open(edit);
        ListView list = (ListView) members.findViewById(R.id.member_list);

        list.performItemClick(null, 1, 1);
        AddEditGroupMemberActivity form = open(members);
        assertEquals("Jorge", ((EditText) form.findViewById(R.id.memberNameEdt)).getText().toString());
        ((EditText) form.findViewById(R.id.memberNameEdt)).setText("Jorge Luis");
        ((EditText) form.findViewById(R.id.memberAgeEdt)).setText("31");
        // The form sets its result on save, and giveBack carries it to the members list.
        form.findViewById(R.id.btnSaveMember).performClick();
        giveBack(form);

        list.performItemClick(null, 2, 2);
        form = open(members);
        // Deleting row 2 removes Pedro, who is missing from the saved members below.
        form.findViewById(R.id.btnDeleteMember).performClick();
        giveBack(form);

        GraphRequest.setAnswer("me/friends", FRIENDS);
        members.findViewById(R.id.btnAddMembers).performClick();
        AddFriendFromFacebookActivity friends = open(members);
        ListView friendList = (ListView) friends.findViewById(R.id.friends_list);
        waitFor(() -> friendList.getAdapter() != null);
        // Row 0 of the friend list is Eva, the first entry of the stubbed answer.
        friendList.performItemClick(null, 0, 0);
        giveBack(friends);
        // Carlos, Jorge Luis and Eva: Pedro was deleted and Eva added.
        assertEquals(3, list.getAdapter().getCount());

        members.findViewById(R.id.btnSaveMembers).performClick();
        // The members screen's list goes back to the edit screen, which then saves the whole
        // group.
        giveBack(members);
        edit.findViewById(R.id.btnCreateGroup).performClick();
        waitFor(edit::isFinishing);

        ArrayList<User> held = serverGroup(id).getMembers();
        // The added friend is named by her first name "Eva", not the full "Eva Ruiz".
        assertEquals(Arrays.asList("Carlos", "Jorge Luis", "Eva"), names(held));
        assertEquals(31, held.get(1).getAge());
        assertEquals("FB77", held.get(2).getLinked_fb_id());
        // The Graph gender "female" is stored as 1, and the Facebook id is kept as the Graph sent
        // it.
        assertEquals(1, held.get(2).getGender());
    }

    @Test
    public void memberFormReportsMissingNameThenSexThenAgeUnder18() {
        AddEditGroupMemberActivity form = start(AddEditGroupMemberActivity.class,
                new Intent().putExtra("intentMode", AddEditGroupMemberActivity.MODE_ADD));
        // In add mode there is nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.btnDeleteMember).getVisibility());
        form.findViewById(R.id.btnSaveMember).performClick();
        assertEquals(str(R.string.nameEmptyError), alertMessage());
        ((EditText) form.findViewById(R.id.memberNameEdt)).setText("Nora");
        ((EditText) form.findViewById(R.id.memberAgeEdt)).setText("17");
        form.findViewById(R.id.btnSaveMember).performClick();
        assertEquals(str(R.string.genderEmptyError), alertMessage());
        form.findViewById(R.id.memberFemaleTx).performClick();
        form.findViewById(R.id.btnSaveMember).performClick();
        // With the sex chosen, 17 is refused as under 18.
        assertEquals(str(R.string.error_age), alertMessage());
        assertFalse(form.isFinishing());
    }

    @Test
    public void facebookFriendsAlreadyInTheGroupAreLeftOut() {
        GraphRequest.setAnswer("me/friends", FRIENDS);
        User member = new User("Eva", 1, 18);
        // The member's id is "fb77" and the friend's is "FB77", yet Eva is left out: two friends
        // minus Eva leaves one row, so the ids are matched without regard to case.
        member.setLinked_fb_id("fb77");
        ArrayList<User> current = new ArrayList<>(Arrays.asList(member));
        AddFriendFromFacebookActivity friends = start(AddFriendFromFacebookActivity.class,
                new Intent().putExtra("members", current));
        ListView friendList = (ListView) friends.findViewById(R.id.friends_list);
        waitFor(() -> friendList.getAdapter() != null);
        assertEquals(1, friendList.getAdapter().getCount());
        // The row shows the full name and the age 18, though the Graph answer gives no age.
        assertEquals(Arrays.asList("Raúl Gil, 18"), texts(friendList.getAdapter().getView(0, null, friendList)));

        User other = new User("Raúl", 2, 18);
        other.setLinked_fb_id("FB88");
        current.add(other);
        // With both friends already members, the list is empty.
        friends = start(AddFriendFromFacebookActivity.class, new Intent().putExtra("members", current));
        // An empty result may never set an adapter, so the test waits a fixed time instead of
        // polling for one.
        settle(200);
        assertEquals(View.VISIBLE, friends.findViewById(R.id.linlaNoFriends).getVisibility());
        assertEquals(View.GONE, friends.findViewById(R.id.linlaYesFriends).getVisibility());

        // a friend whose gender and last name are withheld is still listed
        GraphRequest.setAnswer("me/friends", "{\"data\":[{\"id\":\"fb99\",\"first_name\":\"Noa\"}]}");
        friends = start(AddFriendFromFacebookActivity.class, new Intent().putExtra("members", current));
        settle(50);
        ListView noa = (ListView) friends.findViewById(R.id.friends_list);
        // With no full name in the answer, the row falls back to the first name.
        assertEquals(Arrays.asList("Noa, 18"), texts(noa.getAdapter().getView(0, null, noa)));
    }
}
