/*
 * Shows the group that a Facebook friend belongs to and lets the current user ask to join it. The
 * friend's id arrives through setFacebookUserId, is kept in the fragment arguments, and is sent
 * with a "groupdetailsfacebook" CommonTask once the view is built. A successful reply is stored in
 * groupInfo and drawn by setupContainer2, which fills the header, a composite tile for groups of 2
 * to 4 members without a picture, and one row per member. A failure shows the no-group layout and
 * maps the server message to a string resource. The send button posts a "postRequestGroup" task
 * whose reply replaces groupInfo and redraws the screen. An "Access denied" or "Unauthorized"
 * reply opens ReLoginActivity, and a failed relogin sends the app back to SplashScreen.
 */
package net.pelrolor.groupplan.group_request;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.ReLoginActivity;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomFragment;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;

/**
 * A fragment with a no-argument constructor; the friend's id must be supplied with
 * setFacebookUserId before the fragment is shown, because the network fetch starts from
 * onCreateView.
 */
@SuppressLint("ValidFragment")
public class GroupFacebookProfile extends CustomFragment {
    /**
     * Used as the log tag when the friend's id is set.
     */
    public static final String TAG = "GroupFacebookProfile";
    private TextView tvnummembers, tvlocation, tvname, tvDesc;
    private LinearLayout linearMember;
    /**
     * Filled from the group owner's profile picture in setupContainer2; when empty, the owner's
     * row is treated like any other member and the owner slot of the composite tile is not set.
     */
    private String ownerImgURL = "";


    private Button sendToqueBt, sendMessageBt;

    private Button btnSendRequest;

    /**
     * The last group returned by the server, null until the first successful reply;
     * setupContainer2, checkAlreadyRequested and postGroupRequestAction all read it and assume it
     * is set.
     */
    private Group groupInfo;

    private RelativeLayout requestLayout;

    /**
     * Only one of these three composite tiles is made visible, the one whose size equals the
     * group's member count.
     */
    private LinearLayout llTwoMember, llThreeMember, llFourMember;


    private static final int EDIT_GROUP_REQUEST = 0;
    private ImageView imgProfile;

    private ImageView ivGroupOwner,
            ivGroupMember,
            ivGroupOwner3,
            ivThreeGroupMember1,
            ivThreeGroupMember2,
            ivGroupOwner4,
            ivFourGroupMember1,
            ivFourGroupMember2,
            ivFourGroupMember3;

    private TextView tvGroupOwnerName,
            tvGroupMemberName,
            tvGroupOwnerName3,
            tvThreeGroupMember1Name,
            tvThreeGroupMember2Name,
            tvGroupOwnerName4,
            tvFourGroupMember1Name,
            tvFourGroupMember2Name,
            tvFourGroupMember3Name;
    /**
     * Shared by both error callbacks, which reset it to the generic failure text on every error
     * before narrowing it.
     */
    private String errorMsg = "";

    private LinearLayout noGroupLayout, groupFoundLayout;

    private String userFacebookid = "";

    /**
     * userFacebookid is also kept in the arguments, so an instance re-created by the system reads
     * it back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public GroupFacebookProfile() {
    }

    /**
     * Call this before the fragment is added, since the bundle it stores is what onCreate reads
     * the id back from; it replaces any earlier arguments.
     */
    public void setFacebookUserId(String id) {
        this.userFacebookid = id;
        Bundle args = new Bundle();
        args.putString("userFacebookid", id);
        setArguments(args);
        Log.i(TAG, "Show group of user: " + id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without arguments the field keeps its current value; with arguments that lack the key it
        // becomes null.
        if (getArguments() != null)
            userFacebookid = getArguments().getString("userFacebookid");

    }

    private ProgressDialog pDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are looked up once here, and the callbacks of the network tasks later write to
        // these fields.
        View v = inflater.inflate(R.layout.facebook_group_detail, null);

        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setCancelable(false);

        noGroupLayout = (LinearLayout) v.findViewById(R.id.no_group_linelay);
        groupFoundLayout = (LinearLayout) v.findViewById(R.id.group_found_linelay);

        linearMember = (LinearLayout) v.findViewById(R.id.linearMember);
        imgProfile = (ImageView) v.findViewById(R.id.imgProfile);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The profile image is made square at 94 percent of the screen width; on a 1080 px wide
        // screen this gives (int) 1015.2 = 1015 px for both sides.
        int imgWidth = (int) (displaymetrics.widthPixels * 0.94f);

        // A very narrow reported width truncates to 0, and then the layout size from XML is kept.
        if (imgWidth != 0) {
            ViewGroup.LayoutParams lp = imgProfile.getLayoutParams();
            lp.width = imgWidth;
            lp.height = imgWidth;
            imgProfile.setLayoutParams(lp);
        }

        llTwoMember = (LinearLayout) v.findViewById(R.id.llTwoMember);
        llThreeMember = (LinearLayout) v.findViewById(R.id.llThreeMember);
        llFourMember = (LinearLayout) v.findViewById(R.id.llFourMember);

        ivGroupOwner = (ImageView) v.findViewById(R.id.ivGroupOwner);
        tvGroupOwnerName = (TextView) v.findViewById(R.id.tvGroupOwnerName);
        ivGroupMember = (ImageView) v.findViewById(R.id.tvGroupMember);
        tvGroupMemberName = (TextView) v.findViewById(R.id.tvGroupMemberName);

        ivGroupOwner3 = (ImageView) v.findViewById(R.id.ivThreeGroupOwner);
        tvGroupOwnerName3 = (TextView) v.findViewById(R.id.tvThreeGroupOwnerName);
        ivThreeGroupMember1 = (ImageView) v.findViewById(R.id.ivThreeGroupMember1);
        tvThreeGroupMember1Name = (TextView) v.findViewById(R.id.tvThreeGroupMember1Name);
        ivThreeGroupMember2 = (ImageView) v.findViewById(R.id.ivThreeGroupMember2);
        tvThreeGroupMember2Name = (TextView) v.findViewById(R.id.tvThreeGroupMember2Name);

        ivGroupOwner4 = (ImageView) v.findViewById(R.id.ivFourGroupOwner);
        tvGroupOwnerName4 = (TextView) v.findViewById(R.id.tvFourGroupOwnerName);
        ivFourGroupMember1 = (ImageView) v.findViewById(R.id.ivFourGroupMember1);
        tvFourGroupMember1Name = (TextView) v.findViewById(R.id.tvFourGroupMember1Name);
        ivFourGroupMember2 = (ImageView) v.findViewById(R.id.ivFourGroupMember2);
        tvFourGroupMember2Name = (TextView) v.findViewById(R.id.tvFourGroupMember2Name);
        ivFourGroupMember3 = (ImageView) v.findViewById(R.id.ivFourGroupMember3);
        tvFourGroupMember3Name = (TextView) v.findViewById(R.id.tvFourGroupMember3Name);


        tvname = (TextView) v.findViewById(R.id.tvProfileGrpName);
        tvlocation = (TextView) v.findViewById(R.id.tvProfileCity);
        tvnummembers = (TextView) v.findViewById(R.id.tvMembers);
        tvDesc = (TextView) v.findViewById(R.id.ivgrpInfo);
        //+++++++++++++++ Sending feature +++++++++++++++++++++++++++

        requestLayout = (RelativeLayout) v.findViewById(R.id.request_layout);
        // Every lookup has to stay above the fetch that follows, because its callbacks may use
        // these fields.
        btnSendRequest = (Button) v.findViewById(R.id.btnSendRequest);

        //Get group details
        getGroupDetailsAction();

        return v;
    }

    /**
     * A null URL leaves whatever image the view already shows, such as the layout default; any
     * other string, empty included, is passed to the image loader.
     */
    private void setImage(ImageView ivGroup, String imgUrl) {
        if (imgUrl != null) {
            ImageLoader.getInstance().displayImage(imgUrl, ivGroup, AppController.getInstance().getLoaderOption());
        }
    }

    private void getGroupDetailsAction() {
        // Offline, only a message is shown and neither the group layout nor the no-group layout is
        // switched.
        if (!AppController.cd.isConnectingToInternet()) {
            AppController.ShowMassage(getActivity(),
                    getString(R.string.error_internet));
        } else {
            // String concatenation turns a null id into the text "null", so the task always
            // receives a non-null array element.
            String[] arr = {"" + this.userFacebookid};
            new CommonTask("groupdetailsfacebook", arr, new CompleteListener() {
                @Override
                public void onRemoteErrorOccur(Object error) {

                    // Any error, including a missing group, switches to the no-group layout before
                    // the message is examined.
                    groupFoundLayout.setVisibility(View.GONE);
                    noGroupLayout.setVisibility(View.VISIBLE);

                    Log.d("", "details failure");
                    AppController.spinnerStop();
                    // "Access denied" is matched here by case-sensitive contains, so the
                    // equalsIgnoreCase check further down only catches other spellings of it. A
                    // relogin or a message is shown only while the fragment is still attached.
                    if (((ErrorObj) error).getMessage().contains("Access denied")
                            || ((ErrorObj) error).getMessage().contains("Unauthorized")) {
                        //relogin
                        if (getActivity() != null)
                            relogin();
                    } else if (isAdded()) {
                        // The generic failure text stays unless the message matches one of the
                        // known ones, compared without regard to case.
                        errorMsg = getResources().getString(
                                R.string.req_failed);
                        ErrorObj err = (ErrorObj) error;
                        if (err.getMessage().equalsIgnoreCase("Group not found")) {
                            errorMsg = getResources().getString(
                                    R.string.group_not_found);
                        } else if (err.getMessage().equalsIgnoreCase("Access denied")) {
                            errorMsg = getResources().getString(
                                    R.string.access_denied);
                        } else if (err.getMessage().equalsIgnoreCase("internet error")) {
                            errorMsg = getResources().getString(
                                    R.string.error_internet);
                        }
                        // The no-group layout already tells that the friend has no group.
                        if (!err.getMessage().equalsIgnoreCase("Group not found"))
                            AppController.popErrorMsg(errorMsg, getActivity());
                    }
                }

                @Override
                public void onRemoteCallComplete(Object result) {
                    // An analytics event is logged only when a friend's group was found.
                    FlurryAgent.logEvent("HAVE_FACEBOOK_FRIENDS_GROUPS");

                    // The two layouts are the mirror of the error case: the group details become
                    // visible and the empty state is hidden.
                    groupFoundLayout.setVisibility(View.VISIBLE);
                    noGroupLayout.setVisibility(View.GONE);

                    AppController.spinnerStop();
                    Log.d("", "details successfully");
                    // The result is cast to Group, so the task must deliver a Group for this
                    // action.
                    Group group = (Group) result;
                    groupInfo = null;
                    groupInfo = group;
                    // Drawing happens here and again after a successful request, so
                    // setupContainer2 must cope with being called more than once.
                    setupContainer2();
                }
            }, getActivity()).execute();
        }

    }

    private void postGroupRequestAction() {
        if (!AppController.cd.isConnectingToInternet()) {
            AppController.ShowMassage(getActivity(),
                    getString(R.string.error_internet));
        } else {
            // Only reachable from the send button wired in setupContainer2, so groupInfo is
            // already set here.
            String[] arr = {"" + this.groupInfo.getId()};
            // The spinner started here is stopped first in both callbacks, before the attached
            // check, so it is dismissed even if the fragment has gone.
            AppController.spinnerStart(getActivity());

            new CommonTask("postRequestGroup", arr, new CompleteListener() {
                @Override
                public void onRemoteErrorOccur(Object error) {
                    Log.d("", "details failure");
                    AppController.spinnerStop();
                    // getResources needs an attached fragment, so nothing more is done once the
                    // fragment is detached.
                    if (!isAdded())
                        return;
                    errorMsg = getResources().getString(
                            R.string.req_failed);
                    ErrorObj err = (ErrorObj) error;
                    // Here "Access denied" is compared as a whole message without regard to case,
                    // while "Unauthorized" only has to appear somewhere in it.
                    if (err.getMessage().equalsIgnoreCase("Group not found")) {
                        errorMsg = getResources().getString(
                                R.string.group_not_found);
                    } else if (err.getMessage().equalsIgnoreCase("Access denied")
                            || err.getMessage().contains("Unauthorized")) {
                        relogin();
                    } else if (err.getMessage().equalsIgnoreCase("internet error")) {
                        errorMsg = getResources().getString(
                                R.string.error_internet);
                    }
                    AppController.popErrorMsg(errorMsg, getActivity());

                }

                @Override
                public void onRemoteCallComplete(Object result) {
                    AppController.spinnerStop();
                    Log.d("", "request sent successfully");
                    if (!isAdded())
                        return;
                    // Confirms the request, then redraws from the group the server returned.
                    AppController.ShowMassage(getActivity(),
                            (String) getResources().getText(R.string.confirmed_request));
                    Group group = (Group) result;
                    groupInfo = null;
                    // Whether the send button stays visible after the redraw depends on whether
                    // the returned group lists the current user among its pending requests.
                    groupInfo = group;
                    setupContainer2();
                }
            }, getActivity()).execute();
        }

    }

    /**
     * Fills every view from groupInfo, returning without change when the fragment is not attached.
     * An empty picture string selects a composite tile by member count; any other value, null
     * included, goes to setImage.
     */
    protected void setupContainer2() {
        if (isAdded()) {
            // A group of 5 members with no picture matches none of the branches, so no tile is
            // shown and imgProfile stays visible with its layout image.
            if ("".equals(groupInfo.getProfile_picture())) {
                if (groupInfo.getNum_members() == 2) {
                    imgProfile.setVisibility(View.GONE);
                    llTwoMember.setVisibility(View.VISIBLE);

                    llTwoMember.setBackgroundResource(R.drawable.pic_frame);
                } else if (groupInfo.getNum_members() == 3) {
                    imgProfile.setVisibility(View.GONE);
                    llThreeMember.setVisibility(View.VISIBLE);

                    llThreeMember.setBackgroundResource(R.drawable.pic_frame);
                } else if (groupInfo.getNum_members() == 4) {
                    imgProfile.setVisibility(View.GONE);
                    llFourMember.setVisibility(View.VISIBLE);

                    llFourMember.setBackgroundResource(R.drawable.pic_frame);
                }
            } else {
                setImage(imgProfile, groupInfo.getProfile_picture());
            }
            tvname.setText(groupInfo.getName());
            tvlocation.setText(groupInfo.getCity());
            tvnummembers.setText("" + groupInfo.getNum_members());
            tvDesc.setText(groupInfo.getDescription());

            // The label text with the member count, for example "Members (3)", is the value left
            // in the view.
            tvnummembers.setText(getResources().getString(R.string.members) + " (" +
                    groupInfo.getNum_members() + ")");

            // Assumes the group always carries an owner.
            ownerImgURL = groupInfo.getOwner().getProfilePic();

            // Clearing first keeps a redraw after a sent request from adding the member rows a
            // second time.
            linearMember.removeAllViews();

            // Each pass builds one list row for the member and may also fill a slot of the
            // composite tile.
            for (int i = 0; i < groupInfo.getMembers().size(); i++) {
                // Rows are skipped while the fragment has no activity to inflate with.
                if (getActivity() != null && getActivity().getLayoutInflater() != null) {
                    LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.member_item, null);

                    TextView tvName = (TextView) ll.findViewById(R.id.tvMemberName);
                    ImageView ivMemberImage = (ImageView) ll.findViewById(R.id.ivMemberImage);
                    ImageView ivMemberImageFrame = (ImageView) ll.findViewById(R.id.ivMemberImageFrame);

                    TextView tvMemberAge = (TextView) ll.findViewById(R.id.tvMemberAge);

                    // A member without a picture, null or empty, gets the girl or boy placeholder
                    // by gender instead; the frame overlay is shown only with a real picture.
                    if (groupInfo.getMembers().get(i).getProfilePic() != null && !groupInfo.getMembers().get(i).getProfilePic().equalsIgnoreCase("")) {
                        setImage(ivMemberImage, groupInfo.getMembers().get(i).getProfilePic());
                        ivMemberImageFrame.setVisibility(View.VISIBLE);
                    } else {
                        // gender 1 is female
                        if (groupInfo.getMembers().get(i).getGender() == User.FEMALE)
                            ivMemberImage.setImageResource(R.drawable.girl);
                        else
                            ivMemberImage.setImageResource(R.drawable.boy);
                    }

                    // The owner is found by comparing names without regard to case, and only when
                    // the owner has a picture; that member's own picture and name go to the owner
                    // slot of the tile matching the member count.
                    if (groupInfo.getOwner().getName().equalsIgnoreCase(groupInfo.getMembers().get(i).getName())
                            && !"".equals(ownerImgURL)) {
                        String imageUrl = groupInfo.getMembers().get(i).getProfilePic().toString();
                        if (groupInfo.getNum_members() == 2) {
                            setImage(ivGroupOwner, imageUrl);
                            tvGroupOwnerName.setText(groupInfo.getMembers().get(i).getName());
                        } else if (groupInfo.getNum_members() == 3) {
                            setImage(ivGroupOwner3, imageUrl);
                            tvGroupOwnerName3.setText(groupInfo.getMembers().get(i).getName());
                        } else if (groupInfo.getNum_members() == 4) {
                            setImage(ivGroupOwner4, imageUrl);
                            tvGroupOwnerName4.setText(groupInfo.getMembers().get(i).getName());
                        }
                    } else {

                        // Logs under the literal tag "TAG", not the class constant.
                        Log.i("TAG", "Gender : " + groupInfo.getMembers().get(i).getGender());

                        // Any exception, including a malformed percent escape in a name, is
                        // swallowed here, leaving that tile slot unfilled while the list row is
                        // still built below.
                        try {
                            if (groupInfo.getMembers().get(i).getGender() == User.FEMALE) {
                                // Tile slots follow list positions: index 1 is the first member
                                // slot, index 2 the second and index 3 the third, each only in
                                // tiles large enough to have it. For example, in a 3 member group
                                // a female at index 2 gets the girl image and her decoded name in
                                // the second slot. Index 0 fills no member slot.
                                if (i == 1) {
                                    if (groupInfo.getNum_members() == 2) {
                                        ivGroupMember.setImageResource(R.drawable.girl);
                                        tvGroupMemberName.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    } else if (groupInfo.getNum_members() == 3) {
                                        ivThreeGroupMember1.setImageResource(R.drawable.girl);
                                        tvThreeGroupMember1Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    } else if (groupInfo.getNum_members() == 4) {
                                        ivFourGroupMember1.setImageResource(R.drawable.girl);
                                        tvFourGroupMember1Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    }
                                }
                                if (i == 2) {
                                    if (groupInfo.getNum_members() == 3) {
                                        ivThreeGroupMember2.setImageResource(R.drawable.girl);
                                        tvThreeGroupMember2Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    } else if (groupInfo.getNum_members() == 4) {
                                        ivFourGroupMember2.setImageResource(R.drawable.girl);
                                        tvFourGroupMember2Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    }
                                }
                                if (i == 3) {
                                    if (groupInfo.getNum_members() == 4) {
                                        ivFourGroupMember3.setImageResource(R.drawable.girl);
                                        tvFourGroupMember3Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    }
                                }
                            } else {
                                if (i == 1) {
                                    if (groupInfo.getNum_members() == 2) {
                                        ivGroupMember.setImageResource(R.drawable.boy);
                                        tvGroupMemberName.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    } else if (groupInfo.getNum_members() == 3) {
                                        ivThreeGroupMember1.setImageResource(R.drawable.boy);
                                        tvThreeGroupMember1Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    } else if (groupInfo.getNum_members() == 4) {
                                        ivFourGroupMember1.setImageResource(R.drawable.boy);
                                        tvFourGroupMember1Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    }
                                }
                                if (i == 2) {
                                    if (groupInfo.getNum_members() == 3) {
                                        ivThreeGroupMember2.setImageResource(R.drawable.boy);
                                        tvThreeGroupMember2Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    } else if (groupInfo.getNum_members() == 4) {
                                        ivFourGroupMember2.setImageResource(R.drawable.boy);
                                        tvFourGroupMember2Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    }
                                }
                                if (i == 3) {
                                    if (groupInfo.getNum_members() == 4) {
                                        ivFourGroupMember3.setImageResource(R.drawable.boy);
                                        tvFourGroupMember3Name.setText(URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    // Names arrive URL-encoded and are decoded before display, so "Anna%20Lee" or
                    // "Anna+Lee" both show as "Anna Lee".
                    try {
                        tvName.setText("" + URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    tvMemberAge.setText("" + groupInfo.getMembers().get(i).getAge());

                    // The row is inserted at position i, which keeps the rows in the order of the
                    // group's member list.
                    linearMember.addView(ll, i);
                }
            }

            // The send button is wired only when the current user's id is not among the group's
            // pending requests; once it is, the request layout is hidden.
            if (!checkAlreadyRequested()) { //user hasn't sent a request yet
                // The click listener is set again on every redraw, replacing the previous one.
                requestLayout.setVisibility(View.VISIBLE);
                btnSendRequest.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("SEND_GROUP_REQUEST");
                        postGroupRequestAction();
                    }
                });
            } else {
                requestLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the saved user id equals, ignoring case, the text form of any pending
     * request's user id; for example a saved "42" matches a user with id 42. An empty request list
     * gives false.
     */
    private boolean checkAlreadyRequested() {
        boolean myreq = false;
        // Assumes a saved user id exists; the comparison below is called on it.
        String user_id = AppController.getSavedUserId();
        Log.i("GFP", "user  id: " + user_id);
        for (User u : groupInfo.getMy_friend_requests()) {
            if (user_id.equalsIgnoreCase("" + u.getId())) {
                myreq = true;
                break;
            }
        }
        return myreq;
    }

    private void relogin() {
        Intent i = new Intent(getActivity(), ReLoginActivity.class);
        // The result comes back to onActivityResult under Constants.RELOGIN.
        startActivityForResult(i, Constants.RELOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the relogin request is handled; other request codes are passed through without
        // action.
        switch (requestCode) {
            case Constants.RELOGIN:
                // relogin failed or was cancelled: restart from the splash screen
                if (resultCode != Activity.RESULT_OK) {
                    Intent i = new Intent(getActivity(), SplashScreen.class);
                    // Clearing the top means the splash screen replaces the activities above an
                    // existing instance of it, and finishing the host activity keeps this screen
                    // from remaining behind it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    getActivity().finish();
                }
                break;

            default:
                break;
        }
    }
}
