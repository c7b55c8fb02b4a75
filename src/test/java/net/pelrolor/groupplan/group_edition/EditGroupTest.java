/*
 * Robolectric tests of the group edit screen. Each test fetches a group from the test server,
 * wraps it with editIntent, starts CreateGroupeActivity with it and clicks save. The first test
 * edits the name and description, waits for the screen to finish, then checks the result intent,
 * the toast and the group the server now holds. The second test checks two refusals: a group with
 * no member besides its owner, and a group whose id the server lacks, which leaves the screen
 * open.
 */
package net.pelrolor.groupplan.group_edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import java.util.Arrays;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditGroupTest extends GroupEditionTestBase {

    @Test
    public void editedNameAndDescriptionAreSavedOnTheServer() {
        User owner = logInNewUser("Andrés");
        long friend = server.addUser(uniqueEmail(), "secret1", null, "Jorge", 2, 29);
        // The server is given the name with '+' between words, and the check on the next lines
        // expects the screen to show "Viejo nombre" with a space.
        int id = server.addGroup(owner.getId(), "Viejo+nombre", "Madrid", 40.4, -3.7, friend);
        CreateGroupeActivity edit = start(CreateGroupeActivity.class, editIntent(serverGroup(id)));
        EditText name = (EditText) edit.findViewById(R.id.nameEdt);
        assertEquals("Viejo nombre", name.getText().toString());

        name.setText("Nuevo nombre");
        ((EditText) edit.findViewById(R.id.groupDescEdt)).setText("Ahora con perro");
        edit.findViewById(R.id.btnCreateGroup).performClick();
        // The save reaches the server asynchronously, so the test polls until the screen finishes
        // before it reads the result.
        waitFor(edit::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Nuevo nombre", shadowOf(edit).getResultIntent().getStringExtra("GroupName"));
        assertEquals(str(R.string.group_update_succes), ShadowToast.getTextOfLatestToast());
        Group held = serverGroup(id);
        assertEquals("Nuevo nombre", held.getName());
        assertEquals("Ahora con perro", held.getDescription());
        // The city was not touched on screen, so it must survive the save, and the members stay in
        // order: the owner first, then the friend passed to addGroup.
        assertEquals("Madrid", held.getCity());
        assertEquals(Arrays.asList("Andrés", "Jorge"), names(held.getMembers()));
    }

    @Test
    public void editRefusesAGroupOfOneAndReportsAGroupTheServerDoesNotHave() {
        User owner = logInNewUser("Irene");
        // addGroup gets no member ids here, so the owner is the group's only member.
        Group alone = serverGroup(server.addGroup(owner.getId(), "Sola", "Bilbao", 43.2, -2.9));
        alone.setDescription("Tranquila");
        CreateGroupeActivity edit = start(CreateGroupeActivity.class, editIntent(alone));
        edit.findViewById(R.id.btnCreateGroup).performClick();
        // The alert is read right after the click with no waiting, so the check for a group of one
        // must run before any server call.
        assertEquals(str(R.string.error_add_member), alertMessage());

        Group gone = serverGroup(server.addGroup(owner.getId(), "Ida", "Bilbao", 43.2, -2.9,
                server.addUser(uniqueEmail(), "secret1", null, "Ana", 1, 22)));
        gone.setDescription("Ya no existe");
        // The id is replaced by one the server is expected not to hold. The group still has a
        // member, so it gets past the check for a group of one.
        gone.setId(987654);
        edit = start(CreateGroupeActivity.class, editIntent(gone));
        edit.findViewById(R.id.btnCreateGroup).performClick();
        // The not-found message comes from the server's reply, so the test polls for it instead of
        // reading it once.
        waitFor(() -> str(R.string.group_not_found).equals(alertMessage()));
        assertFalse(edit.isFinishing());
    }
}
