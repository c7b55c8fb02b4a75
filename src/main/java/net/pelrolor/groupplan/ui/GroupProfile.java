/*
 * Shows one group's profile: setGroupId stores the group id before the view is built, and
 * onCreateView starts a "groupdetails" request for it. On success the group goes into groupInfo,
 * and setupContainer2 draws the header picture or a 2, 3 or 4 member collage, the member rows and,
 * for a group other than the user's own, the message, poke and block buttons. Block asks for
 * confirmation and then sends a "postBlockGroup" request. The edit menu opens the group editor; a
 * successful edit triggers a fresh fetch and is reported to editListener. Access errors open the
 * re-login screen, and a failed re-login sends the app back to the splash screen.
 */
package net.pelrolor.groupplan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseAnalytics;

import io.branch.referral.Branch;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import net.pelrolor.groupplan.EditClickListener;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.ReLoginActivity;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomFragment;
import net.pelrolor.groupplan.group_edition.CreateGroupeActivity;
import net.pelrolor.groupplan.group_edition.edit_members.AddEditGroupMemberActivity;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.model.User;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;
import net.pelrolor.groupplan.utils.Urls;

@SuppressLint("ValidFragment")
public class GroupProfile extends CustomFragment{
    /**
     * Request code for the group editor, matched in onActivityResult to fetch again and report the
     * new name and picture.
     */
    private static final int EDIT_GROUP_REQUEST = 0;
    private ImageView imgProfile;
    private TextView tvname, tvlocation, tvnummembers, tvDesc, tvGroupOwnerName,tvGroupMemberName,tvGroupOwnerName3,tvThreeGroupMember1Name
            ,tvThreeGroupMember2Name,tvGroupOwnerName4,tvFourGroupMember1Name,tvFourGroupMember2Name,tvFourGroupMember3Name;
    /**
     * Built from the base URL and the group id in setGroupId.
     */
    private String url;
    /**
     * Null until a groupdetails request succeeds; each success replaces it, and the edit menu and
     * the chat buttons read it.
     */
    private Group groupInfo;
    private LinearLayout linearMember;
    private LinearLayout llTwoMember,llThreeMember,llFourMember;
    private ImageView ivGroupOwner,ivGroupMember,ivGroupOwner3,ivThreeGroupMember1,ivThreeGroupMember2,ivGroupOwner4,ivFourGroupMember1,
                        ivFourGroupMember2,ivFourGroupMember3;
    /**
     * Copied from the owner's profile picture on each render and read by the owner check in the
     * member loop.
     */
    private String ownerImgURL="";
    /**
     * Shared by both request error handlers; each failure resets it to the generic message before
     * the known cases replace it.
     */
    private String errorMsg = "";
    /**
     * Empty until setGroupId runs; it is the only argument of both requests and is compared with
     * the user's own group id in checkEditMode.
     */
    private String groupid = "";
    private Button sendMessageBt;
    private Button sendToqueBt;
    private Button sendBlockBt;
    private RelativeLayout blockLayout;
    private LinearLayout commLayout;
    private ProgressDialog pDialog;
    /**
     * Given by setGroupId and told the new name and picture after a successful edit.
     */
    EditClickListener editListener;

    // Opens the member whose list position is stored in the view's tag
    View.OnClickListener tagClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag must hold an Integer list index; anything else throws, and the catch
                // below only prints it.
                int pos = (Integer) v.getTag();
                User user = groupInfo.getMembers().get(pos);
                Intent intent = new Intent(getActivity(), AddEditGroupMemberActivity.class);
                intent.putExtra("intentMode", AddEditGroupMemberActivity.MODE_EDIT);
                // The member travels to the editor as Gson JSON under "intentData", in edit mode.
                intent.putExtra("intentData", new Gson().toJson(user));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Takes no arguments; the group id and listener come through setGroupId, which has to run
     * before onCreateView because the fetch starts there.
     */
    public GroupProfile() {
    }
    public void setGroupId(String id,EditClickListener editListener){
        this.groupid=id;
        // For example, id "42" gives the base URL followed by "/42".
        this.url = Urls.BASE_URL + "/" + id ;
        this.editListener=editListener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive menu_edit in onOptionsItemSelected.
        setHasOptionsMenu(true);

        // The host is cast to MainActivity; the checks only cover a missing activity or a missing
        // action bar.
        if (getActivity() != null && ((MainActivity)getActivity()).getSupportActionBar() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.groupprofile, null);

        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setCancelable(false);

        linearMember = (LinearLayout)v.findViewById(R.id.linearMember);


        imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
        DisplayMetrics  displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The picture is made a square of 94% of the screen width; on a 1080 px wide screen 0.94 ×
        // 1080 = 1015.2, truncated to 1015 px on each side.
        int imgWidth = (int) (0.94f * displaymetrics.widthPixels);

        // A zero width leaves the layout's own size in place.
        if (imgWidth != 0){

            ViewGroup.LayoutParams lp = imgProfile.getLayoutParams();
            lp.width = imgWidth;
            lp.height = imgWidth ;
            imgProfile.setLayoutParams(lp);
        }
        llTwoMember=(LinearLayout)v.findViewById(R.id.llTwoMember);
        llThreeMember=(LinearLayout)v.findViewById(R.id.llThreeMember);
        llFourMember=(LinearLayout)v.findViewById(R.id.llFourMember);

        ivGroupOwner=(ImageView)v.findViewById(R.id.ivGroupOwner);
        tvGroupOwnerName=(TextView)v.findViewById(R.id.tvGroupOwnerName);
        ivGroupMember=(ImageView)v.findViewById(R.id.tvGroupMember);
        tvGroupMemberName=(TextView)v.findViewById(R.id.tvGroupMemberName);
        ivGroupOwner3=(ImageView) v.findViewById(R.id.ivThreeGroupOwner);
        tvGroupOwnerName3=(TextView)v.findViewById(R.id.tvThreeGroupOwnerName);
        ivThreeGroupMember1=(ImageView)v.findViewById(R.id.ivThreeGroupMember1);
        tvThreeGroupMember1Name=(TextView)v.findViewById(R.id.tvThreeGroupMember1Name);
        ivThreeGroupMember2=(ImageView)v.findViewById(R.id.ivThreeGroupMember2);
        tvThreeGroupMember2Name=(TextView)v.findViewById(R.id.tvThreeGroupMember2Name);
        ivGroupOwner4=(ImageView)v.findViewById(R.id.ivFourGroupOwner);
        tvGroupOwnerName4=(TextView)v.findViewById(R.id.tvFourGroupOwnerName);
        ivFourGroupMember1=(ImageView)v.findViewById(R.id.ivFourGroupMember1);
        tvFourGroupMember1Name=(TextView)v.findViewById(R.id.tvFourGroupMember1Name);
        ivFourGroupMember2=(ImageView)v.findViewById(R.id.ivFourGroupMember2);
        tvFourGroupMember2Name=(TextView)v.findViewById(R.id.tvFourGroupMember2Name);
        ivFourGroupMember3=(ImageView)v.findViewById(R.id.ivFourGroupMember3);
        tvFourGroupMember3Name=(TextView)v.findViewById(R.id.tvFourGroupMember3Name);
        tvname = (TextView) v.findViewById(R.id.tvProfileGrpName);
        tvlocation = (TextView) v.findViewById(R.id.tvProfileCity);
        tvnummembers = (TextView) v.findViewById(R.id.tvMembers);
        tvDesc = (TextView) v.findViewById(R.id.ivgrpInfo);

        commLayout = (LinearLayout)v.findViewById(R.id.comm_layout);
        sendMessageBt = (Button) v.findViewById(R.id.btnSendMessage);
        sendToqueBt = (Button) v.findViewById(R.id.btnSendToque);
        blockLayout = (RelativeLayout) v.findViewById(R.id.block_layout);
        sendBlockBt = (Button) v.findViewById(R.id.btnSendBlock);


        // The fetch runs on every view creation, so coming back to this screen loads the group
        // again.
        getGroupDetailsAction();


        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch(item.getItemId())
        {
            case R.id.menu_edit:
                Intent in = new Intent(getActivity(), CreateGroupeActivity.class);
                in.putExtra("groupMode", Constants.INTENT_EDIT);
                // groupInfo is sent as Gson JSON and stays null if no fetch has succeeded yet.
                in.putExtra("groupData", new Gson().toJson(groupInfo));
                // Started from the fragment so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(in,EDIT_GROUP_REQUEST);
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    /**
     * True only when the logged-in user's group id equals this group's id, ignoring case; a null
     * saved id gives false.
     */
    private boolean checkEditMode(){
        String group_id = AppController.getUserGroupId();
        return (group_id != null && group_id.equalsIgnoreCase( "" + groupid));
    }

    /**
     * A null URL leaves the view as it is; any other value, an empty one included, goes to
     * ImageLoader with the app's shared display options.
     */
    private void setImage(ImageView ivGroup, String imgUrl) {

        if (imgUrl == null){
            return;
        }

        ImageLoader.getInstance().displayImage(imgUrl, ivGroup, AppController.getInstance()
                .getLoaderOption());

    }

    /**
     * With no connection a message is shown and nothing is requested. Otherwise both callbacks
     * stop the app-wide spinner, and only success renders.
     */
    private void getGroupDetailsAction() {
        // Check for internet connection
        if (!AppController.cd.isConnectingToInternet() ) {

            AppController.ShowMassage(getActivity(), getString(R.string.error_internet));

        } else {
            String[] arr = new String[]{""+groupid};
            new CommonTask("groupdetails", arr, new CompleteListener() {
                @Override
                public void onRemoteErrorOccur(Object error) {
                    Log.d("", "details failure");
                    AppController.spinnerStop();
                    // A failure that arrives after the user left the screen is not shown.
                    if (!isAdded()) {
                        return;
                    }
                    // Generic text is the fallback for any message not matched below.
                    errorMsg = getResources().getString(R.string.req_failed);

                    // The error object is assumed to be an ErrorObj; the message match is exact,
                    // ignoring case, except "Unauthorized", which may appear anywhere in the
                    // message.
                    ErrorObj err = (ErrorObj) error;

                    if (err.getMessage().equalsIgnoreCase("Group not found")) {
                        errorMsg = getResources().getString(R.string.group_not_found);
                    }
                    else if( err.getMessage().equalsIgnoreCase("Access denied") ||  err.getMessage().contains("Unauthorized") ){
                        // Here errorMsg keeps the generic text, so the popup still shows while the
                        // re-login screen opens.
                        relogin();

                    }else if (err.getMessage().equalsIgnoreCase("internet error")) {
                        errorMsg = getResources().getString(R.string.error_internet);
                    }

                    AppController.popErrorMsg(errorMsg, getActivity());
                }

                @Override
                public void onRemoteCallComplete(Object result) {

                    AppController.spinnerStop();
                    Log.d("", "details successfully");
                    // The result is cast to Group; setupContainer2 checks isAdded itself, so a
                    // late success on a detached fragment draws nothing.
                    Group group = (Group) result;
                    groupInfo = null;
                    groupInfo = group;
                    setupContainer2();

                }
            }, getActivity() ).execute();
        }
    }

    /**
     * Called only from the confirm dialog's block button. Unlike the details fetch, it starts the
     * spinner before the request.
     */
    private void postGroupBlockAction() {
        // Check for internet connection
        if (!AppController.cd.isConnectingToInternet() ) {

            AppController.ShowMassage(getActivity(), getString(R.string.error_internet));

        } else {
            String[] arr = new String[]{""+groupid};
            AppController.spinnerStart(getActivity());
            new CommonTask("postBlockGroup", arr, new CompleteListener() {
                @Override
                public void onRemoteErrorOccur(Object error) {
                    Log.d("", "details failure");
                    AppController.spinnerStop();
                    if (!isAdded()) {
                        return;
                    }
                    errorMsg = getResources().getString(R.string.req_failed);

                    ErrorObj err = (ErrorObj) error;

                    if (err.getMessage().equalsIgnoreCase("Group not found")) {
                        errorMsg = getResources().getString(R.string.group_not_found);
                    }
                    else if( err.getMessage().equalsIgnoreCase("Access denied") ||  err.getMessage().contains("Unauthorized") ){
                        // Unlike the details handler, an access error here shows a dedicated
                        // message while re-login starts.
                        errorMsg = getResources().getString(R.string.access_denied);
                        relogin();

                    }else if (err.getMessage().equalsIgnoreCase("internet error")) {
                        errorMsg = getResources().getString(R.string.error_internet);
                    }

                    AppController.popErrorMsg(errorMsg, getActivity());
                }

                @Override
                public void onRemoteCallComplete(Object result) {
                    AppController.spinnerStop();
                    Log.d("", "details successfully");
                    // The confirmation is shown only while the fragment is attached, because
                    // getResources needs it.
                    if (isAdded()) {
                        AppController.ShowMassage(getActivity(), (String) getResources().getText(R.string.confirmed_block));
                    }

                }
            }, getActivity()).execute();
        }
    }


    /**
     * Renders groupInfo into the views; it runs after every successful fetch, so it has to reset
     * whatever the last render changed.
     */
    protected void setupContainer2() {
        if( isAdded() ) {
            // The collage replaces the picture only when the picture is an empty string and the
            // group has 2, 3 or 4 members. Other sizes keep imgProfile with no image. A null
            // picture reaches setImage, which loads nothing. A re-fetch first clears what the
            // last one showed.
            imgProfile.setVisibility(View.VISIBLE);
            llTwoMember.setVisibility(View.GONE);
            llThreeMember.setVisibility(View.GONE);
            llFourMember.setVisibility(View.GONE);
            // Example: an empty picture with 3 members hides imgProfile and shows llThreeMember;
            // an empty picture with 5 members leaves imgProfile visible but empty.
            if("".equals(groupInfo.getProfile_picture())) {
              if(groupInfo.getNum_members()==2){
                imgProfile.setVisibility(View.GONE);
                llTwoMember.setVisibility(View.VISIBLE);
                llTwoMember.setBackgroundResource(R.drawable.pic_frame);
             }
                else if(groupInfo.getNum_members()==3){
                  imgProfile.setVisibility(View.GONE);
                  llThreeMember.setVisibility(View.VISIBLE);
                  llThreeMember.setBackgroundResource(R.drawable.pic_frame);
                }
              else if(groupInfo.getNum_members()==4){
                  imgProfile.setVisibility(View.GONE);
                  llFourMember.setVisibility(View.VISIBLE);
                  llFourMember.setBackgroundResource(R.drawable.pic_frame);
                }
            }else{
                setImage(imgProfile, groupInfo.getProfile_picture());
            }

            tvname.setText(groupInfo.getName());
            tvlocation.setText(groupInfo.getCity());
            tvnummembers.setText("" + groupInfo.getNum_members());
            tvDesc.setText(groupInfo.getDescription());
            // Replaces the plain count just set, giving the members label followed by the count in
            // parentheses, such as " (3)".
            tvnummembers.setText(getResources().getString(R.string.members)+" ("+groupInfo.getNum_members()+")");
            ownerImgURL=groupInfo.getOwner().getProfilePic();

            // Clears the rows from an earlier fetch so a re-render does not duplicate them.
            linearMember.removeAllViews();
            for(int i=0 ; i< groupInfo.getMembers().size(); i++){

                // If the fragment loses its activity partway through, the remaining members get no
                // row.
                if(getActivity() == null || getActivity().getLayoutInflater() == null){
                    continue;
                }


                LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.member_item , null);


                TextView tvName = (TextView) ll.findViewById(R.id.tvMemberName);
                ImageView ivMemberImage = (ImageView) ll.findViewById(R.id.ivMemberImage);
                ImageView ivMemberImageFrame = (ImageView) ll.findViewById(R.id.ivMemberImageFrame);
                TextView tvMemberAge = (TextView) ll.findViewById(R.id.tvMemberAge);

                // If the user don't have profile picture
                if( groupInfo.getMembers().get(i).getProfilePic() == null || groupInfo.getMembers().get(i).getProfilePic().equalsIgnoreCase("") ){
                    // Any gender other than User.FEMALE gets the boy placeholder.
                    if( groupInfo.getMembers().get(i).getGender() == User.FEMALE )
                        ivMemberImage.setImageResource(R.drawable.girl);
                    else
                        ivMemberImage.setImageResource(R.drawable.boy);
                }else{
                    setImage(ivMemberImage, groupInfo.getMembers().get(i).getProfilePic());
                    // The frame overlay is shown only over a loaded picture, not over a
                    // placeholder.
                    ivMemberImageFrame.setVisibility(View.VISIBLE);
                }
                // The owner is found by comparing names ignoring case, not by id. The owner's
                // picture goes into the owner slot of the collage that matches the member count,
                // and the name is set as received, without URL decoding.
                if(groupInfo.getOwner().getName().equalsIgnoreCase(groupInfo.getMembers().get(i).getName())&& ownerImgURL!=""){
                     String imageUrl=groupInfo.getMembers().get(i).getProfilePic();
                    if(groupInfo.getNum_members()==2) {
                        setImage(ivGroupOwner, imageUrl);
                        tvGroupOwnerName.setText(groupInfo.getMembers().get(i).getName());
                    }
                    else if(groupInfo.getNum_members()==3) {
                        setImage(ivGroupOwner3, imageUrl);
                        tvGroupOwnerName3.setText(groupInfo.getMembers().get(i).getName());
                    }
                    else if(groupInfo.getNum_members()==4) {
                        setImage(ivGroupOwner4, imageUrl);
                        tvGroupOwnerName4.setText(groupInfo.getMembers().get(i).getName());
                    }
                }else{
                    Log.i("TAG","Gender : "+groupInfo.getMembers().get(i).getGender());
                    try {

                        // Other members fill the collage by their list position: index 1 takes the
                        // first member slot, 2 the second and 3 the third. Slots show only a
                        // gender placeholder, never the member's picture. Example: 3 members
                        // listed [owner, A, B] put A in ivThreeGroupMember1 and B in
                        // ivThreeGroupMember2.
                        if (groupInfo.getMembers().get(i).getGender() == User.FEMALE) {
                            if (i == 1) {
                                if (groupInfo.getNum_members() == 2) {
                                    ivGroupMember.setImageResource(R.drawable.girl);
                                    // Names arrive URL-encoded and are decoded as UTF-8, so
                                    // "Ana%20Li" or "Ana+Li" becomes "Ana Li".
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
                    }catch (Exception e){

                    }
                }

                try{
                    // "UTF8" is an accepted Java alias for UTF-8; if decoding fails, the row keeps
                    // its layout text.
                    tvName.setText(""+URLDecoder.decode(groupInfo.getMembers().get(i).getName(), "UTF8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                tvMemberAge.setText(""+groupInfo.getMembers().get(i).getAge());
                // Inserting at index i keeps the rows in the same order as the member list.
                linearMember.addView(ll,i);

            }

            // The communication and block controls are shown only when viewing a group that is not
            // the user's own.
            if( !checkEditMode() ){
                blockLayout.setVisibility(View.VISIBLE);
                commLayout.setVisibility(View.VISIBLE);


                // Listeners are set again on each render and replace the earlier ones; they read
                // groupInfo when clicked, so they use the latest fetch.
                sendMessageBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.logEvent("SEND_MESSAGE");
                        sendMessageEvents("USER_SEND_MESSAGE");
                        ((MainActivity)getActivity()).onChatOpened(groupInfo, Message.MESSAGE);
                    }
                });

                sendToqueBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The flag is cleared before a poke only; the message button leaves it
                        // unchanged.
                        AppController.isFromConv = false;
                        FlurryAgent.logEvent("SEND_POKE");
                        sendMessageEvents("USER_SEND_TOKE");
                        ((MainActivity)getActivity()).onChatOpened(groupInfo, Message.POKE);
                    }
                });

                sendBlockBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMessageEvents("USER_BLOCK_GROUP");
                        FlurryAgent.logEvent("SEND_BLOCK");
                        // A new confirmation dialog is built on every click.
                        AlertDialog diaBox = AskOption();
                        diaBox.show();
                    }
                });
            }
        }
    }

    /**
     * Sends the same event name to Parse analytics, with the sender group, user and target group
     * ids, and to Branch. String.valueOf turns a null id into the text "null".
     */
    private void sendMessageEvents(String eventType){

        Map<String,String> messageEvent=new HashMap<>();

        messageEvent.put("groupFromId",String.valueOf(AppController.getUserGroupId()));
        messageEvent.put("userId",String.valueOf(AppController.getSavedUserId()));
        messageEvent.put("groupToId",String.valueOf(groupid));
        ParseAnalytics.trackEventInBackground(eventType,messageEvent);
        Branch.getInstance().userCompletedAction(eventType);
    }

    /**
     * The block button sends the block request and then dismisses the dialog; cancel only
     * dismisses it.
     */
    private AlertDialog AskOption()
    {

        AlertDialog blockConfirmDialogBox = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getText(R.string.send_block))
                .setMessage(getResources().getText(R.string. confirm_block))
                .setIcon(R.drawable.ico_block)

                .setPositiveButton(getResources().getText(R.string.block), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        postGroupBlockAction();
                        dialog.dismiss();
                    }

                })

                .setNegativeButton( getResources().getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
                .create();

        return blockConfirmDialogBox;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_GROUP_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

               // The fresh fetch starts before the extras are read. data and its extras are
               // assumed to be present on RESULT_OK.
               getGroupDetailsAction();
                String groupName = "";
                String picPath = "";
                // A missing key leaves an empty string, which is what editListener receives for
                // it.
                if(data.getExtras().containsKey("GroupName")){
                     groupName = data.getStringExtra("GroupName");
                }
                if(data.getExtras().containsKey("GroupPic")){
                    picPath= data.getStringExtra("GroupPic");
                    // The new picture shows at once; the fetch started above redraws the header
                    // when it finishes.
                    setImage(imgProfile, picPath);
                }

                editListener.onEditClicked(groupName,picPath);

            }
        }
        // Checked separately from the edit request. Any result other than RESULT_OK opens the
        // splash screen with CLEAR_TOP and finishes the host activity.
        if(requestCode==Constants.RELOGIN){
            if(resultCode!=Activity.RESULT_OK) {

                Intent i = new Intent(getActivity(), SplashScreen.class);

                // Closing all the Activities
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finish();                     // Finish current activity

            }
        }
    }
    /**
     * Its result comes back to onActivityResult under Constants.RELOGIN.
     */
    private void relogin() {

        Intent i = new Intent(getActivity(), ReLoginActivity.class);
        startActivityForResult(i,Constants.RELOGIN);
    }


}
