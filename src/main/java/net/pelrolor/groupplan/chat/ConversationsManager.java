package net.pelrolor.groupplan.chat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.pelrolor.groupplan.app.AppController;
import net.pelrolor.groupplan.model.Conversation;
import net.pelrolor.groupplan.model.Group;
import net.pelrolor.groupplan.model.Message;
import net.pelrolor.groupplan.utils.PreferenceHelper;

/**
 * Static cache of opened conversations. It is loaded lazily from preferences and written back
 * after every change.
 */
public class ConversationsManager {


    private static ArrayList<Conversation> convers;


    /**
     * Loads only once. Later calls keep the in-memory list even if preferences change.
     */
    public static void init(){
        if(convers==null){
            PreferenceHelper helper = new PreferenceHelper(AppController.ctx);
            convers = helper.getConversations();
        }
    }


    public static ArrayList<Conversation> getConversations(){
        if(convers==null) {
            init();
        }
        return convers;
    }


    /**
     * Uses the cache directly, so init() or getConversations() must have run first. Unknown ids
     * are appended. Known ones get the server's blocked flag and message count.
     */
    public static void updateConversations(List<Conversation> newList){

        //add new chats
        for(Conversation conv : newList){
            Conversation savedConv = getConverIfOpened(conv.getId());
            if(savedConv==null) {
                //chat not opened, then add it
                convers.add(conv);
            }else{
                //chat already opened, then only update numOfMessages + blocked status
                savedConv.setBlocked(conv.isBlocked());
                savedConv.setNum_messages(conv.getNum_messages());

                // Only a conversation already cached is dropped when blocked. A blocked one seen
                // for the first time is still appended above.
                if(conv.isBlocked()){
                    removeConverIfOpened(conv.getId());
                }
            }
        }

        // Persists on every call, even when nothing changed.
        saveConversations();

    }





    /**
     * Linear search by id, and the first match wins. Returns null when the id is not cached.
     */
    public static Conversation getConverIfOpened(long id){
        for(Conversation conv : convers){
            if(id==conv.getId())
                return conv;
        }
        return null;
    }






    /**
     * Removes only the first match. The iterator is used so that removing inside the loop does not
     * throw ConcurrentModificationException.
     */
    public static void removeConverIfOpened(long id){
        for(ListIterator<Conversation> it = convers.listIterator(); it.hasNext();){
            Conversation conv = it.next();
            if(id==conv.getId()){
                it.remove();
                return;
            }
        }
    }




    /**
     * Matches the group on either side, so it returns the first conversation involving it,
     * whichever direction it goes.
     */
    public static Conversation getConverFromGroupTo(int id){
        for(Conversation conv : convers){
            if(id==conv.getGroup_from().getId() || id==conv.getGroup_to().getId())
                return conv;
        }
        return null;
    }


    public static void updateMessagesOfConver(long idConver, ArrayList<Message> messages){



        System.out.println("Adding "+messages.size() +" messages to conversation "+idConver);
        Conversation conv = ConversationsManager.getConverIfOpened(idConver);
        if(conv!=null){

            // Adds a shallow copy, so later changes to the caller's list do not touch the stored
            // one. The Message objects are still shared.
            conv.addMessages((ArrayList<Message>) messages.clone());

        }

        // Saves even when no cached conversation has that id.
        saveConversations();
    }



    public static void saveConversations(){
        PreferenceHelper helper = new PreferenceHelper(AppController.ctx);
        helper.putConversations(convers);
    }



    /**
     * Never negative. It is 0 when the conversation is not cached. Example: remote 10, local 7
     * gives 3; remote 5, local 8 gives 0.
     */
    public static int getNumOfUnreadMessagesOfConver(Conversation remoteConversation){
        int num=0;

        Conversation localSavedConversation = ConversationsManager.getConverIfOpened(remoteConversation.getId());

        if(localSavedConversation!=null && remoteConversation.getNum_messages()>localSavedConversation.getNumMyLocalMessages()){
            num = remoteConversation.getNum_messages() - localSavedConversation.getNumMyLocalMessages();
        }

        return num;
    }



    /**
     * Returns the stored list itself, not a copy, or null when the conversation is not cached or
     * has no messages.
     */
    public static ArrayList<Message> getMessagesOfSavedConver(Conversation conver){
        ArrayList<Message> messages=null;

        Conversation conversationSaved = getConverIfOpened(conver.getId());
        if(conversationSaved!=null && conversationSaved.getMessages()!=null){
            messages = conversationSaved.getMessages();
        }

        return messages;
    }



    /**
     * Title is the other group's decoded name. It stays "" if decoding throws.
     */
    public static String getConversationTitle(Conversation myConver){
        String title="";
        String myGroupId = AppController.getUserGroupId();
        if (Integer.parseInt(myGroupId) == myConver.getGroup_to().getId()) {
            try {
                title = URLDecoder.decode(myConver.getGroup_from().getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                title = URLDecoder.decode(myConver.getGroup_to().getName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return title;

    }



    public static String getConversationImageUrl(Conversation myConver){
        String imageUrl = "";
        String myGroupId = AppController.getUserGroupId();
        if (Integer.parseInt(myGroupId) == myConver.getGroup_to().getId()) {
            try {
                imageUrl = URLDecoder.decode(myConver.getGroup_from().getProfile_picture(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {
                imageUrl = URLDecoder.decode(myConver.getGroup_to().getProfile_picture(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return imageUrl;

    }


    /**
     * Returns the sender if my group is the receiver. In every other case it returns the receiver.
     */
    public static Group getConversationOtherGroup(Conversation conversation){
        Group group;
        String myGroupId = AppController.getUserGroupId();
        if (Integer.parseInt(myGroupId) == conversation.getGroup_to().getId()) {
            group =  conversation.getGroup_from();
        } else {
            group =  conversation.getGroup_to();
        }
        return group;
    }


}
