package net.pelrolor.groupplan.chat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Conversation;

/**
 * Adapter for the chat list rows. Each row's tag holds its Conversation, and RightDrawerFragment's
 * click handler reads it back from there.
 */
public class ChatListAdapter extends BaseAdapter {


    private Context context;
    private ArrayList<Conversation> items;


    public ChatListAdapter(Context context, ArrayList<Conversation> items) {

        this.context = context;

        this.items = items;
    }


    public int getCount() {
        return items.size();
    }


    /**
     * Keeps the caller's list as it is, with no copy, and redraws. Later changes to that list show
     * up on the next redraw.
     */
    public void updateItems(ArrayList<Conversation> items){
        this.items = items;
        notifyDataSetChanged();
    }


    public Conversation getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is just the position, so ids are not stable when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {


        View v = convertView;
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(this.context);
            v = vi.inflate(R.layout.right_nav_item, null);
        }




        Conversation conv = getItem(position);
        if(conv==null){
            Log.e("","conversation is null from chatlist");
        }else {
            // Set before the views are filled, because the item click listener gets the
            // conversation only from this tag.
            v.setTag(conv);

            TextView lbl1 = (TextView) v.findViewById(R.id.lbl1);
            TextView lbl2 = (TextView) v.findViewById(R.id.lbl2);
            ImageView img = (ImageView) v.findViewById(R.id.img);
            ImageView imgFrame = (ImageView) v.findViewById(R.id.imgFrame);


            imgFrame.setVisibility(View.VISIBLE);

            // The badge is hidden at zero. Unread means server count minus locally stored count,
            // e.g. 12 on the server and 9 stored shows "3".
            lbl2.setVisibility(ConversationsManager.getNumOfUnreadMessagesOfConver(conv) == 0 ? View.GONE : View.VISIBLE);
            lbl2.setText(String.valueOf(ConversationsManager.getNumOfUnreadMessagesOfConver(conv)));



            String myGroupId = AppController.getUserGroupId();
            int groupFrom =conv.getGroup_from().getId();
            int groupTo =conv.getGroup_to().getId();
            // Shows the other party. If my group is the receiver, the sender's picture and name
            // are used, otherwise the receiver's. parseInt throws if the user group id is not
            // numeric.
            if (Integer.parseInt(myGroupId) == conv.getGroup_to().getId()) {
                ImageLoader.getInstance().displayImage(conv.getGroup_from().getProfile_picture(), img, AppController.getInstance().getLoaderOption());
                try {
                    // Group names arrive URL-encoded.
                    lbl1.setText(URLDecoder.decode(conv.getGroup_from().getName(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                ImageLoader.getInstance().displayImage(conv.getGroup_to().getProfile_picture(), img, AppController.getInstance().getLoaderOption());
                try {
                    lbl1.setText(URLDecoder.decode(conv.getGroup_to().getName(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return v;
    }


}
