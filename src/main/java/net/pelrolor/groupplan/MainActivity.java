/*
 * Hosts the app's main screen: a left navigation drawer plus one content frame whose fragment is
 * swapped according to an integer position code (-2 group profile, -1 match, 0 find, 1 chat list,
 * 2 share, 3 friend requests, 4 open chat). onCreate reads the launch intent and either restores
 * the group from JSON and shows Find, or opens a chat passed in from outside. setupDrawer has to
 * run before launchFragment, because many of its branches use drawerToggle. The position field is
 * shared state that onBackPressed, the options menu, the title logic and the chat broadcast
 * receiver all read. Location arrives both from a one-shot MyLocation lookup and from a
 * LocationClient connected in onResume, and both push coordinates into AppController on the UI
 * thread.
 */
package net.pelrolor.groupplan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnalytics;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.chat.ChatFragment;
import net.pelrolor.groupplan.chat.ConversationsManager;
import net.pelrolor.groupplan.chat.GcmIntentService;
import net.pelrolor.groupplan.chat.RightDrawerFragment;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.group_request.RequestersListActivity;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.ui.GroupProfile;
import net.pelrolor.groupplan.ui.LeftNavAdapter;
import net.pelrolor.groupplan.ui.MainFragment;
import net.pelrolor.groupplan.ui.Match;
import net.pelrolor.groupplan.utils.Constants;
import net.pelrolor.groupplan.utils.MyLocation;
import net.pelrolor.groupplan.utils.PreferenceHelper;

/**
 * Acts as the callback target for profile edits, chat selection in the chat list, and Play
 * Services location connection and updates, so fragments and the LocationClient call back into
 * this activity directly.
 */
public class MainActivity extends CustomActivity 
implements  EditClickListener,
			RightDrawerFragment.ChatSelectedListener,
			LocationListener,		
			GooglePlayServicesClient.OnConnectionFailedListener,
			GooglePlayServicesClient.ConnectionCallbacks {
	
	/**
	 * Set in setupDrawer; it stays null if onCreate takes neither intent branch.
	 */
	public DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ListView drawerLeft;
	private LeftNavAdapter adapter;
	TextView groupName;
	ImageView groupProfImg;
	/**
	 * Current screen code, where -5 means nothing has been launched yet. Values -2 to 3 are set by
	 * launchFragment and 4 by the chat-opening methods; onBackPressed, onCreateOptionsMenu,
	 * setActionBarTitle and messageReceiver all branch on it.
	 */
	public int position=-5;
	public PreferenceHelper preferences;
	/**
	 * Group shown in the drawer header and used for profile views when not in user mode; it comes
	 * from the intent JSON or AppController, and is replaced after the friend requests screen
	 * returns OK.
	 */
	public Group grpInfo;
	private Group grpId;		 
	 private String TAG = GroupProfile.class.getSimpleName();
	 
	 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Main", "On create. Encoding: "+Charset.defaultCharset().toString());	
				
		Map<String, String> dimensions = new HashMap<String, String>();
		dimensions.put("category", "politics"); // What type of news is this?
		dimensions.put("dayType", "weekday"); // Weekday or weekend?

		// Send the dimensions to Parse along with the 'read' event
		ParseAnalytics.trackEventInBackground("read", dimensions);
		ConversationsManager.init();		// initialize conversationsList
		
		setContentView(R.layout.activity_main);
		
		preferences = new PreferenceHelper(this);
		
		// Starts a one-shot location lookup whose result comes back through locationResult, which
		// may also ask for the GPS dialog.
		loc = new MyLocation();
		loc.getLocation(MainActivity.this, locationResult, 1);

		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			// Only the two known modes build the UI; any other mode, including the default 0 when
			// it matches neither, leaves the drawer and content unset.
			int signUpMode = getIntent().getIntExtra("groupMode",0);
			boolean goToRequests = getIntent().getBooleanExtra("goToRequests", false);
			if(signUpMode == Constants.INTENT_EDIT){
				String jsonMyObject = getIntent().getStringExtra("groupData");				
				grpInfo = new Gson().fromJson(jsonMyObject, Group.class);
				// A group deserialized without an id (0) takes the id stored in AppController
				// before it is saved.
				if(grpInfo.getId() == 0) grpInfo.setId(AppController.getInstance().getGroupId());
				AppController.saveUserGroup(grpInfo);		
				setupDrawer();
				// Find is shown first so that, when goToRequests is set, the requests activity
				// opens on top of it; onActivityResult then relaunches Find.
				setupContainer(0);
				if(goToRequests)
					setupContainer(3);
			}
			else if(signUpMode == Constants.INTENT_UPDATE_MESSAGES){
				grpInfo = AppController.getUserGroup();
				// With no stored group there is nothing to show, so the user is sent to Login, the
				// activities above it are cleared, and this one finishes.
				if(grpInfo == null){
					Log.e("Main", "Error getting group from settings");
					Intent loginIntent = new Intent(MainActivity.this, Login.class);
					loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(loginIntent);
					finish();
				}
				else{
					Log.e("Main", "Chat from outside");
					setupDrawer();
					// Find is placed first; onChatFromOutside then empties the back stack and
					// shows the chat in its place.
					setupContainer(0);
					
					String jsonMyObject = getIntent().getStringExtra("conversation");				
					Conversation c = new Gson().fromJson(jsonMyObject, Conversation.class);					
					onChatFromOutside(c);
				}
			}
		}

	}
	
	private void setupDrawer() {
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
	
		// Opening or closing the drawer refreshes the title and the menu, because
		// setActionBarTitle shows the menu title while the left drawer is open.
		drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				R.drawable.ic_drawer,
				R.string.drawer_open,
				R.string.drawer_close
				) {
			@Override
			public void onDrawerClosed(View view) {
				setActionBarTitle();
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				setActionBarTitle();
				invalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		drawerLayout.closeDrawers();
		setupLeftNavDrawer();
	}

	/**
	 * show list of navigation drawer
	 */
	private void setupLeftNavDrawer() {
		
		drawerLeft = (ListView)findViewById(R.id.left_drawer);
		
		View header = getLayoutInflater().inflate(R.layout.left_nav_header, null);
		// The header takes list index 0, so every item position is shifted by one in the click
		// listener below.
		drawerLeft.addHeaderView(header);

		groupName = (TextView) header.findViewById(R.id.headerNameTxt);
		groupProfImg = (ImageView) header.findViewById(R.id.headerImageTxt);
		groupName.setText(grpInfo.getName());
		
		Button bt = (Button) header.findViewById(R.id.view_my_group);

		// The owner's picture is used only when the group has none and an owner exists; when both
		// are null, setImage loads nothing.
		if(grpInfo.getProfile_picture() == null && grpInfo.getOwner()!=null){
			setImage(groupProfImg,grpInfo.getOwner().getProfilePic());
		}else{
			setImage(groupProfImg,grpInfo.getProfile_picture());
		}			
				
		String[] items = getResources().getStringArray(R.array.arr_left_nav_list);
		List<String> itemsList = new ArrayList<String>(Arrays.asList(items));
		adapter = new LeftNavAdapter(MainActivity.this, itemsList.toArray(new String[itemsList.size()]));
		drawerLeft.setAdapter(adapter);
		
		bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawers();
				// User mode makes the -2 branch show the user's own group and lets
				// onCreateOptionsMenu add the edit item.
				AppController.isUserMode=true;
				launchFragment(-2);
				
			}
		});
		
		drawerLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				drawerLayout.closeDrawers();
				// Index 0 is the header; rows after it map to positions from 0 up. For example,
				// tapping pos 2 calls launchFragment(1), the chat list.
				if(pos == 0)
				{
					AppController.isUserMode=true;
					launchFragment(-2);//launch group profile
				}
				else	
				launchFragment(pos-1);

			}
		});
	}
	
	/**
	 * initialize and prepare container
	 */
	private void setupContainer(int initFragment) {

		// Keeps the action bar title in step with the back stack, which showFragment pushes onto
		// on every fragment launch.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				setActionBarTitle();
			}
		});

		launchFragment(initFragment );
	}
	
	/**
	 * Maps a position code to a screen. Codes -1, -2, 0 and 1 build or reuse a fragment and show
	 * it through showFragment, while 2 and 3 start other activities and show no fragment. position
	 * is updated first, even for 2 and 3, so later title and back handling see the new code.
	 */
	public void launchFragment(int pos ){
		
		position = pos;
		Fragment f = null;
		String title = null;
		String tag = "";
		if(pos == -1){
			title="Your Match"; 
			tag = "MATCH";
		    f=new Match();
		}else if(pos == -2){
			title=getResources().getString(R.string.groupProf); 
			tag = "GROUP_PROF";
			// In user mode the user's own group id is shown and the menu is rebuilt so the edit
			// item appears. Otherwise the profile of grpInfo is shown with the drawer indicator
			// hidden.
			if(AppController.isUserMode){	

				Map<String, String> analytics = new HashMap<String, String>();
				analytics.put("group_from", AppController.getUserGroupId());
				analytics.put("screen", "MY_PROFILE");
				FlurryAgent.logEvent("GO_TO", analytics);
				Log.i(TAG, "I'm OWNER of?? "+AppController.getUserGroupId());
				f=new GroupProfile();
				((GroupProfile) f).setGroupId(AppController.getUserGroupId()+"",this);
				invalidateOptionsMenu();
			}else{
				Log.i(TAG, "NOT OWNER of " + grpInfo.getId());
				drawerToggle.setDrawerIndicatorEnabled(false);
				f=new GroupProfile();
				((GroupProfile) f).setGroupId(grpInfo.getId()+"",this);
			}
			
		}else if(pos == 0){
			tag = "FIND";
			
			Map<String, String> analytics = new HashMap<String, String>();
			analytics.put("group_from", AppController.getUserGroupId());
			analytics.put("screen", "FIND");
			FlurryAgent.logEvent("GO_TO", analytics);
			
			// An existing Find fragment is reused by tag instead of a new one. title stays null,
			// so its back-stack entry has no name; setActionBarTitle uses the custom header there
			// instead.
			f = getCurrentFragmentByTAG(tag);
			drawerToggle.setDrawerIndicatorEnabled(true);			
			if(f == null)
				f=new MainFragment();

		}else if(pos == 1){
			tag = "CHAT_LIST";
			title=getResources().getString(R.string.chatList); 	
			
			Map<String, String> analytics = new HashMap<String, String>();
			analytics.put("group_from", AppController.getUserGroupId());
			analytics.put("screen", "CHATS");
			FlurryAgent.logEvent("GO_TO", analytics);
			
			// Reuses the chat list fragment by tag if one already exists.
			f = getCurrentFragmentByTAG(tag);			
			if(f == null){
				f=new RightDrawerFragment();
			}
		}else if(pos == 2){
			Log.d("","Position 2");
			Map<String, String> analytics = new HashMap<String, String>();
			analytics.put("group_from", AppController.getUserGroupId());
			analytics.put("screen", "SHARE_WITH_FRIENDS");
			FlurryAgent.logEvent("GO_TO", analytics);
			// If position == 2, share with friends
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getText(R.string.invite_friends_subject));
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getText(R.string.invite_friends_body));

			Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getText(R.string.invite_friends_share));
			chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(chooserIntent);
			
		}else if(pos == 3){
			Map<String, String> analytics = new HashMap<String, String>();
			analytics.put("group_from", AppController.getUserGroupId());
			analytics.put("screen", "FRIEND_REQUESTS");
			FlurryAgent.logEvent("GO_TO", analytics);
			drawerToggle.setDrawerIndicatorEnabled(true);	
			Intent in = new Intent(this,RequestersListActivity.class);
			// Passes the stored group's friend requests; the result comes back in onActivityResult
			// under INTENT_SHOW_FRIEND_REQUESTS.
			in.putExtra("requesters", AppController.getUserGroup().getMy_friend_requests());
			startActivityForResult(in,Constants.INTENT_SHOW_FRIEND_REQUESTS);
			
		}
		
		
		if(f != null)
			showFragment(f, title, tag);

		// Negative codes have no drawer row, so only codes 0 and above move the adapter's
		// selection.
		if (adapter != null && pos >= 0)
			adapter.setSelection(pos);
	}

	public void launchGroupInfo() {		
		// The back stack is emptied synchronously so the profile becomes its only entry.
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStackImmediate();
		}
		launchFragment(-2);
	}
	
	
	
	private Fragment  getCurrentFragmentByTAG(String TAG){
		
		return getSupportFragmentManager().findFragmentByTag(TAG);
		
		
	}
	private void showFragment(Fragment f, String title, String TAG)
	{
		if(f == null) return;
		
		FragmentManager fm = getSupportFragmentManager();
		// Every screen replaces the single content frame and is pushed with its title as the
		// back-stack name; setActionBarTitle later reads that name back as the title.
		fm.beginTransaction()
		.replace(R.id.content_frame, f, TAG)					
		.addToBackStack(title)						
		.commit();
	}	
	

	/**
	 * Get current showing chat fragment
	 */
	private ChatFragment getCurrentChatFragment() {
		// Returns the fragment tagged CHAT only when it is a ChatFragment, otherwise null.
		Fragment f = getSupportFragmentManager().findFragmentByTag("CHAT");
		if (f instanceof ChatFragment) {
			f = (ChatFragment) f;
		}else{
			f = null;
		}		
		return (ChatFragment) f;
	}

    /**
	 * Call to update title of action bar with current fragment's title
	 */
	private void setActionBarTitle() {
		// An open left drawer overrides everything with the menu title. With a non-empty stack,
		// Find (0) swaps in the custom home header instead of a text title. Other screens show the
		// top entry's name, while an open chat (4) is left alone so its title is kept.
		if (drawerLayout.isDrawerOpen(drawerLeft)) {
			getSupportActionBar().setTitle(getResources().getString(R.string.menu_title));
		}
		else if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
			if (position == 0) {
				// If in home
				// get the title of the top fragment in the stack
				String title = getSupportFragmentManager()
						.getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
						.getName();				
				getSupportActionBar().setTitle(title);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setCustomView(R.layout.actionbar_custom_header_home);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowCustomEnabled(true);
				
			} else if(position != 4){
				// If in other screens
				String title = getSupportFragmentManager()
						.getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1)
						.getName();				
				getSupportActionBar().setTitle(title);
				ActionBar actionBar = getSupportActionBar();				        
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setDisplayShowCustomEnabled(false);				
			}
		} 
	}
	
	/**
	 * Lets fragments set the title directly and rebuild the menu.
	 */
	public void setActionBarTitleFromOutside(String title) {
		getSupportActionBar().setTitle(title);
		invalidateOptionsMenu();
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case android.R.id.home:
				// make back button behaves as back press		
				(this).onBackPressed();
				handled = true;
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
			return handled;
		}

	

	@Override
	public void onBackPressed() {
		// Back depends on position. Another group's profile returns to Find, and a profile opened
		// from a chat (isFromConv) reopens that chat with grpInfo. An open chat empties the stack
		// and returns to the chat list. On any other screen back toggles the left drawer rather
		// than leaving the activity.
		if(position == -2 && !AppController.isUserMode && !AppController.isFromConv){
			getSupportFragmentManager().popBackStackImmediate();
			launchFragment(0);				
			drawerToggle.setDrawerIndicatorEnabled(true);
		}
		else if(position == -2 && AppController.isFromConv){
			// The isFromConv flag is cleared so that a later back press from a profile does not
			// reopen the chat.
			position = 4;
			AppController.isFromConv = false;
			onChatOpened(grpInfo, Message.MESSAGE);
		}
		else if(position == 4){
			// Loop until there are no fragments on the main container			
			while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				// The visible chat fragment runs its own back handling before it is popped.
				ChatFragment chatf= getCurrentChatFragment();
				if (chatf != null && chatf.isVisible()) {
					chatf.onBackPressed();
				}
				// pops last fragment, making sure the stack is empty before leaving
				getSupportFragmentManager().popBackStackImmediate();
			}
			launchFragment(1);				
			drawerToggle.setDrawerIndicatorEnabled(true);
		}
		else {				
			drawerToggle.setDrawerIndicatorEnabled(true);					
			if (drawerLayout.isDrawerOpen(drawerLeft)) {
				drawerLayout.closeDrawer(drawerLeft);
			} else {
				drawerLayout.openDrawer(drawerLeft);
			}
		}
		
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	

				
	@Override
	public void onResume() {
		super.onResume();
		// Receives GCM broadcasts only while resumed, and only from senders holding the c2dm SEND
		// permission; onPause unregisters it so the calls stay paired.
		registerReceiver(messageReceiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"),
				"com.google.android.c2dm.permission.SEND", null);
		
		// The client is created once and reused on later resumes. connect here pairs with
		// disconnect in onPause, and onConnected then starts the updates.
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(this.getApplicationContext(),  
					this,
					this);
		}
		mLocationClient.connect();

		AppEventsLogger.activateApp(this);
	}

	@Override
	public void onPause() {
			super.onPause();
			unregisterReceiver(messageReceiver);
			if(mLocationClient!=null)
				mLocationClient.disconnect();	
			AppEventsLogger.deactivateApp(this);
	}	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
	    drawerToggle.onConfigurationChanged(newConfig);
	}
	    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The edit menu appears only on the group profile in user mode; launchFragment and
		// setActionBarTitleFromOutside call invalidateOptionsMenu to re-run this.
		if(position==-2){
			System.out.println("AppController.isUserMode>>>"+AppController.isUserMode);
			if(AppController.isUserMode)
			{inflater.inflate(R.menu.menu_edit, menu);}
		}	
		return super.onCreateOptionsMenu(menu);
	}
	
	
	private boolean checkEditMode()
	{		
		System.out.println("user grou id>>>"+AppController.getUserGroupId()+">>>"+grpInfo.getId());
		return (AppController.getUserGroupId().equalsIgnoreCase(grpInfo.getId()+""));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void setImage(ImageView ivGroup,String imgUrl)
	{
		// A null URL loads nothing and leaves the current header image in place.
		if(imgUrl!=null)
		{
			ImageLoader.getInstance().displayImage(imgUrl, groupProfImg, AppController.getInstance().getLoaderOption());
		}
	}
	
	
	@Override
	public void onEditClicked(String groupTitle,String imagePath) {
		// Updates the drawer header after an edit; an empty or null value leaves the current name
		// or image unchanged.
		if(!TextUtils.isEmpty(groupTitle))
			groupName.setText(groupTitle);
		if(!TextUtils.isEmpty(imagePath))	
			ImageLoader.getInstance().displayImage(imagePath, groupProfImg, AppController.getInstance().getLoaderOption());
			
	}
	
	/* BROADCAST RECEIVER  */
	

	private BroadcastReceiver messageReceiver = new WakefulBroadcastReceiver() {
		// In the foreground, the message JSON in the extras is parsed into a Message. If its
		// conversation is the one open in the chat screen (position 4), that chat is refreshed.
		// Otherwise GcmIntentService is started under a wake lock, and the chat list re-downloads
		// conversations if it is showing. In the background the message is only logged.
		@Override
		public void onReceive(Context context, Intent intent) {
			Message m;
			if(AppController.isAppInForeground){
				Log.i("Main", "App is in foreground when gcm arrived");
				Bundle extras = intent.getExtras();				
				if (!extras.isEmpty()) {					
					String message = extras.getString("message");
					
					if(message != null){
							Gson gson = new Gson();
							m = gson.fromJson(message, new TypeToken<Message>() {}.getType());	
																	
						if(m != null){
							if((position == 4 && AppController.currentConversationId == m.getConversation().getId())){
								Log.i("Main", "chat received and on chat");
								onChatUpdate(m.getConversation().getId());
							}
							else{
								Log.i("Main", "chat received and not on chat");
								ComponentName comp = new ComponentName(context.getPackageName(), 
										GcmIntentService.class.getName());						
								// Tags the forwarded intent as a chat and retargets it at the
								// service, so the same extras reach GcmIntentService.
								intent.putExtra("type", "chat");
								startWakefulService(context, (intent.setComponent(comp)));
								setResultCode(Activity.RESULT_OK);
								if(position == 1){				
									RightDrawerFragment f = (RightDrawerFragment)getCurrentFragmentByTAG("CHAT_LIST");
									if(f != null){
										f.downloadConversations();
									}									
								}
							}
						}							
					}				
				}			
			}
			else{
				Log.i("", "App is in background when gcm arrived");
			}			
		}
	};



	// This call back is when a conversation (from chat list) is selected
	@Override
	public void onChatSelected(Conversation chatToBeShown) {
		// Closing drawers and hiding the indicator opens the chat full-screen; the conversation is
		// passed under the conver key.
		drawerLayout.closeDrawers();
		drawerToggle.setDrawerIndicatorEnabled(false);		
		ChatFragment chat = new ChatFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("conver", chatToBeShown);					
		chat.setArguments(arguments);
		// Loop until there are no fragments on the main container			
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// pops last fragment, making sure the stack is empty before leaving
			getSupportFragmentManager().popBackStackImmediate();
		}
		// position is set before showFragment so the title logic and onBackPressed treat the chat
		// as the current screen.
		position = 4;
		showFragment(chat, ConversationsManager.getConversationTitle(chatToBeShown), "CHAT");
	}
	
	/**
	 * Works like onChatSelected but passes the conversation under incomp_conv with an empty title;
	 * onCreate calls it for the INTENT_UPDATE_MESSAGES launch.
	 */
	public void onChatFromOutside(Conversation chatToBeShown) {
		drawerLayout.closeDrawers();
		drawerToggle.setDrawerIndicatorEnabled(false);		
		ChatFragment chat = new ChatFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("incomp_conv", chatToBeShown);					
		chat.setArguments(arguments);
		// Loop until there are no fragments on the main container			
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// pops last fragment, making sure the stack is empty before leaving
			getSupportFragmentManager().popBackStackImmediate();
		}
		position = 4;
		showFragment(chat, "", "CHAT");
	}
	
	// This callback is when a group profile is clicked and chat is needed to start
	public void onChatOpened(Group groupTo, int type){
		// Opens a chat with a group by its id and a message type, as onBackPressed does with
		// Message.MESSAGE; unlike the other two chat openers it does not close the drawers.
		drawerToggle.setDrawerIndicatorEnabled(false);		
		ChatFragment chat = new ChatFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("group_to", groupTo.getId());
		arguments.putSerializable("message_type", type);
		chat.setArguments(arguments);
		position = 4;			
		// Loop until there are no fragments on the main container			
		while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// pops last fragment, making sure the stack is empty before leaving
			getSupportFragmentManager().popBackStackImmediate();
		}
		showFragment(chat, groupTo.getName(), "CHAT");
	}	
	
	/**
	 * Forwards a new message to the visible chat and returns false when no chat fragment is
	 * visible.
	 */
	public boolean onChatUpdate(long conversationId){
		boolean handled;
		ChatFragment chatf= getCurrentChatFragment();
		if (chatf != null && chatf.isVisible()){
			chatf.onNewChat(conversationId);	
			Log.i("", "converstaion selected: "+AppController.currentConversationId);
			handled = true;
		}	
		else handled = false;
		return handled;
	}
	
	private MyLocation loc  ;
	/**
	 * MyLocation calls this back. A non-null fix is stored in loc_ and its coordinates are posted
	 * to AppController on the UI thread. showDialog separately triggers the GPS prompt, even when
	 * the location is null.
	 */
	MyLocation.LocationResult locationResult = new MyLocation.LocationResult() 
	{
		@Override
		public void gotLocation(Location location,boolean showDialog)
		{
			
			Log.e("Current Location", ""+location);
			if (location != null) {
			// loc_ is read only later, inside the Runnable, so a newer fix from onLocationChanged
			// may be the one applied.
			loc_ = location;
			try {
				runOnUiThread(new Runnable() {
					public void run() {						
						AppController.getInstance().setCoordinates(loc_.getLatitude(),loc_.getLongitude());
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
			if(showDialog)
			{
				runOnUiThread(new Runnable() {
					public void run() {						
						show_gps_dialog();
					}
				});
			}
	}
	};

	Location loc_=null;
	
	private void show_gps_dialog()
	{
		// No dialog is built once the activity is finishing.
		if(!isFinishing())
		{
		// The dialog cannot be cancelled, so one button must be chosen: Yes opens the system
		// location settings, and No only dismisses.
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("Localizaci\u00f3n");
		build.setMessage("Activar el GPS?")
		.setCancelable(false)
		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		        Intent gps_options = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(gps_options);
		       
		    }
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.dismiss();
		    }
		});
		
		AlertDialog alert = build.create();
		alert.show();
		}
	}

	/***************************** FIND MY LOCATION ************************************/

	private LocationClient mLocationClient;

	
	@Override
	public void onConnected(Bundle arg0) {
		// Once connected, updates start with the shared request from AppController and arrive in
		// onLocationChanged until onPause disconnects.
		mLocationClient.requestLocationUpdates(AppController.REQUEST,this);
		
		
	}
	
	
	@Override
	public void onDisconnected() {
		
		
	}

	// Location listener
	
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// Follows the same path as gotLocation: the fix is kept and its coordinates are pushed
			// to AppController on the UI thread.
			loc_ = location;
			try {
				runOnUiThread(new Runnable() {
					public void run() {						
						AppController.getInstance().setCoordinates(loc_.getLatitude(),loc_.getLongitude());
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
	}
		// call back for a failed connection to the location services
	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the requests list with OK takes the possibly updated group from the extra
		// and saves it; Find is shown whatever the result.
		switch (requestCode) {
			case Constants.INTENT_SHOW_FRIEND_REQUESTS:
				if (resultCode == Activity.RESULT_OK) {
					Group group = (Group)data.getSerializableExtra("group");
					// grpInfo is replaced only when it was already set, while the returned group
					// is saved either way.
					if(grpInfo!=null)
						grpInfo = group;
					AppController.saveUserGroup(group);
				
				
				}					
				launchFragment(0);				
				break;
		}
	}
	


}
