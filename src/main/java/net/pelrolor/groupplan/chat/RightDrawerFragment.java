package net.pelrolor.groupplan.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.ReLoginActivity;
import net.pelrolor.groupplan.SplashScreen;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.custom.CustomFragment;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.task.CommonTask;
import net.pelrolor.groupplan.task.CompleteListener;
import net.pelrolor.groupplan.task.ErrorObj;
import net.pelrolor.groupplan.utils.Constants;

/**
 * Chat list drawer. It downloads conversations each time its view is created and merges them into
 * ConversationsManager on detach.
 */
public class RightDrawerFragment extends CustomFragment {

    public static final String TAG = "CHAT_LIST";
    private ChatListAdapter adapter;
    private ArrayList<Conversation> conversations;

    private ListView drawerRight;
    private LinearLayout lineLayProgressBar;
    private LinearLayout lineLayNoChats;


    public interface ChatSelectedListener{
         void onChatSelected(Conversation conversation);
    }

    private ChatSelectedListener chatSelectedListener;




    public RightDrawerFragment() { }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is optional. Without it, row taps are ignored and this is only logged.
        if(activity instanceof ChatSelectedListener){
            chatSelectedListener= (ChatSelectedListener) activity;
        }else{
            Log.e(TAG,"Activity must implement ChatSelectedListener");
        }

    }

    @Override
    public void onDetach() {

        // Merges the last download into the saved cache. Skipped when nothing was downloaded or
        // the list is empty.
        if(conversations!=null && conversations.size()>0){

            ConversationsManager.updateConversations((List<Conversation>) conversations.clone());



        }

        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.right_drawer_view, container, false);

        lineLayProgressBar = (LinearLayout) view.findViewById(R.id.linlaHeaderProgresschats);
        lineLayNoChats = (LinearLayout) view.findViewById(R.id.linlaNoChats);

        drawerRight = (ListView) view.findViewById(R.id.chat_list);

        return view;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        drawerRight.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if(chatSelectedListener!=null) {
                       // The tag was set by ChatListAdapter.getView for this row.
                       Conversation chat = (Conversation) view.getTag();
                       chatSelectedListener.onChatSelected(chat);
               }

            }
        });


        // Started only after the views are bound, because both callbacks touch them.
        downloadConversations();

    }

    public void downloadConversations(){

        lineLayProgressBar.setVisibility(View.VISIBLE);

        CommonTask task = new CommonTask("getConvers", null, new CompleteListener() {

            @Override
            public void onRemoteCallComplete(Object result) {

                try {

                    // Unchecked cast: erasure means the element type is not verified here. A
                    // non-list result skips the adapter setup and shows the "no chats" layout, and
                    // the progress bar is still hidden.
                    conversations = (ArrayList<Conversation>) result;  //should be a list of conversations objects

                    adapter = new ChatListAdapter(getActivity(), conversations);
                    drawerRight.setAdapter(adapter);

                    adapter.updateItems(conversations);



                    // An empty result shows the "no chats" layout instead of a blank list.
                    if(conversations.isEmpty()){
                        lineLayNoChats.setVisibility(View.VISIBLE);
                    }else{
                        lineLayNoChats.setVisibility(View.GONE);
                    }


                } catch (ClassCastException e) {
                    lineLayNoChats.setVisibility(View.VISIBLE);
                }

                lineLayProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onRemoteErrorOccur(Object error) {

                Log.e("","Error downloading conversations");

                if(lineLayProgressBar!=null && lineLayNoChats!=null) {
                    lineLayProgressBar.setVisibility(View.GONE);
                    lineLayNoChats.setVisibility(View.VISIBLE);
                }

                    // Authorization failures are recognized only by the error text. Re-login
                    // starts only while the fragment is still attached.
                    if(((ErrorObj) error).getMessage().contains("Access denied") || ((ErrorObj) error).getMessage().contains("Unauthorized")){
                        if(getActivity()!=null) {
                            relogin();
                        }
                    }


            }
        }, AppController.ctx);

        task.execute();
    }


    private void relogin(){
        Intent i = new Intent(getActivity(), ReLoginActivity.class);
        // 88 is the request code matched in onActivityResult.
        startActivityForResult(i, Constants.RELOGIN);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (Constants.RELOGIN) : {
                // A successful re-login reloads the list. Anything else returns to SplashScreen
                // and finishes the host activity.
                if (resultCode == Activity.RESULT_OK) {
                    downloadConversations();
                }else{
                    Intent i = new Intent(getActivity(), SplashScreen.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    getActivity().finish();
                }

                break;
            }
        }
    }



}
