/*
 * Shows a swipeable preview of groups: on view creation it starts a looping search animation and
 * requests groups from a demo URL filtered by the saved user's gender. The response is parsed into
 * Group objects that are appended to one list, and the pager adapter holds that same list, so a
 * dataset-changed call is enough to show new pages. The pager then jumps to a position chosen from
 * stored preferences. Selecting a page stores the last group id, and swiping past the last page
 * swaps the list for an end-of-list panel. Every callback casts the host to
 * UserRegisteredActivity, so the fragment needs that activity.
 */
package net.pelrolor.groupplan.tutorial.preview_groups;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomFragment;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.pager.JazzyViewPager;
import net.pelrolor.groupplan.pager.OutlineContainer;
import net.pelrolor.groupplan.parsing.Parsing;
import net.pelrolor.groupplan.registration.UserRegisteredActivity;
import net.pelrolor.groupplan.utils.Urls;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreviewGroupsFragment extends CustomFragment {
    /**
     * The log tag comes from Parsing, so this fragment's log lines appear under that class's
     * simple name.
     */
    private String TAG = Parsing.class.getSimpleName();

    public static final String GROUP_IMG = "group_img";

    /** private integer */
    private int lastGroupId, groupCount , lastShown, lastPage , h ,w;

    /** private boolean */
    private boolean isLast = false;

    /** private String */
    private String tag_json_obj = "jobj_req", groupImg;

    /** private LinearLayout */
    private LinearLayout llListGroup , llScanGroup , llBtn;

    /**JazzyViewPager */
    private JazzyViewPager mJazzy;

    private Group groupInfo;

    /** private TextView */
    private TextView lbl;

    /**
     * Holds the most recent response; onResponse assigns it just before handing it to
     * setGroupDetails.
     */
    private JSONObject jsonObj;

    /**
     * ivanimation carries the search animation as its background and is squared once laid out;
     * ivpic1 is only looked up in onCreateView.
     */
    private ImageView ivanimation , ivpic1;

    /**
     * One list shared by the pager adapter, both click handlers, the page listener and
     * setGroupDetails; setGroupDetails only appends, so groups from repeated responses accumulate
     * instead of replacing earlier ones.
     */
    private ArrayList<Group> arrayListGroup = new ArrayList<>();

    /**
     *
     * override method OnCreate()
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The up arrow and explore title are set only when there is an activity with a support
        // action bar; otherwise the bar is left as it is.
        if (getActivity() != null
                && ((UserRegisteredActivity)getActivity()).getSupportActionBar() != null) {
            ((UserRegisteredActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((UserRegisteredActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((UserRegisteredActivity) getActivity()).getSupportActionBar().setTitle(R.string.explore_title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the returned view is attached by the fragment machinery, not
        // here.
        View v = inflater.inflate(R.layout.demo_groups_container, null);

        /** Layouts */
        llListGroup = (LinearLayout) v.findViewById(R.id.llListGroup);
        llScanGroup = (LinearLayout) v.findViewById(R.id.llScanGroup);
        llBtn = (LinearLayout) v.findViewById(R.id.llBtn);

        /** Textviews */
        lbl = (TextView) v.findViewById(R.id.lbl);

        /** imageviews */
        ivanimation = (ImageView) v.findViewById(R.id.ivanimationMain);
        ivpic1 = (ImageView) v.findViewById(R.id.ivpic1);

        /** set default height and width*/
        try {
            // The measured size is unknown until layout, so squaring waits for a global layout
            // pass; the listener stays registered and runs on every later pass as well.
            ivanimation.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Example: measured 400 wide by 300 high gives w > h, so both sides become
                    // 300; the view is squared to its shorter side.
                    w = ivanimation.getMeasuredWidth();
                    h = ivanimation.getMeasuredHeight();
                    // Zero sizes mean layout has not measured yet; once the view is square, w
                    // equals h and nothing is set, so the re-layout caused by setLayoutParams does
                    // not keep resizing.
                    if (w != 0 && h != 0 && w != h) {
                        ViewGroup.LayoutParams lp = ivanimation.getLayoutParams();
                        if (w > h) {
                            lp.width = h;
                            lp.height = h;
                        }
                        else {
                            lp.width = w;
                            lp.height = w;
                        }
                        ivanimation.setLayoutParams(lp);
                    }
                }
            });

        }

        catch (Exception e){
            e.printStackTrace();
        }
        /** Animation work */
        ivanimation.setBackgroundResource(R.drawable.animation_frame);
        // The cast holds only because the background was just set to the animation drawable;
        // looping (not one-shot) keeps it running until stopAnimation.
        Anim = (AnimationDrawable) ivanimation.getBackground();
        Anim.setOneShot(false);

        // Gender is sent as a query parameter, so the demo list depends on the saved user's
        // gender.
        makeJsonObjReq(Urls.DEMO_URL + "?user_gender=" + AppController.getUserSaved().getGender());
        // The request is queued before the pager exists, but Volley delivers responses on the main
        // thread after onCreateView returns, so mJazzy is set by the time onResponse reads it.
        setupPager(v, JazzyViewPager.TransitionEffect.Stack);

        setTouchNClick(v.findViewById(R.id.btnMessage));
        setTouchNClick(v.findViewById(R.id.btnLike));
        setTouchNClick(v.findViewById(R.id.btnInfo));
        setTouchNClick(v.findViewById(R.id.btnBackList));
        // The scan button is registered with a gray icon resource in place of the plain
        // touch-and-click setup the other buttons get.
        setTouchClickNImage(v.findViewById(R.id.btnScan), R.drawable.ic_scan_gray);
        return v;
    }

    private AnimationDrawable Anim;

    /**
     * Start Animation Of Search
     */
    private void startAnimation() {
        // The background is reassigned because stopAnimation replaces it with a plain colour,
        // after which getBackground no longer returns the animation; re-reading Anim here keeps
        // the field pointing at the drawable being started.
        if (!Anim.isRunning()) {
            ivanimation.setBackgroundResource(R.drawable.animation_frame);
            Anim = (AnimationDrawable) ivanimation.getBackground();
            lbl.setText(getString(R.string.searching));
            Anim.start();
        }
    }
    private void setImage(ImageView ivGroup, String imgUrl) {
        // A null URL leaves the image view unchanged instead of starting a load.
        if (imgUrl != null){
            ImageLoader.getInstance().displayImage(imgUrl, ivGroup, AppController.getInstance().getLoaderOption());
        }
    }
    /**
     * stop Animation Of Search
     */
    private void stopAnimation() {
        // Guarded by isRunning so a second call, such as from both a response and an error, does
        // nothing; the white background also removes the animation frames from view.
        if (Anim.isRunning()) {
            Anim.stop();
            ivanimation.setBackgroundColor(Color.WHITE);
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Like and message only show a not-allowed notice in this preview; info and back-to-list
        // change screens.
        if (v.getId() == R.id.btnLike) {

            AppController.ShowMassage(getActivity(), getString(R.string.toque_not_allowed));
        }
        else if (v.getId() == R.id.btnMessage) {
            AppController.ShowMassage(getActivity(), getString(R.string.message_not_allowed));
        }
        else if (v.getId() == R.id.btnInfo) {
            ((UserRegisteredActivity) getActivity()).grpInfo = arrayListGroup.get(mJazzy.getCurrentItem());
            // The group id is turned into a string and compared case-insensitively with the user's
            // own group id; a match puts AppController into user mode before launchFragment(-2)
            // opens the group details for grpInfo.
            if((((UserRegisteredActivity) getActivity()).grpInfo.getId()+"").equalsIgnoreCase(AppController.getUserGroupId()))
            {
                AppController.isUserMode=true;
            }
            else
            {
                AppController.isUserMode=false;
            }

            ((UserRegisteredActivity) getActivity()).launchFragment(-2);
        }
        else if (v.getId() == R.id.btnScan) {
            // scanning does nothing in the preview
        }

        else if (v.getId() == R.id.btnBackList) {
            // Restores the list panel before removing this fragment, undoing the swap made when
            // the end of the list is reached.
            llListGroup.setVisibility(View.VISIBLE);
            llScanGroup.setVisibility(View.GONE);
            ((UserRegisteredActivity) getActivity()).removeCurrentFragment();
        }
    }

    /**
     * Method to make json object request where json response starts wtih {
     */
    public void makeJsonObjReq(String url) {
        // The searching label and animation start before queuing, so they show until one of the
        // two listeners stops the animation.
        startAnimation();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d(TAG, response.toString());
                            // Parsed groups are appended to arrayListGroup, and the adapter is
                            // then told its shared list changed.
                            jsonObj = response;
                            setGroupDetails(jsonObj);
                            mJazzy.getAdapter().notifyDataSetChanged();
                            Log.e(TAG, "Array List Size Count+++++: " + "error binding adaptor");
                            if (getActivity() != null) {
                                // The stored size is the list length after the previous response.
                                // Example: stored 5 and now 8 groups, so the pager opens at index
                                // 5, the first new group; with 5 or fewer it opens at lastShown,
                                // the index matched from the stored group id (0 if none matched).
                                int size = ((UserRegisteredActivity) getActivity()).preferences.getLastSize();
                                if (arrayListGroup.size() > size) {
                                    mJazzy.setCurrentItem(size);
                                }
                                else {
                                    mJazzy.setCurrentItem((lastShown));
                                }

                                // With no group at all the info button has no group to read, so
                                // the scan panel stays.
                                if (arrayListGroup.size() > 0) {
                                    llListGroup.setVisibility(View.VISIBLE);
                                    llScanGroup.setVisibility(View.GONE);
                                }
                                // A fresh response clears the end-of-list flag, so the end panel
                                // needs two more idle states on the last page before it appears
                                // again.
                                isLast = false;
                                // The animation stops and the new size is stored only when an
                                // activity is attached; an exception anywhere above skips both.
                                stopAnimation();
                                ((UserRegisteredActivity) getActivity()).preferences.putLastSize(arrayListGroup.size());
                            }
                        }

                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // On failure the list and pager are left as they were; only the animation stops.
                stopAnimation();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // These headers replace any defaults for the GET; the request has no body.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Setup the ViewPager
     *
     * @param v       root view of the layout
     * @param setting TransitionEffect for this ViewPager
     */
    private void setupPager(View v, JazzyViewPager.TransitionEffect setting) {
        mJazzy = (JazzyViewPager) v.findViewById(R.id.jazzy_pager);

        // Set the TransitionEffect
        mJazzy.setTransitionEffect(setting);
        // The adapter gets the fragment's own list by reference, which is why appending in
        // setGroupDetails followed by notifyDataSetChanged adds pages.
        mJazzy.setAdapter(new MainAdapter(arrayListGroup));
        // The page margin is in pixels, not dp.
        mJazzy.setPageMargin(30);

        mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // Records the selected group's id and index, and stores the id so a later response
                // can reopen the pager on the same group through lastShown.
                lastGroupId = arrayListGroup.get(position).getId();
                lastPage = position;
                ((UserRegisteredActivity) getActivity()).preferences.putLastGroupId(lastGroupId);
            }

            // This method will be invoked when the current page is scrolled
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            // Called when the scroll state changes.
            @Override
            public void onPageScrollStateChanged(int state) {
                // Reaching the end takes two idle states on the last page. Example: with 8 groups,
                // settling on index 7 first sets isLast; a further drag that bounces back settles
                // idle again with isLast true, and the end panel replaces the list.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (lastPage == arrayListGroup.size()-1) {
                        if (isLast) {
                            ((UserRegisteredActivity) getActivity()).preferences.putLastGroupId(lastGroupId);
                            ((UserRegisteredActivity) getActivity()).preferences.putLastSize(arrayListGroup.size());
                            lbl.setText(getString(R.string.no_more_gossip));
                            llListGroup.setVisibility(View.GONE);
                            llScanGroup.setVisibility(View.VISIBLE);
                            llBtn.setVisibility(View.VISIBLE);
                        }
                        // Stays true after the end panel is shown; leaving the last page or a new
                        // response resets it.
                        isLast = true;
                    }
                    else {
                        isLast = false;
                    }
                }
            }
        });
    }

    /**
     * Json object parsing
     * @param jsonObject --> response of api
     */
    public void setGroupDetails(JSONObject jsonObject) {
        // Walks the response's groups array in order and builds one Group per entry, each with its
        // owner, optional members and a profile picture string that is empty when absent.
        Group grp;
        try {
            // A missing groups key throws at once and is caught below, leaving the list unchanged.
            JSONArray jsonArray = jsonObject.getJSONArray("groups");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                grp = new Group();
                // Numeric fields are read as strings and parsed, so a non-numeric value throws
                // NumberFormatException and ends the loop.
                grp.setId(Integer.parseInt(jsonObj.getString("id")));
                grp.setName(jsonObj.getString("name"));
                grp.setCity(jsonObj.getString("city"));
                grp.setGroup_type(Integer.parseInt(jsonObj.getString("group_type")));
                grp.setLatitude(Float.parseFloat(jsonObj.getString("latitude")));
                grp.setLongitude(Float.parseFloat(jsonObj.getString("longitude")));
                grp.setNum_members(Integer.parseInt(jsonObj.getString("num_members")));

                //------------ Creating Owner Object ------------//
                JSONObject ownerObj = jsonObj.getJSONObject("owner");
                // The owner keeps only the picture URL and name; the adapter later decodes both.
                User _owner = new User();
                _owner.setProfilePic(ownerObj.getString("profile_pic"));
                _owner.setName(ownerObj.getString("name"));

                grp.setOwner(_owner);

                //------------ Creating members Object ------------//
                if (jsonObj.has("members")) {
                    // Each member gets a numeric gender from "sex" and a name; without a members
                    // key, setMembers is never called for this group.
                    JSONArray memberArray = jsonObj.getJSONArray("members");
                    ArrayList<User> memberList = new ArrayList<>();
                    for (int j = 0; j < memberArray.length(); j++) {
                        JSONObject memberObj = memberArray.getJSONObject(j);
                        User _member = new User();
                        _member.setGender(Integer.parseInt(memberObj.getString("sex")));
                        _member.setName(memberObj.getString("name"));
                        memberList.add(_member);
                    }
                    grp.setMembers(memberList);
                }

                /* Checking profile picture*/
                if (jsonObj.has("profile_picture")) {
                    grp.setProfile_picture(jsonObj.getString("profile_picture"));
                }
                else {
                    // An empty string, not null, marks a group without a picture; the adapter
                    // tests for exactly "" to pick the member layouts.
                    grp.setProfile_picture("");
                }
                // lastShown takes the index i within this response's array of the group whose id
                // matches the stored last group id; if several match, the last one wins.
                if (getActivity() != null && ((UserRegisteredActivity)getActivity()).preferences != null) {
                    if (grp.getId() == ((UserRegisteredActivity)getActivity()).preferences.getLastGroupId()) {
                        lastShown = i;
                    }
                }
                arrayListGroup.add(grp);
            }

        } catch (Exception je) {
            // An exception ends the loop; groups added before the failing entry stay in the list
            // and the rest of the array is skipped.
            je.printStackTrace();
        }
    }

    /**
     * Adapter for the viewpager
     */
    private class MainAdapter extends PagerAdapter implements View.OnClickListener{

        private ArrayList<Group> adapterListGroup = new ArrayList<>();

        public MainAdapter(ArrayList<Group> arrayListGroup) {
            // Replaces the initial empty list with the caller's list, so getCount and
            // instantiateItem read the fragment's live data.
            adapterListGroup = arrayListGroup;

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A new holder is built for every page and not attached to the view; it only gathers
            // the lookups for this call.
            ViewHolder holder = new ViewHolder();
            Group grp = adapterListGroup.get(position);
            // Each page is inflated fresh, since nothing is reused between positions.
            LinearLayout v = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.group_detail, null);

            holder.ivGroup=(ImageView)v.findViewById(R.id.ivGroup);
            holder.tvGrpName=(TextView)v.findViewById(R.id.tvGrpName);
            // Taps on the group image or name go to this adapter's onClick.
            holder.ivGroup.setOnClickListener(this);
            holder.tvGrpName.setOnClickListener(this);
            holder.tvLocation=(TextView)v.findViewById(R.id.tvLocation);

            holder.llTwoMember=(LinearLayout)v.findViewById(R.id.llTwoMember);
            holder.llThreeMember=(LinearLayout)v.findViewById(R.id.llThreeMember);
            holder.llFourMember=(LinearLayout)v.findViewById(R.id.llFourMember);

            holder.ivGroupOwner=(ImageView)v.findViewById(R.id.ivGroupOwner);
            holder.tvGroupOwnerName=(TextView)v.findViewById(R.id.tvGroupOwnerName);
            holder.tvGroupMember=(ImageView) v.findViewById(R.id.tvGroupMember);
            holder.tvGroupMemberName=(TextView)v.findViewById(R.id.tvGroupMemberName);

            holder.ivGroupOwner3=(ImageView)v.findViewById(R.id.ivThreeGroupOwner);
            holder.tvGroupOwnerName3=(TextView)v.findViewById(R.id.tvThreeGroupOwnerName);
            holder.ivThreeGroupMember1=(ImageView) v.findViewById(R.id.ivThreeGroupMember1);
            holder.tvThreeGroupMember1Name=(TextView)v.findViewById(R.id.tvThreeGroupMember1Name);
            holder.ivThreeGroupMember2=(ImageView) v.findViewById(R.id.ivThreeGroupMember2);
            holder.tvThreeGroupMember2Name=(TextView)v.findViewById(R.id.tvThreeGroupMember2Name);

            holder.ivGroupOwner4=(ImageView)v.findViewById(R.id.ivFourGroupOwner);
            holder.tvGroupOwnerName4=(TextView)v.findViewById(R.id.tvFourGroupOwnerName);
            holder.ivFourGroupMember1=(ImageView) v.findViewById(R.id.ivFourGroupMember1);
            holder.tvFourGroupMember1Name=(TextView)v.findViewById(R.id.tvFourGroupMember1Name);
            holder.ivFourGroupMember2=(ImageView) v.findViewById(R.id.ivFourGroupMember2);
            holder.tvFourGroupMember2Name=(TextView)v.findViewById(R.id.tvFourGroupMember2Name);
            holder.ivFourGroupMember3=(ImageView) v.findViewById(R.id.ivFourGroupMember3);
            holder.tvFourGroupMember3Name=(TextView)v.findViewById(R.id.tvFourGroupMember3Name);


            // Without a picture the page is built from the member count: 2, 3 and 4 use their own
            // member layouts, and any other count adds an extra view beside the group image.
            if ("".equals(grp.getProfile_picture())) {
                // Names and city are URL-decoded as UTF-8, so "New+York" shows as "New York" and
                // percent escapes become characters.
                if (grp.getNum_members() == 2) {
                    holder.ivGroup.setVisibility(View.GONE);
                    holder.llTwoMember.setVisibility(View.VISIBLE);
                    try {

                        holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
                        holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
                        holder.tvGroupOwnerName.setText(URLDecoder.decode(grp.getOwner().getName(), "UTF-8"));
                        setGroupImage(holder.ivGroupOwner,URLDecoder.decode(grp.getOwner().getProfilePic(), "UTF-8"));
                        // With members present, the second slot reads index 1, so the members list
                        // needs at least two entries here; gender picks the girl or boy icon.
                        if(grp.getMembers().size()>0)
                        {
                            ArrayList<User> objuser = grp.getMembers();
                            holder.tvGroupMemberName.setText(URLDecoder.decode(objuser.get(1).getName(), "UTF-8"));
                            holder.tvGroupMember.setImageResource(objuser.get(1).getGender() == User.FEMALE  ? R.drawable.girl : R.drawable.boy);
                        }
                        else
                        {
                            // Decoding leaves this fixed text as it is; the icon falls back to the
                            // group type when there are no members.
                            holder.tvGroupMemberName.setText(URLDecoder.decode("Member One", "UTF-8"));
                            holder.tvGroupMember.setImageResource(grp.getGroup_type() == Group.FEMALE_GROUP  ? R.drawable.girl : R.drawable.boy);
                        }

                    }
                    catch (UnsupportedEncodingException e) {

                        e.printStackTrace();
                    }

                }
                else if (grp.getNum_members() == 3) {
                    holder.ivGroup.setVisibility(View.GONE);
                    holder.llThreeMember.setVisibility(View.VISIBLE);
                    try {

                        holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
                        holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
                        holder.tvGroupOwnerName3.setText(URLDecoder.decode(grp.getOwner().getName(), "UTF-8"));
                        setGroupImage(holder.ivGroupOwner3, URLDecoder.decode(grp.getOwner().getProfilePic(), "UTF-8"));

                        // The three-member layout reads indices 1 and 2, so a non-empty members
                        // list needs at least three entries.
                        if (grp.getMembers().size() > 0) {
                            ArrayList<User> objuser = grp.getMembers();

                            holder.tvThreeGroupMember1Name.setText(URLDecoder.decode(objuser.get(1).getName(), "UTF-8"));
                            holder.ivThreeGroupMember1.setImageResource(objuser.get(1).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy);
                            holder.tvThreeGroupMember2Name.setText(URLDecoder.decode(objuser.get(2).getName(), "UTF-8"));
                            holder.ivThreeGroupMember2.setImageResource(objuser.get(2).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy);
                        }
                        else {
                            // Only the first member slot gets a placeholder; the second keeps
                            // whatever the layout defines.
                            holder.tvThreeGroupMember1Name.setText(URLDecoder.decode("Member One", "UTF-8"));
                            holder.ivThreeGroupMember1.setImageResource(grp.getGroup_type() == Group.FEMALE_GROUP ? R.drawable.girl : R.drawable.boy);

                        }

                    }
                    catch (UnsupportedEncodingException e) {

                        e.printStackTrace();
                    }
                }
                else if (grp.getNum_members() == 4) {
                    holder.ivGroup.setVisibility(View.GONE);
                    holder.llFourMember.setVisibility(View.VISIBLE);
                    try {

                        holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
                        holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
                        holder.tvGroupOwnerName4.setText(URLDecoder.decode(grp.getOwner().getName(), "UTF-8"));
                        setGroupImage(holder.ivGroupOwner4,URLDecoder.decode(grp.getOwner().getProfilePic(), "UTF-8"));

                        // The four-member layout reads indices 1 to 3, so a non-empty members list
                        // needs at least four entries.
                        if (grp.getMembers().size() > 0) {
                            ArrayList<User> objuser = grp.getMembers();

                            holder.tvFourGroupMember1Name.setText(URLDecoder.decode(objuser.get(1).getName(), "UTF-8"));
                            holder.ivFourGroupMember1.setImageResource(objuser.get(1).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy);
                            holder.tvFourGroupMember2Name.setText(URLDecoder.decode(objuser.get(2).getName(), "UTF-8"));
                            holder.ivFourGroupMember2.setImageResource(objuser.get(2).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy);
                            holder.tvFourGroupMember3Name.setText(URLDecoder.decode(objuser.get(3).getName(), "UTF-8"));
                            holder.ivFourGroupMember3.setImageResource(objuser.get(3).getGender() == User.FEMALE ? R.drawable.girl : R.drawable.boy);
                        }
                        else {
                            // As in the three-member case, only the first slot is filled when
                            // there are no members.
                            holder.tvFourGroupMember1Name.setText(URLDecoder.decode("Member One", "UTF-8"));
                            holder.ivFourGroupMember1.setImageResource(grp.getGroup_type() == Group.FEMALE_GROUP ? R.drawable.girl : R.drawable.boy);

                        }

                    }
                    catch (UnsupportedEncodingException e) {

                        e.printStackTrace();
                    }
                }
                else {
                    // any other group size shows the three_member picture over the group image,
                    // above the name and city
                    ((ViewGroup) holder.ivGroup.getParent()).addView(getActivity().getLayoutInflater().inflate(R.layout.three_member, null));
                    // Only name and city are set in this branch; the inflated view is added to the
                    // same parent that holds ivGroup, which stays visible.
                    try {
                        holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
                        holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }
            else {
                // A group with a picture shows it in the full group image instead of member icons.
                setGroupImage(holder.ivGroup, grp.getProfile_picture());

                try {

                    holder.tvGrpName.setText(URLDecoder.decode(grp.getName(), "UTF-8"));
                    holder.tvLocation.setText(URLDecoder.decode(grp.getCity(), "UTF-8"));


                }
                catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
            }

            container.addView(v);
            // The view is registered with the pager under its position so destroyItem can find it
            // later with findViewFromObject.
            mJazzy.setObjectForPosition(v, position);

            return v;
        }
        private void setGroupImage(ImageView ivGroup, String imgUrl) {
            if (imgUrl != null){
                ImageLoader.getInstance().displayImage(imgUrl, ivGroup, AppController.getInstance().getLoaderOption());
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            // The view is looked up by position through the pager, not taken from obj.
            container.removeView(mJazzy.findViewFromObject(position));
        }

        @Override
        public int getCount() {
            return adapterListGroup.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // When the pager wraps a page in an OutlineContainer, the page object is that
            // container's first child; otherwise it is the view itself.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == obj;
            }
            else {
                return view == obj;
            }
        }
        @Override
        public void onClick(View v) {
            int id=v.getId();
            // Uses the pager's current item rather than this page's position, then opens group
            // details with launchFragment(-2) without changing AppController's user mode.
            if(id==R.id.ivGroup || id==R.id.tvGrpName) {
                ((UserRegisteredActivity) getActivity()).grpInfo = arrayListGroup.get(mJazzy.getCurrentItem());
                ((UserRegisteredActivity) getActivity()).launchFragment(-2);
            }

        }

        /**
         * Plain bag of the views found in group_detail, with separate owner and member fields for
         * the two, three and four member layouts.
         */
        class ViewHolder{

            ImageView ivGroup;
            TextView tvGrpName;
            TextView tvLocation;
            ImageView ivGroupOwner;
            TextView tvGroupOwnerName;
            ImageView tvGroupMember;
            TextView tvGroupMemberName;

            LinearLayout llTwoMember, llThreeMember, llFourMember;

            ImageView ivGroupOwner3, ivGroupOwner4;

            TextView tvGroupOwnerName3, tvGroupOwnerName4;

            ImageView ivThreeGroupMember1, ivThreeGroupMember2;

            TextView tvThreeGroupMember1Name, tvThreeGroupMember2Name;

            ImageView ivFourGroupMember1, ivFourGroupMember2, ivFourGroupMember3;

            TextView tvFourGroupMember1Name, tvFourGroupMember2Name, tvFourGroupMember3Name;

        }
    }

}
