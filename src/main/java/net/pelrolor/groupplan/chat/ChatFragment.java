/*
 * Shows one conversation's messages, lets the user send text or pokes, and keeps an in-memory copy
 * in sync with ConversationsManager. getUiComponents resolves the conversation from the fragment
 * arguments in one of three ways: a full Conversation, an id-only Conversation, or a target group
 * id. Each way uses a cached copy from ConversationsManager when one exists and otherwise fetches
 * through CommonTask. Once a conversation is known, showMessagesOnStart fills convList and
 * downloads messages newer than the last one held. ChatAdapter renders convList live. Sent
 * messages are appended before the server confirms them. On detach or back, convList is written
 * back to ConversationsManager. Any remote error mentioning Access denied or Unauthorized opens
 * ReLoginActivity.
 */
package net.pelrolor.groupplan.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnalytics;

import io.branch.referral.Branch;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.ReLoginActivity;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomFragment;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;

public class ChatFragment extends CustomFragment {

	/**
	 * Argument keys read in getUiComponents. CONVERSATION_KEY holds a complete Conversation, while
	 * CONVERSATION_INCOMPLETE is used only for its id. GROUP_TO and MESSAGE_TYPE hold Integers
	 * consulted only when neither conversation is passed.
	 */
	public static final String
	MESSAGE_TYPE = "message_type",
	CONVERSATION_KEY = "conver",
	CONVERSATION_INCOMPLETE = "incomp_conv",
	CONVERSATION_GROUP_TO = "group_to" ;
	private LinearLayout lineLayProgressBar;
	private ListView list;
	/**
	 * The list ChatAdapter renders. Where it is assigned in showMessagesOnStart, showNewMessage
	 * and the first download, it is the same object as conversation.getMessages(), so an add
	 * through either reference shows in both.
	 */
	private ArrayList<Message> convList;
	private ChatAdapter adp;
	private EditText txt;

	/**
	 * Set when the chat is opened to poke a group. Once the first message download succeeds or
	 * fails, exactly one poke is sent and the flag is cleared.
	 */
	private boolean sendPokeOnMessagesLoaded = false;
	private Conversation conversation;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i("","Chat created");

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(conversation!= null){
			setActionBarImage();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

							 Bundle savedInstanceState) {

		Log.i("", "chat view created");
		// Reset so a poke request left from an earlier view is not replayed; getUiComponents sets
		// it again only when the arguments ask for a poke.
		sendPokeOnMessagesLoaded = false;
		return getUiComponents(inflater);
	}

	public void hideSoftKeyboard(){
		Log.d("","hide keyboard");
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// txt is assigned only when the view is built, so this may run before any keyboard target
		// exists.
		if(txt != null) {
			inputMethodManager.hideSoftInputFromWindow(txt.getWindowToken(), 0);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {

		Log.i("","Chat detached. Save conversation");

		// Saving convList lets a later open of the same conversation find its messages through
		// getConverIfOpened without waiting for a download. Nothing is saved when there are no
		// messages.
		if(conversation != null && conversation.getMessages() != null && conversation.getMessages().size() > 0){
			ConversationsManager.updateMessagesOfConver(conversation.getId(), convList);
		}
		hideSoftKeyboard();
		super.onDetach();

	}

	@Override
	public void onResume() {

		if(conversation != null && conversation.getMessages() != null && conversation.getMessages().size() > 0){
			Log.d("", "Chat on resume, download new messages");
		}

		super.onResume();
	}
	
	public void onBackPressed(){

		Log.i("CHAT","Onbackpressed");
		// Store conv to ConversationsManager
		if(conversation != null && conversation.getMessages() != null && conversation.getMessages().size() > 0){
			ConversationsManager.updateMessagesOfConver(conversation.getId(), convList);
		}
	}

	private void setActionBarImage() {

		Log.i("","Setting action bar image");
		// The conversation can arrive from an asynchronous callback after the fragment has left
		// its activity, so both checks are needed before touching the action bar.
		if(conversation != null && getActivity() != null){
			Log.i("","Setting action bar image. conv not null");

			// The host activity must be a MainActivity for this cast and for the header click
			// handler.
			ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
			actionBar.setCustomView(R.layout.actionbar_custom_header_chat);

			final ImageView group_image = (ImageView) actionBar.getCustomView().findViewById(R.id.group_image);
			final TextView group_name = (TextView) actionBar.getCustomView().findViewById(R.id.group_title);

			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			ImageLoader.getInstance().displayImage(ConversationsManager.getConversationImageUrl(conversation), group_image,
					AppController.getInstance().getLoaderOption());

			group_name.setText(ConversationsManager.getConversationTitle(conversation));

			// Listener
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Open group info of the other group
					if(getActivity() != null && conversation != null) {
						// isFromConv is also read in getUiComponents, so a chat reopened from this
						// group info screen clears the flag instead of sending another poke.
						AppController.isFromConv = true;
						AppController.isUserMode = false;
						((MainActivity) getActivity()).grpInfo = ConversationsManager.getConversationOtherGroup(conversation);
						((MainActivity) getActivity()).launchGroupInfo();
					}
				}
			};

			group_image.setOnClickListener(listener);
			group_name.setOnClickListener(listener);

			// The options menu is rebuilt so it reflects the custom header just installed.
			getActivity().invalidateOptionsMenu();
		}
	}
	@Override
	public void onClick(View v) {

		super.onClick(v);

		if (v.getId() == R.id.btnSend) {
			sendMessage(Message.MESSAGE);
		}
	}

	private View getUiComponents(LayoutInflater inflater) {

		View v = inflater.inflate(R.layout.chat, null);
		lineLayProgressBar = (LinearLayout) v
				.findViewById(R.id.linlaHeaderProgress);

		list = (ListView) v.findViewById(R.id.list);

		// Keep the list stacked and scrolled to the bottom
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		// Combined with ALWAYS_SCROLL transcript mode, every notifyDataSetChanged after an append
		// keeps the newest message in view at the bottom.
		list.setStackFromBottom(true);
		txt = (EditText) v.findViewById(R.id.txt);
		txt.setInputType(InputType.TYPE_CLASS_TEXT);
		// With no editor action, Enter reaches the key listener below, which sends the message.
		txt.setImeOptions(EditorInfo.IME_ACTION_NONE);
		txt.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Reacting only to ACTION_DOWN sends once per press rather than again on key up.
				// Returning true consumes the Enter so no newline is typed.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					// Perform action on Enter key press
					sendMessage(Message.MESSAGE);
					return true;
				}
				return false;
			}
		});

		txt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus ){
					hideSoftKeyboard(); 
				}
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires on any scroll state change, including the start of a drag, so the keyboard
				// closes as soon as the user scrolls.
				hideSoftKeyboard(); //This line closes the keyboard
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
			}
		});
		setTouchNClick(v.findViewById(R.id.btnSend));

		// Stays visible until a downloadLastMessagesOfConversation callback hides it.
		lineLayProgressBar.setVisibility(View.VISIBLE);

		Conversation conver = (Conversation) getArguments().getSerializable(
                CONVERSATION_KEY);
		Conversation converIncomplete = (Conversation) getArguments().getSerializable(
				CONVERSATION_INCOMPLETE);

		// Resolution order: a complete conversation argument, then an id-only one, then a target
		// group id. For example, a notification passing only group 42 looks up a cached
		// conversation with group 42 and, if none exists, fetches it from the server.
		if(conver != null){

			conversation = conver;
			AppController.currentConversationId = conversation.getId();

			// GET THE UPDATED TRANSIENT CONVER
			Conversation savedConv = ConversationsManager.getConverIfOpened(conversation.getId());
			if(savedConv != null){
				conversation = savedConv;
			}

			showMessagesOnStart();
		}
		else if(converIncomplete != null){
			AppController.currentConversationId = converIncomplete.getId();
			// CHECK IF TRANSIENT CONV IS AVAILABLE

			Conversation savedConv = ConversationsManager.getConverIfOpened(converIncomplete.getId());

			if(savedConv != null){
				conversation = savedConv;
				showMessagesOnStart();
			}
			else{
				// With no cached copy, the conversation is fetched by id, and showMessagesOnStart
				// runs from the callback.
				getConversationFromId(converIncomplete.getId());
			}
		}
		else {
			// Missing conversation a notification or poke message passed 

			int groupTO_id = (Integer) getArguments().getSerializable(
					CONVERSATION_GROUP_TO);

			int messageType = (Integer) getArguments().getSerializable(
					MESSAGE_TYPE);

			// A group id of 0 means there is no target, and no conversation is loaded.
			if (groupTO_id != 0) {
				// Check if we have still this conv
				Conversation conver2group = ConversationsManager.getConverFromGroupTo(groupTO_id);

				if (conver2group != null) {
					conversation = conver2group;
					AppController.currentConversationId = conversation.getId();
					showMessagesOnStart();
				}
				// Conv not found
				else {
					getConversationFromGroup(groupTO_id);
				}

				// A chat reached from a conversation's group info screen just consumes the flag.
				// Otherwise a POKE message type schedules one poke after the messages load.
				if (AppController.isFromConv) {
					AppController.isFromConv = false;
				}
				else {
					if (messageType == Message.POKE) {
						sendPokeOnMessagesLoaded=true;
					}
				}
			}
		}

		return v;
	}

	private void showMessagesOnStart() {

		setActionBarImage();

		lineLayProgressBar.setVisibility(View.VISIBLE);

		// Messages already in memory are preferred. Otherwise the saved ones are copied into the
		// conversation.
		if(conversation != null && conversation.getMessages() != null) {
			convList = conversation.getMessages();
		}
		else if(conversation.getMessages() == null) {
			// Load the messages saved for this conversation
			System.out.println("\n\nShoud enter here the first time to open a conversation");
			// The clone is shallow: the conversation gets its own list, but the Message objects
			// are shared with the saved one.
			ArrayList<Message> savedConv = ConversationsManager.getMessagesOfSavedConver(conversation);

			if(savedConv != null) {
				conversation.setMessages((ArrayList<Message>) savedConv.clone());
				convList = conversation.getMessages();
			}
		}
		// The download runs even when cached messages are shown. It fetches only messages after
		// getLastMessageId, and its result may arrive after showMessages below has run.
		downloadLastMessagesOfConversation();

		// convList is still null when no messages exist anywhere. The adapter is then installed
		// later by the download callback or by showNewMessage.
		if(convList != null){
			showMessages();
		}
	}

	/**
	 * Refreshes only when the new message belongs to the open conversation, which must already be
	 * set.
	 */
	public void onNewChat(long convId) {

		if(conversation.getId() == convId){
			downloadLastMessagesOfConversation();
		}
	}
	/**
	 * A new adapter is installed each time. It reads the convList field on every call, so
	 * reassigning convList is picked up at the next notify.
	 */
	private void showMessages() {
			adp = new ChatAdapter();
			list.setAdapter(adp);
	}

	private void sendMessage(int type) {

		// Empty text blocks only plain messages, so a poke is sent without any text.
		if (txt.length() != 0 || type != Message.MESSAGE){
			if(!isDetached() && conversation != null && getActivity() != null) {

				Message message = new Message();
				message.setUser_from(AppController.getUserSaved());
				message.setDate_sent(DateFormat.format("dd-MM-yyyy kk:mm",
						new Date()).toString());

				message.setType(type);

				// The text is URL-encoded before sending and decoded again in getView. For
				// example, hi there is stored as hi+there.
				if (type == Message.MESSAGE) {
					String s = null;
					try {
						s = URLEncoder.encode(txt.getText().toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					message.setMessage(s);
				}

				// Put the message on the screen
				showNewMessage(message);

				// Send the message to the server
				sendMessageToConversation(message);

				// The event is tagged with the id of the other group in the conversation.
				sendEventsEverywhere("USER_SEND_MESSAGE",
						String.valueOf(ConversationsManager.getConversationOtherGroup(conversation).getId()));
			}
		}
	}

	/**
	 * The same event name goes to Parse Analytics, Branch and the Facebook app events logger, with
	 * the own group, user and target group attached only for Parse.
	 */
	private void sendEventsEverywhere(String eventType, String groupToId){

		Map<String, String>	eventData = new HashMap<String, String>();

		eventData.put("groupId",AppController.getUserGroupId());
		eventData.put("userId",AppController.getSavedUserId());
		eventData.put("groupToId", groupToId);

		ParseAnalytics.trackEventInBackground(eventType, eventData);

		Branch branch = Branch.getInstance(getActivity());
		branch.userCompletedAction(eventType);

		// Log action
		AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
		logger.logEvent(eventType);
	}

	/**
	 * The input is cleared first. If no list exists yet, one is created, attached to the
	 * conversation and given an adapter before the add, so the first message in an empty chat
	 * appears. Without a conversation, it returns without adding.
	 */
	private void showNewMessage(Message m) {

		txt.setText(null);

		if (convList == null) {
			convList = new ArrayList<>();
			if(conversation == null){
				return;
			}
			conversation.setMessages(convList);
			showMessages();
		}

		// The message is shown before the server confirms it.
		convList.add(m);

		adp.notifyDataSetChanged();
	}

	// SEND A MESSAGE
	private void sendMessageToConversation(final Message message) {
			// The parameters are the conversation id and the message as JSON, limited to fields
			// marked with @Expose.
			String[] params = new String[2];
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			String jsonmessage = gson.toJson(message);
			params[0] = ""+conversation.getId();
			params[1] = jsonmessage;
			Log.i("Chat", "Sending message "+message.getMessage() );
			CommonTask task = new CommonTask("sendMessageToConver", params, new CompleteListener(){
				public void onRemoteCallComplete(Object result){
					try {
						// A confirmed message is handed to the conversation. A result that is not
						// a Message is ignored.
						Message sentMessage = (Message) result;
						conversation.addSentMessage(sentMessage);
					}
					catch(java.lang.ClassCastException e) {
						
					}
				}
				public void onRemoteErrorOccur(Object error){
					Log.e("","Error downloading conversations");
					// isAdded is checked because getResources and the error popup need the
					// fragment attached.
					if (isAdded()){
						AppController.popErrorMsg(getResources().getString(R.string.send_message_error),
								getActivity());
						if (((ErrorObj) error).getMessage().contains("Access denied")
								|| (((ErrorObj)error).getMessage().contains("Unauthorized"))){
							relogin();
						}
					}
				}
			}, AppController.ctx);
			task.execute();
	}

	/**
	 * Rows are inflated fresh on every call, ignoring the recycled view. The sent layout is used
	 * when the sender id equals the saved user id, and the received layout with the sender's name
	 * otherwise.
	 */
	private class ChatAdapter extends BaseAdapter {

		@Override

		public int getCount() {

			return convList.size();
		}

		@Override

		public Message getItem(int arg0) {
			return convList.get(arg0);

		}

		@Override

		public long getItemId(int arg0) {

			return arg0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup arg2) {
			Message c = getItem(pos);


					System.out.println("Get view: message: "+c.getId());


			// With no saved user id, myId stays 0, so only a sender whose id is 0 counts as the
			// user.
			long myId = 0;
			if (AppController.getSavedUserId() != null) {
				myId = Long.parseLong(AppController.getSavedUserId());

			}
			if (c.getUser_from()!=null && c.getUser_from().getId() == myId) {
				v = LayoutInflater.from(getActivity()).inflate(
						R.layout.chat_item_sent, null);

			} else {
				v = LayoutInflater.from(getActivity()).inflate(
						R.layout.chat_item_rcv, null);
				TextView lblName = (TextView) v.findViewById(R.id.lbl_name);

				try {
					// Sender names are URL-decoded like message text. A message with no sender shows
					// no name.
					if (c.getUser_from() != null) {
						lblName.setText(URLDecoder.decode(c.getUser_from().getName(),"UTF-8"));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// The time is shown only when a date string exists; its formatting is done by
			// Message.getFormattedDate.
			TextView lblTime = (TextView) v.findViewById(R.id.lbl_time);
			if (c.getDate_sent()!=null) {
				lblTime.setText(c.getFormattedDate());
			}


				// Any type other than MESSAGE shows the fixed poke label and image instead of
				// text.
				if (c.getType() == Message.MESSAGE)  {
					TextView lbl = (TextView) v.findViewById(R.id.lbl1);
					try {
						lbl.setText(URLDecoder.decode(c.getMessage(),"UTF-8"));
						lbl.setVisibility(View.VISIBLE);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else{
					TextView lbl = (TextView) v.findViewById(R.id.lbltoque);
					lbl.setVisibility(View.VISIBLE);
					ImageView img = (ImageView) v.findViewById(R.id.pokeImage);
					img.setVisibility(View.VISIBLE);
				}
			return v;
		}
	}

	/**
	 * Fetches the conversation with the given group and stores it through
	 * ConversationsManager.updateConversations as a cloned one-element list. It then shows it;
	 * params[1] stays null.
	 */
	private void getConversationFromGroup(final int groupTO_id){

		if(!isDetached() && (getActivity()!= null)){
		String[] params = new String[2];
		params[0] = String.valueOf(groupTO_id);

		CommonTask task = new CommonTask("getConverToGroup",params,new CompleteListener(){
			public void onRemoteCallComplete(Object result){
				try {
					// If the result is not a Conversation, the cast fails before assignment, so
					// the field keeps its previous value and only a log is written.
					conversation = ((Conversation) result);

						// Download messages
						if(conversation != null){

							AppController.currentConversationId = conversation.getId();
							// Save in transient conv
							ArrayList<Conversation> auxList = new ArrayList<>();
							auxList.add(conversation);
							// pass a clone of the list
							ConversationsManager.updateConversations((List) auxList.clone());

							showMessagesOnStart();
						}
				}
				catch(java.lang.ClassCastException e) {
					Log.e("Conv", "Error getting conv to group ");
				}
			}
			public void onRemoteErrorOccur(Object error){
				Log.e("","Error downloading conversation to group");
				if (((ErrorObj)error).getMessage().contains("Access denied")
						|| (((ErrorObj)error).getMessage().contains("Unauthorized"))){
					relogin();
				}
			}
		}, AppController.ctx);

		task.execute(new String[0]);
		}
	}

	/**
	 * Same flow as getConversationFromGroup, but keyed by id. currentConversationId is not set
	 * here because getUiComponents sets it before calling.
	 */
	private void getConversationFromId(long convId){

		if(!isDetached() && (getActivity()!= null)){
			String[] params = new String[2];
			params[0] = String.valueOf(convId);

			CommonTask task = new CommonTask("getConverWithId",params,new CompleteListener(){
				public void onRemoteCallComplete(Object result){
					try {
						conversation = ((Conversation) result);
						if(conversation != null){
							// Save in transient conv
							ArrayList<Conversation> auxList = new ArrayList<>();
							auxList.add(conversation);
							// pass a clone of the list
							ConversationsManager.updateConversations((List) auxList.clone());

							showMessagesOnStart();
						}

					}
					catch(java.lang.ClassCastException e) {
						Log.e("Conv", "Error getting conv to group ");
					}
				}
				public void onRemoteErrorOccur(Object error){
					Log.e("","Error downloading conversation to group");
					if (((ErrorObj)error).getMessage().contains("Access denied")
							|| (((ErrorObj)error).getMessage().contains("Unauthorized"))){
						relogin();
					}
				}
			}, AppController.ctx);

			task.execute(new String[0]);
		}
	}

	/**
	 * Retrieve the messages after the last message of the
	 * current conversation
	 */
	private void downloadLastMessagesOfConversation()
	{

		if(!isDetached() && (conversation != null) && (getActivity()!= null)){

			String[] params = new String[2];
			// The server is asked only for messages after this id, so repeated calls fetch just
			// what is new.
			params[0] = ""+conversation.getId();
			params[1] = String.valueOf(conversation.getLastMessageId());
			CommonTask task = new CommonTask("getMessagesConver",params,new CompleteListener(){
				public void onRemoteCallComplete(Object result){
					try {
						ArrayList<Message> newMessages = (ArrayList<Message>) result;
						if(newMessages != null && newMessages.size() > 0){
							// The first batch becomes the conversation's list and gets a new
							// adapter. Later batches are appended through addMessages, and
							// convList is re-read before notifying.
							if(conversation.getMessages() == null || conversation.getMessages().size() == 0) {
								convList = newMessages;
								conversation.setMessages(newMessages);
								showMessages();
							}
							else{
								conversation.addMessages(newMessages);
								convList = conversation.getMessages();
								adp.notifyDataSetChanged();
							}

							// Dismiss notifications related to last downloaded messages
							if(getActivity() != null) {
								NotificationManager mNotificationManager =
										(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
								// Cancels each notification whose id is the message id cast to
								// int.
								for(Message m : newMessages){
									mNotificationManager.cancel((int)m.getId());
								}
							}
						}

						// Hidden even when nothing new arrived, since the load itself is finished.
						lineLayProgressBar.setVisibility(View.GONE);

						// The poke is sent only after loading, so it follows the existing
						// messages. Clearing the flag limits it to one send, and the error path
						// below does the same.
						if(sendPokeOnMessagesLoaded){
							sendMessage(Message.POKE);
						}
						sendPokeOnMessagesLoaded=false;

					}
					catch(java.lang.ClassCastException e) {
						lineLayProgressBar.setVisibility(View.GONE);
						AppController.popErrorMsg(getResources().getString(R.string.chat_messages_error),
								getActivity());
					}
				}
				public void onRemoteErrorOccur(Object error){
					Log.e("","Error downloading messages");
					if (lineLayProgressBar != null){
						lineLayProgressBar.setVisibility(View.GONE);
					}

					if(sendPokeOnMessagesLoaded){
						sendMessage(Message.POKE);
					}
					sendPokeOnMessagesLoaded=false;
					// Only errors whose message mentions Access denied or Unauthorized lead to
					// relogin. Other errors just hide the progress bar.
					if (error != null && ((ErrorObj)error).getMessage() != null && 
							(((ErrorObj)error).getMessage().contains("Access denied")
									|| (((ErrorObj)error).getMessage().contains("Unauthorized")))){
						relogin();
					}
				}
			}, AppController.ctx);

			task.execute(new String[0]);
		}
	}

	/**
	 * ReLoginActivity is started for a result, which onActivityResult handles under
	 * Constants.RELOGIN.
	 */
	private void relogin() {
		if (getActivity()!= null){
			// Hard relogin
			Intent i = new Intent(getActivity(), ReLoginActivity.class);
			startActivityForResult(i, Constants.RELOGIN);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case Constants.RELOGIN:
				// Any result other than OK restarts at the splash screen, clearing activities
				// above it, and finishes the host activity.
				if (resultCode != Activity.RESULT_OK) {
					// Relogin not completed, restart from splash
					Intent i = new Intent(getActivity(), SplashScreen.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					getActivity().finish();
				} else {

					// After a successful relogin, only the message download is retried; a message
					// that failed to send is not sent again.
					if (!isDetached() && conversation!= null){
						// Logged in correctly, reload messages
						downloadLastMessagesOfConversation();
					}
				}
				break;
			default:
				// nothing
		}
	}
}
