/*
 * Opens UserRegisteredActivity with groupMode 15 and a saved user, then taps its three actions one
 * after another on the same screen. Create group starts CreateGroupeActivity and passes groupMode
 * 15 on, join starts ListFriendGroupsActivity, and explore shows PreviewGroupsFragment in
 * content_frame with the explore title. Back hides the frame again and leaves the screen open.
 */
package net.pelrolor.groupplan.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import net.pelrolor.groupplan.AppTestBase;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.group_edition.CreateGroupeActivity;
import net.pelrolor.groupplan.group_request.ListFriendGroupsActivity;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.tutorial.preview_groups.PreviewGroupsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The landing screen after sign-up and its three actions. */
@RunWith(RobolectricTestRunner.class)
public class UserRegisteredActivityTest extends AppTestBase {

    @Test
    public void theThreeActionsCreateAGroupJoinAFriendsGroupOrExploreTheDemoGroups() {
        User me = new User();
        me.setName("Ana");
        me.setGender(1);
        AppController.saveUser(me);
        UserRegisteredActivity a = start(UserRegisteredActivity.class,
                new Intent().putExtra("groupMode", 15));

        a.findViewById(R.id.tvCreateGroupNow).performClick();
        // The started intent is read right after each tap, so each check only sees the activity
        // that tap started.
        Intent create = nextStarted(a);
        assertEquals(CreateGroupeActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(15, create.getIntExtra("groupMode", 0));

        a.findViewById(R.id.tvJoinGroupNow).performClick();
        assertEquals(ListFriendGroupsActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        a.findViewById(R.id.tvGossipNow).performClick();
        // Gives the fragment transaction time to commit before the frame and fragment are checked.
        settle(50);
        assertEquals(View.VISIBLE, a.findViewById(R.id.content_frame).getVisibility());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PreviewGroupsFragment);
        assertEquals(a.getString(R.string.explore_title), a.getSupportActionBar().getTitle());

        // back closes the demo groups and stays on this screen
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.content_frame).getVisibility());
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(!a.isFinishing());
    }
}
