/*
 * Shows the groups returned for the user's latitude and longitude, one per page in a
 * JazzyViewPager, and lets the user poke, message or open info for the page on screen. A Volley
 * GET request feeds setGroupDetails, which appends parsed Group objects to arrayListGroup.
 * MainAdapter reads that same list, so notifyDataSetChanged must follow each append. Two panels
 * take turns on screen: the scan panel with the searching animation and status text, and the list
 * panel with the pager and action buttons. The preferences on MainActivity carry the last group id
 * and list size between loads, and the scan button sends that last group id as the starting point
 * for more groups.
 */
package net.pelrolor.groupplan.ui;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnalytics;

import io.branch.referral.Branch;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomFragment;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.pager.JazzyViewPager;
import net.pelrolor.groupplan.pager.OutlineContainer;
import net.pelrolor.groupplan.parsing.Parsing;
import net.pelrolor.groupplan.utils.Urls;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the group list, page position and request state in fields rather than in the view, so a
 * second onCreateView on the same instance finds arrayListGroup filled and only restores the page
 * instead of searching again.
 */
public class MainFragment extends CustomFragment{

	/**
	 * Set up in onCreateView before makeJsonObjReq runs, because onResponse uses its adapter.
	 */
	private JazzyViewPager mJazzy;

	/**
	 * Last measured size of ivanimation, written by the layout listener in onCreateView.
	 */
	private int h, w;
	private TextView lbl;
	/**
	 * Frame animation shown while a request is pending; startAnimation takes a new one from the
	 * background because stopAnimation swaps the background for a plain color.
	 */
	private AnimationDrawable Anim;
	private ImageView ivanimation, ivpic1;
	/**
	 * llListGroup holds the pager and action buttons and llScanGroup the animation and status
	 * text; each switch in this class shows one and hides the other.
	 */
	private LinearLayout llListGroup, llScanGroup, llBtn;
	/**
	 * Only grows: each response appends to it, and MainAdapter holds this very list, so the pager
	 * sees new groups after notifyDataSetChanged.
	 */
	private ArrayList<Group> arrayListGroup = new ArrayList<Group>();
	private String TAG = Parsing.class.getSimpleName();
	/**
	 * Set on the first idle scroll state at the last page and cleared on an idle state elsewhere
	 * or after a response, so the end-of-list panel needs two idle states in a row at the last
	 * page.
	 */
	private boolean isLast = false;
	/**
	 * Id and position of the page selected last; lastGroupId goes to preferences and to the
	 * end-of-list event.
	 */
	private int lastGroupId;
	private int lastPage;

	/**
	 * Index shown again when the view is recreated, or when a response does not grow the list past
	 * the stored size; setGroupDetails sets it to the index, within its response, of the group
	 * whose id matches the stored last group id.
	 */
	private int lastShown;
	
	private Group groupInfo;
	private int groupCount;
	private String groupImg;
	public final static String GROUP_IMG = "group_img";
	/**
	 * Last response received, kept so onResponse can pass it to setGroupDetails.
	 */
	private JSONObject jsonObj;
	/**
	 * Tag under which requests are added to the AppController queue.
	 */
	private String tag_json_obj = "jobj_req";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		groupImg = AppController.getUserGroupProfilePic();
		View v = inflater.inflate(R.layout.main_container, null);
		
		llListGroup = (LinearLayout) v.findViewById(R.id.llListGroup);
		llScanGroup = (LinearLayout) v.findViewById(R.id.llScanGroup);
		llBtn = (LinearLayout) v.findViewById(R.id.llBtn);
		lbl = (TextView) v.findViewById(R.id.lbl);

		ivanimation = (ImageView) v.findViewById(R.id.ivanimationMain);
		ivpic1 = (ImageView) v.findViewById(R.id.ivpic1);
		// Skips loading when the stored picture is null or empty, leaving the layout's own image.
		if (!TextUtils.isEmpty(AppController.getUserGroupProfilePic())) {
			setImage(ivpic1, AppController.getUserGroupProfilePic());
		}
		try {
			// The listener is never removed, so it runs after each layout pass; once the view is
			// square, the w != h test stops it from setting params again.
			ivanimation.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// keep the animation square, sized by the smaller side
					w = ivanimation.getMeasuredWidth();
					h = ivanimation.getMeasuredHeight();
					// Zero sizes come from a pass before measuring and are skipped. Example: w
					// 300, h 200 gives 200 by 200; w 180, h 240 gives 180 by 180.
					if ((w != 0) && (h != 0) && (w != h)) {
						ViewGroup.LayoutParams lp = ivanimation.getLayoutParams();
						if(w > h) {
							lp.width = h;
							lp.height = h;
						} else {
							lp.width = w;
							lp.height = w;
						}
						
						ivanimation.setLayoutParams(lp);
					}
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The background must be set before it is read back and cast; a drawable that is not an
		// animation list would throw ClassCastException here.
		ivanimation.setBackgroundResource(R.drawable.animation_frame);
		Anim = (AnimationDrawable) ivanimation.getBackground();
		// Not one-shot, so the frames loop until stopAnimation.
		Anim.setOneShot(false);
		setupPager(v, JazzyViewPager.TransitionEffect.Stack);
		setTouchNClick(v.findViewById(R.id.btnMessage));
		setTouchNClick(v.findViewById(R.id.btnLike));
		setTouchNClick(v.findViewById(R.id.btnInfo));
		setTouchNClick(v.findViewById(R.id.btnBackList));
		setTouchClickNImage(v.findViewById(R.id.btnScan), R.drawable.ic_scan_gray);
		
		// An empty list means no response has been parsed in this instance yet, so the first
		// search runs; otherwise the kept groups are shown again without a request.
		if (arrayListGroup.size() == 0) {
			Log.d("", "On create main. Searching Lat: " + AppController.getInstance().getLatitude());
			// Unlike the scan button, this sends no from_group_id, only the coordinates and the
			// own group id.
			makeJsonObjReq(Urls.BASE_URL + "?lat=" + AppController.getInstance().getLatitude() + "&long=" + AppController.getInstance().getLongitude() + "&own_group_id=" + AppController.getUserGroupId() );
		}else{
			Log.d("", "No busco, ya esta buscat");
			// Runs after setupPager attached an adapter over the kept list; lastShown is an index
			// within one parsed batch, which is never larger than the whole list.
			mJazzy.setCurrentItem(lastShown);
			llListGroup.setVisibility(View.VISIBLE);
			llScanGroup.setVisibility(View.GONE);
		}
	
		return v;
	}
	
	private void startAnimation() {
		// Guarded by isRunning, so a second request while one is pending does not restart the
		// frames or reset the text.
		if (!Anim.isRunning()) {
			ivanimation.setBackgroundResource(R.drawable.animation_frame);
			Anim = (AnimationDrawable) ivanimation.getBackground();
			lbl.setText(getString(R.string.searching));
			Anim.start();
		}
	}
	
	private void setImage(ImageView ivGroup, String imgUrl) {
		if (imgUrl != null) {
			ImageLoader.getInstance().displayImage(imgUrl, ivGroup, AppController.getInstance().getLoaderOption());
		}
	}
	
	private void stopAnimation() {
		if (Anim.isRunning()) {
			Anim.stop();
			// Replaces the animation background with white, which is why startAnimation must
			// reload the drawable before starting again.
			ivanimation.setBackgroundColor(Color.WHITE);
		}
	}

	@Override
	public void onClick(View v) {
		// CustomFragment handles the click first; the view id then picks the action below.
		super.onClick(v);
		final Map<String, String> analytics = new HashMap<>();
		// Each event carries the own group id as group_from; the branches below add group_to.
		analytics.put("group_from", AppController.getUserGroupId());
		
		// Like, message and info act on the group at mJazzy.getCurrentItem(), which indexes
		// arrayListGroup directly; like logs to Flurry, Parse and Branch and then opens the chat
		// in poke mode.
		if (v.getId() == R.id.btnLike) {
			sendMessageEvents("USER_SEND_TOKE", arrayListGroup.get(mJazzy.getCurrentItem()).getId());
			analytics.put("group_to", String.valueOf(arrayListGroup.get(mJazzy.getCurrentItem()).getId()));
			
			FlurryAgent.logEvent("SEND_POKE", analytics);
			
			((MainActivity) getActivity()).onChatOpened(arrayListGroup.get(mJazzy.getCurrentItem()), Message.POKE);
		} else if (v.getId() == R.id.btnMessage) {
			// Same path as like, but the chat opens in message mode.
			sendMessageEvents("USER_SEND_MESSAGE", arrayListGroup.get(mJazzy.getCurrentItem()).getId());
			analytics.put("group_to", String.valueOf(arrayListGroup.get(mJazzy.getCurrentItem()).getId()));
			
			FlurryAgent.logEvent("SEND_MESSAGE", analytics);
			
			((MainActivity) getActivity()).onChatOpened(arrayListGroup.get(mJazzy.getCurrentItem()), Message.MESSAGE);
		} else if (v.getId() == R.id.btnInfo) {			
			analytics.put("group_to", String.valueOf(arrayListGroup.get(mJazzy.getCurrentItem()).getId()));
			FlurryAgent.logEvent("SHOW_GROUP_INFO", analytics);

			sendMessageEvents("USER_CLICK_GROUP_INFO", arrayListGroup.get(mJazzy.getCurrentItem()).getId());
			((MainActivity) getActivity()).grpInfo = arrayListGroup.get(mJazzy.getCurrentItem());;
			// The int id is turned into text and compared with the stored own group id; a match
			// means the user is viewing their own group, so isUserMode is set before
			// launchFragment(-2) opens the info screen.
			if ((""+((MainActivity) getActivity()).grpInfo.getId()).equalsIgnoreCase(AppController.getUserGroupId())) {
				AppController.isUserMode = true;
			} else {
				AppController.isUserMode = false;
			}
			((MainActivity) getActivity()).launchFragment(-2);
		} else if (v.getId() == R.id.btnScan) {
			// The last selected group id, saved in preferences by onPageSelected and at the list
			// end, goes both into the events and into the from_group_id parameter of the next
			// request.
			analytics.put("group_to", String.valueOf(((MainActivity) getActivity()).preferences.getLastGroupId()));
			FlurryAgent.logEvent("SEARCH_MORE_GROUPS", analytics);
			sendMessageEvents("USER_SEARCH_MORE_GROUPS", ((MainActivity) getActivity()).preferences.getLastGroupId());
			
			// The response is appended to arrayListGroup rather than replacing it, so pages
			// already shown stay in the pager.
			makeJsonObjReq(Urls.BASE_URL + "?from_group_id=" + ((MainActivity) getActivity()).preferences.getLastGroupId() + "&lat=" + AppController.getInstance().getLatitude() + "&long=" + AppController.getInstance().getLongitude() + "&own_group_id=" + AppController.getUserGroupId() );
		} else if (v.getId() == R.id.btnBackList) {
			// Returns from the end-of-list scan panel to the pager without a request.
			llListGroup.setVisibility(View.VISIBLE);
			llScanGroup.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends one event to Parse with the from group, user and target group ids, and only the bare
	 * event name to Branch.
	 */
	private void sendMessageEvents(String eventType, int groupId){
		// track event type in parse and branch
		Map<String, String> messageEvent = new HashMap<String, String>();
		messageEvent.put("groupFromId", String.valueOf(AppController.getUserGroupId()));
		messageEvent.put("userId", String.valueOf(AppController.getSavedUserId()));
		messageEvent.put("groupToId", String.valueOf(groupId));

		ParseAnalytics.trackEventInBackground(eventType, messageEvent);

		// track event in branch
		Branch branch = Branch.getInstance();
		branch.userCompletedAction(eventType);
	}
	
	/**
	 * Method to make json object request where json response starts wtih {
	 * */
	public void makeJsonObjReq(String geturl) {
		// Puts the scan panel into its searching state before the request is queued; both
		// listeners below stop it again.
		startAnimation();
		// Making a request to url and getting response
		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Method.GET, geturl, null, new Response.Listener<JSONObject>() {
	
			@Override
			public void onResponse(JSONObject response) {
				try {
					Log.d(TAG, response.toString());
					// Volley delivers both listeners on the main thread, so fields and views are
					// touched directly here.
					jsonObj = response;
	
					// calling the method to dispay the retrieved data from the
					// server
					setGroupDetails(jsonObj);
					// Must follow setGroupDetails, since the adapter shares arrayListGroup and
					// must be told the list grew before setCurrentItem can go past the old count.
					mJazzy.getAdapter().notifyDataSetChanged();
					Log.e(TAG, "Array List Size Count+++++: " + "error binding adaptor");
					// If the fragment is detached, the groups stay added, but no page, panel or
					// stored size is updated.
					if (getActivity() != null) {
						int size = ((MainActivity) getActivity()).preferences.getLastSize();
						// lastSize is the list size stored after the previous load and is stored
						// again below. Example: 5 stored, 5 more received, size 10 > 5, so page 5,
						// the first new group, shows; if the response adds nothing, the page at
						// lastShown shows instead.
						if (arrayListGroup.size() > size) {
							mJazzy.setCurrentItem(size);
						}else{
							mJazzy.setCurrentItem(lastShown);	
						}
						
						// With no group at all the list buttons have no group to read, so the scan
						// panel stays, with the text an error shows.
						if (arrayListGroup.size() > 0) {
							llListGroup.setVisibility(View.VISIBLE);
							llScanGroup.setVisibility(View.GONE);
						} else {
							lbl.setText(getString(R.string.no_one_around));
						}
						// A fresh load starts the two-idle end check over.
						isLast = false;
						stopAnimation();
						((MainActivity) getActivity()).preferences.putLastSize(arrayListGroup.size());
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
	
			@Override
			public void onErrorResponse(VolleyError error) {
				// On any failure of the request the animation stops, the scan panel keeps the
				// no-one-around text, and the list is left as it was.
				stopAnimation();
				// The try guards getString, which throws when the fragment is no longer attached
				// to an activity.
				try {
					lbl.setText(getString(R.string.no_one_around));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}) {
	
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Only a JSON content type header is sent; this GET carries no body.
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				return headers;
			}
	
		};
	
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
	}
	
	/**
	 * Binds the pager to arrayListGroup through a MainAdapter and tracks the selected page and the
	 * end of the list in fields and preferences.
	 */
	private void setupPager(View v, JazzyViewPager.TransitionEffect effect) {
		mJazzy = (JazzyViewPager) v.findViewById(R.id.jazzy_pager);
		mJazzy.setTransitionEffect(effect);
		// The adapter gets the fragment's own list, not a copy, which is what lets onResponse just
		// notify after appending.
		mJazzy.setAdapter(new MainAdapter(arrayListGroup));
		// ViewPager takes this margin in pixels.
		mJazzy.setPageMargin(30);
		mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				// Saving the id on each selection is what the scan button later reads as its
				// starting point.
				lastGroupId = arrayListGroup.get(position).getId();
				lastPage = position;
				((MainActivity) getActivity()).preferences.putLastGroupId(lastGroupId);
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int state) {
				// Only idle states count; dragging and settling states leave isLast alone.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// a second idle state on the last page means the end of the list was reached
					if(lastPage == arrayListGroup.size() - 1) {
						// On the second idle at the last page, the id and list size are saved, the
						// list panel gives way to the scan panel with the no-group text, and the
						// end is reported.
						if (isLast) {
							((MainActivity) getActivity()).preferences.putLastGroupId(lastGroupId);	
							((MainActivity) getActivity()).preferences.putLastSize(arrayListGroup.size());							
							lbl.setText(getString(R.string.no_group));	
							llListGroup.setVisibility(View.GONE);
							llScanGroup.setVisibility(View.VISIBLE);
							llBtn.setVisibility(View.VISIBLE);

							sendMessageEvents("USER_REACH_GROUP_LIST_END", lastGroupId);
						}
						// Set after the check, so the first idle only arms it. Example: with 4
						// groups, settling on page 3 arms it, and a further drag that stays on
						// page 3 ends in a second idle that opens the scan panel.
						isLast = true;	
					}else{
						isLast = false;
					}
				}
			}
		});
	}
	
	
	/**
	 * Reads the groups array and appends one Group per entry without clearing the list first;
	 * numeric fields are read as strings and parsed.
	 */
	public void setGroupDetails(JSONObject jsonObject) {
		JSONArray jsonArray;
		Group grp;
		try {
			// A missing groups key, a missing required field or a value that fails to parse throws
			// into the catch below.
			jsonArray = jsonObject.getJSONArray("groups");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				grp = new Group();
				grp.setId(Integer.parseInt(jsonObj.getString("id")));
				grp.setName(jsonObj.getString("name"));
				grp.setCity(jsonObj.getString("city"));
				grp.setGroup_type(Integer.parseInt(jsonObj.getString("group_type")));
				grp.setLatitude(Float.parseFloat(jsonObj.getString("latitude")));
				grp.setLongitude(Float.parseFloat(jsonObj.getString("longitude")));
				grp.setNum_members(Integer.parseInt(jsonObj.getString("num_members")));

				// The owner object is required; only its picture and name are copied.
				JSONObject ownerObj = jsonObj.getJSONObject("owner");
				User _owner = new User();
				_owner.setProfilePic(ownerObj.getString("profile_pic"));
				_owner.setName(ownerObj.getString("name"));
				grp.setOwner(_owner);

				// Members are optional; without the key, setMembers is not called for this group.
				if (jsonObj.has("members")) {
					JSONArray memberArray = jsonObj.getJSONArray("members");
					ArrayList<User> memberList = new ArrayList<User>();
					for (int j = 0; j < memberArray.length(); j++) {
						JSONObject memberObj = memberArray.getJSONObject(j);
						User _member = new User();
						_member.setGender(Integer.parseInt(memberObj.getString("sex")));
						_member.setName(memberObj.getString("name"));
						memberList.add(_member);
					}
					grp.setMembers(memberList);
				}

				// An absent picture is stored as an empty string, which MainAdapter checks to
				// choose the member layouts instead of a single image.
				if (jsonObj.has("profile_picture")) {
					grp.setProfile_picture(jsonObj.getString("profile_picture"));
				} else {
					grp.setProfile_picture("");
				}
				if (getActivity() != null && ((MainActivity) getActivity()).preferences != null) {
					// lastShown takes i, the index within this response's array.
					if (grp.getId() == ((MainActivity) getActivity()).preferences.getLastGroupId()) {
						lastShown = i;
					}
				}

				// Added only after every field above was read, so a failing entry is never added.
				arrayListGroup.add(grp);
			}
		} catch (Exception je) {
			// Entries before the failing one stay in the list; the rest of the response is
			// dropped.
			je.printStackTrace();
		}

	}

	/**
	 * Builds one page per group from the shared list and opens group info when a page's image or
	 * name is tapped.
	 */
	private class MainAdapter extends PagerAdapter implements View.OnClickListener {

		private ArrayList<Group> adapterListGroup = new ArrayList<Group>();

		/**
		 * Replaces the initial empty list with the caller's list, sharing it with the fragment.
		 */
		public MainAdapter(ArrayList<Group> arrayListGroup) {
			this.adapterListGroup = arrayListGroup;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The holder is filled and used only within this call; it is not stored on the view.
			ViewHolder holder = new ViewHolder();
			Group grp = adapterListGroup.get(position);

			//send position and tracker of main
			final Map<String, String> analytics = new HashMap<>();
			analytics.put("group_from", AppController.getUserGroupId());
			analytics.put("group_to", String.valueOf(grp.getId()));
			analytics.put("position", String.valueOf(position));
			analytics.put("total_groups", String.valueOf(adapterListGroup.size()));

			// Logged each time the pager creates a page, including when it recreates pages it
			// dropped, so one group can log this more than once.
			FlurryAgent.logEvent("SHOW_GROUP_OVERVIEW", analytics);

			// Inflated without a parent; container.addView at the end attaches it.
			LinearLayout v = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.group_detail, null); 

			holder.ivGroup = (ImageView) v.findViewById(R.id.ivGroup);
			holder.tvGrpName = (TextView) v.findViewById(R.id.tvGrpName);
			holder.ivGroup.setOnClickListener(this);
			holder.tvGrpName.setOnClickListener(this);
			holder.tvLocation = (TextView) v.findViewById(R.id.tvLocation);
			holder.llTwoMember = (LinearLayout) v.findViewById(R.id.llTwoMember);
			holder.llThreeMember = (LinearLayout) v.findViewById(R.id.llThreeMember);
			holder.llFourMember = (LinearLayout) v.findViewById(R.id.llFourMember);

			holder.ivGroupOwner = (ImageView) v.findViewById(R.id.ivGroupOwner);
			holder.tvGroupOwnerName = (TextView) v.findViewById(R.id.tvGroupOwnerName);
			holder.tvGroupMember = (ImageView) v.findViewById(R.id.tvGroupMember);
			holder.tvGroupMemberName = (TextView) v.findViewById(R.id.tvGroupMemberName);

			holder.ivGroupOwner3 = (ImageView) v.findViewById(R.id.ivThreeGroupOwner);
			holder.tvGroupOwnerName3 = (TextView) v.findViewById(R.id.tvThreeGroupOwnerName);

			holder.ivThreeGroupMember1 = (ImageView) v.findViewById(R.id.ivThreeGroupMember1);
			holder.tvThreeGroupMember1Name = (TextView) v.findViewById(R.id.tvThreeGroupMember1Name);
			holder.ivThreeGroupMember2 = (ImageView) v.findViewById(R.id.ivThreeGroupMember2);
			holder.tvThreeGroupMember2Name = (TextView) v.findViewById(R.id.tvThreeGroupMember2Name);

			holder.ivGroupOwner4 = (ImageView) v.findViewById(R.id.ivFourGroupOwner);
			holder.tvGroupOwnerName4 = (TextView) v.findViewById(R.id.tvFourGroupOwnerName);

			holder.ivFourGroupMember1 = (ImageView) v.findViewById(R.id.ivFourGroupMember1);
			holder.tvFourGroupMember1Name = (TextView) v.findViewById(R.id.tvFourGroupMember1Name);
			holder.ivFourGroupMember2 = (ImageView) v.findViewById(R.id.ivFourGroupMember2);
			holder.tvFourGroupMember2Name = (TextView) v.findViewById(R.id.tvFourGroupMember2Name);
			holder.ivFourGroupMember3 = (ImageView) v.findViewById(R.id.ivFourGroupMember3);
			holder.tvFourGroupMember3Name = (TextView) v.findViewById(R.id.tvFourGroupMember3Name);

			// With no picture, the layout depends on the member count of 2, 3 or 4. Any other
			// count lays the plain three_member picture over the group image, above the name and
			// city.
			if ("".equals(grp.getProfile_picture())) {
				//set diff view for number of members
				if (grp.getNum_members() == 2) {
					// The single image is hidden and the two-member block shown; every name and
					// the city are passed through URLDecoder as UTF-8 before display.
					holder.ivGroup.setVisibility(View.GONE);
					holder.llTwoMember.setVisibility(View.VISIBLE);
					ArrayList<User> objuser;

					try {
						holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
						holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
						holder.tvGroupOwnerName.setText(URLDecoder.decode(grp.getOwner().getName(), "UTF-8"));
						setGroupImage(holder.ivGroupOwner, URLDecoder.decode(grp.getOwner().getProfilePic(), "UTF-8"));

						// Member data is read from index 1, so a two-member group reads only
						// get(1); with an empty member list a placeholder name and a picture
						// chosen by group type fill the slot.
						if (grp.getMembers().size() > 0) {
							objuser = grp.getMembers();
							holder.tvGroupMemberName.setText(URLDecoder.decode(objuser.get(1).getName(), "UTF-8"));
							holder.tvGroupMember.setImageResource((objuser.get(1).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy));
						} else {
							holder.tvGroupMemberName.setText(URLDecoder.decode("Member One", "UTF-8"));
							holder.tvGroupMember.setImageResource((grp.getGroup_type() == Group.FEMALE_GROUP ? R.drawable.girl : R.drawable.boy));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (grp.getNum_members() == 3) {
					holder.ivGroup.setVisibility(View.GONE);
					holder.llThreeMember.setVisibility(View.VISIBLE);
					ArrayList<User> objuser;

					try {
						holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
						holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
						holder.tvGroupOwnerName3.setText(URLDecoder.decode(grp.getOwner().getName(), "UTF-8"));
						setGroupImage(holder.ivGroupOwner3, URLDecoder.decode(grp.getOwner().getProfilePic(), "UTF-8"));

						// Indexes 1 and 2 fill the two member slots; the empty-list branch fills
						// only the first slot.
						if (grp.getMembers().size() > 0) {
							objuser = grp.getMembers();
							holder.tvThreeGroupMember1Name.setText(URLDecoder.decode(objuser.get(1).getName(), "UTF-8"));
							holder.ivThreeGroupMember1.setImageResource((objuser.get(1).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy));
							holder.tvThreeGroupMember2Name.setText(URLDecoder.decode(objuser.get(2).getName(), "UTF-8"));
							holder.ivThreeGroupMember2.setImageResource((objuser.get(2).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy));
						} else {
							holder.tvThreeGroupMember1Name.setText(URLDecoder.decode("Member One", "UTF-8"));
							holder.ivThreeGroupMember1.setImageResource((grp.getGroup_type() == Group.FEMALE_GROUP ? R.drawable.girl : R.drawable.boy));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (grp.getNum_members() == 4) {
					holder.ivGroup.setVisibility(View.GONE);
					holder.llFourMember.setVisibility(View.VISIBLE);

					ArrayList<User> objuser;

					try {
						holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
						holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
						holder.tvGroupOwnerName4.setText(URLDecoder.decode(grp.getOwner().getName(), "UTF-8"));
						setGroupImage(holder.ivGroupOwner4, URLDecoder.decode(grp.getOwner().getProfilePic(), "UTF-8"));

						// Indexes 1 to 3 fill the three member slots; again only the first slot
						// gets a placeholder when the list is empty.
						if (grp.getMembers().size() > 0) {
							objuser = grp.getMembers();
							holder.tvFourGroupMember1Name.setText(URLDecoder.decode(objuser.get(1).getName(), "UTF-8"));
							holder.ivFourGroupMember1.setImageResource((objuser.get(1).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy));
							holder.tvFourGroupMember2Name.setText(URLDecoder.decode(objuser.get(2).getName(), "UTF-8"));
							holder.ivFourGroupMember2.setImageResource((objuser.get(2).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy));

							holder.tvFourGroupMember3Name.setText(URLDecoder.decode(objuser.get(3).getName(), "UTF-8"));
							holder.ivFourGroupMember3.setImageResource((objuser.get(3).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy));
						} else {
							holder.tvFourGroupMember1Name.setText(URLDecoder.decode("Member One", "UTF-8"));
							holder.ivFourGroupMember1.setImageResource((grp.getGroup_type() == Group.FEMALE_GROUP ? R.drawable.girl : R.drawable.boy));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				} else {
					((ViewGroup) holder.ivGroup.getParent()).addView(getActivity().getLayoutInflater().inflate(R.layout.three_member, null));
					try {
						holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
						holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} else {
				// for group or communities
				setGroupImage(holder.ivGroup, grp.getProfile_picture());

				// With a picture, the group image stays in place and this code makes none of the
				// member blocks visible.
				try {
					holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
					holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			container.addView(v);
			// Registers the page under its position so destroyItem can look it up by position.
			mJazzy.setObjectForPosition(v, position);

			return v;
		}
		
		private void setGroupImage(ImageView ivGroup, String imgUrl) {
			if (imgUrl != null) {
				ImageLoader.getInstance().displayImage(imgUrl, ivGroup, AppController.getInstance().getLoaderOption());
			}
		}

		class ViewHolder {
			ImageView ivGroup, ivGroupOwner, tvGroupMember, ivGroupOwner3, ivThreeGroupMember1, ivThreeGroupMember2,
			ivGroupOwner4, ivFourGroupMember1, ivFourGroupMember2, ivFourGroupMember3;
			TextView tvGrpName, tvLocation, tvGroupOwnerName, tvGroupMemberName, tvGroupOwnerName3,
			tvThreeGroupMember1Name, tvThreeGroupMember2Name, tvGroupOwnerName4, tvFourGroupMember1Name,
			tvFourGroupMember2Name, tvFourGroupMember3Name;
			LinearLayout llTwoMember, llThreeMember, llFourMember;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Removes the view registered for this position rather than the passed object.
			container.removeView(mJazzy.findViewFromObject(position));
		}

		@Override
		public int getCount() {
			return adapterListGroup.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// JazzyViewPager may wrap a page in an OutlineContainer; then the page is its first
			// child, so that child is compared with the object returned by instantiateItem.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

		@Override
		public void onClick(View v) {
			int i = v.getId();
			// Tapping the image or name opens the info screen for the current page, always with
			// isUserMode false, unlike the info button, which checks for the own group.
			if (i == R.id.ivGroup || i == R.id.tvGrpName) {
				((MainActivity) getActivity()).grpInfo = arrayListGroup.get(mJazzy.getCurrentItem());;
				AppController.isUserMode = false;
				((MainActivity) getActivity()).launchFragment(-2);
			}
		}
	}
}
