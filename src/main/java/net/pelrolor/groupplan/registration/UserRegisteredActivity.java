/*
 * Shows a landing screen with three clickable views: two open group activities for a result, and
 * the third shows a preview fragment in a frame that is otherwise hidden. A position field records
 * which fragment is up. A back-stack listener reads it to switch the action bar between that
 * fragment's title and a custom header. Back and the home button pop the whole fragment stack and
 * hide the frame again.
 */
package net.pelrolor.groupplan.registration;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import java.nio.charset.Charset;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.group_edition.CreateGroupeActivity;
import net.pelrolor.groupplan.group_request.ListFriendGroupsActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.tutorial.preview_groups.PreviewGroupsFragment;
import net.pelrolor.groupplan.ui.GroupProfile;
import net.pelrolor.groupplan.utils.Constants;
import net.pelrolor.groupplan.utils.PreferenceHelper;

public class UserRegisteredActivity extends CustomActivity {

	public Group grpInfo;
	private Group grpId;
	public PreferenceHelper preferences;

	private static final int BROWSE = 1;
	 /**
	  * Holds the code of the shown fragment. The starting -5 matches no fragment, so the custom
	  * header shows first, and 0 marks the cleared state.
	  */
	 public int position = -5;

	 private String TAG = GroupProfile.class.getSimpleName();


	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i("Preview fragment", "On create. Encoding: " + Charset.defaultCharset().toString());
		setContentView(R.layout.registered_activity);

		preferences = new PreferenceHelper(this);

		// The title is set here before any fragment exists, so it takes the custom-header branch;
		// after that the listener repeats it on every commit and pop.
		setupContainer();
		getUiComponents();


	}
	private void getUiComponents()
	{

		setTouchNClick(R.id.tvCreateGroupNow);
		setTouchNClick(R.id.tvJoinGroupNow);
		setTouchNClick(R.id.tvGossipNow);
	}
	private void setupContainer() {

		setActionBarTitle();
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				setActionBarTitle();
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tvCreateGroupNow:
	         /*-------FLURRY TAG-------*/
				FlurryAgent.logEvent("CLICK_CREATE_GROUP");
				Intent in = new Intent(this, CreateGroupeActivity.class);
				in.putExtra("groupMode", Constants.INTENT_CREATNEW);
				startActivityForResult(in, 0);
				break;

			case R.id.tvJoinGroupNow:
	           /*-------FLURRY TAG-------*/
				FlurryAgent.logEvent("CLICK_JOIN_GROUP");
				Intent s = new Intent(this, ListFriendGroupsActivity.class); //go to your next intent activity
				startActivityForResult(s, 0);
				break;

			case R.id.tvGossipNow:
				FlurryAgent.logEvent("CLICK_GOSSIP");
				launchFragment(BROWSE);
				break;

			default:
				break;
		}
	}
	/**
	 * Sets position before committing, so the back-stack listener already sees BROWSE when it
	 * fires. Any pos other than BROWSE leaves the fragment null, so nothing is shown, but position
	 * still changes.
	 */
	public void launchFragment(final int pos) {
		position = pos;
		Fragment f = null;
		String tag = "", title = null;

		if (pos == BROWSE) {
			tag = "FIND";
			title =  getString(R.string.explore_title);
			f = new PreviewGroupsFragment();
		}
		// The title becomes the back-stack entry name, which setActionBarTitle reads back from the
		// top entry.
		showFragment(f, title, tag);

	}

	public void removeCurrentFragment() {
		// Reset before popping, because each pop fires the listener and the custom-header branch
		// must run while the stack is being emptied.
		position = 0;
		((FrameLayout) findViewById(R.id.content_frame)).setVisibility(View.GONE);
		if(getSupportFragmentManager() != null) {
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
				// pop every entry off the back stack
				for (int i = getSupportFragmentManager().getBackStackEntryCount(); i > 0; i--)
					getSupportFragmentManager().popBackStackImmediate();
			}
		}
	}

	private Fragment getCurrentFragmentByTAG(String TAG) {
		return getSupportFragmentManager().findFragmentByTag(TAG);
	}

	private void showFragment(final Fragment f, final String title, final String tag) {
		if(f != null) {
			((FrameLayout) findViewById(R.id.content_frame)).setVisibility(View.VISIBLE);
			// replace swaps out whatever fragment is already in the frame, and addToBackStack
			// records the change under the title so removeCurrentFragment can pop it.
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.content_frame, f, tag)
					.addToBackStack(title)
					.commit();
		}
	}

	private void setActionBarTitle() {

		if(position == BROWSE) {
			// Reads the name of the newest back-stack entry, which launchFragment set to the
			// explore title.
			String title  = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
			getSupportActionBar().setTitle(title);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
		}else {

			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setCustomView(R.layout.actionbar_custom_header_home);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The home button takes the same path as back, so it also clears the fragment stack.
			case android.R.id.home:
					onBackPressed();
				result = true;
				break;

				default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so back only pops fragments and hides the frame; it
		// does not finish this activity.
		removeCurrentFragment();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {


		super.onPause();

	}



	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	/**
	 * Compares the stored user group id with grpInfo's id turned into text, ignoring case; grpInfo
	 * must be set before this runs.
	 */
	private boolean checkEditMode() {
		System.out.println("user grou id>>>"+AppController.getUserGroupId() +">>>"+ grpInfo.getId() );
		return AppController.getUserGroupId().equalsIgnoreCase(grpInfo.getId() + "");
	}


}
