/*
 * Holds one conversation between two groups together with its local message list, which the parser
 * fills by Gson field mapping. Messages with id 0 have no server id yet. addMessage appends
 * anything, while addMessages and addSentMessage first purge every id-0 entry, then append only
 * nonzero-id messages not already listed, and recount numMyLocalMessages. getLastMessageId scans
 * the list from its end for the newest server id.
 */
package net.pelrolor.groupplan.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class Conversation implements Serializable{
	private long id;
	private String name;
	private Group group_from;
	private Group group_to;
	private String creation_date;
	private boolean blocked;
	private ArrayList<Message> messages;
	private int num_messages;
	
	private int lastMessageId;
	
	// Number of messages held locally for this conversation
	private int numMyLocalMessages = 0;
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Group getGroup_from() {
		return group_from;
	}

	public void setGroup_from(Group group_from) {
		this.group_from = group_from;
	}

	public Group getGroup_to() {
		return group_to;
	}

	public void setGroup_to(Group group_to) {
		this.group_to = group_to;
	}

	public String getCreation_date() {
		return creation_date;
	}

	public void setCreation_date(String creation_date) {
		this.creation_date = creation_date;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * Returns the live list, not a copy, so callers that change it change this conversation; it
	 * stays null until a message is added or setMessages runs.
	 */
	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
	}

	public int getNum_messages() {
		return num_messages;
	}

	public void setNum_messages(int num_messages) {
		this.num_messages = num_messages;
	}

	/**
	 * Appends with no id or duplicate check, so a message still at id 0 stays until the next
	 * addMessages or addSentMessage purges it.
	 */
	public void addMessage(Message m){
		if (messages==null){
			messages = new ArrayList<Message>();
		}
		messages.add(m);
	}
	
	/**
	 * Walks backwards and stops at the first nonzero id. Example: ids [4, 9, 0] give 9, ids [0, 0]
	 * end on the first message and give 0, and a null or empty list gives 0.
	 */
	public long getLastMessageId() {
		long id = 0;
		if(messages == null || messages.size() == 0){
			return id;
		}
		Message m = null;
		ListIterator<Message> iter = messages.listIterator(messages.size());
		while(iter.hasPrevious()){
			m = iter.previous();
			if(m.getId() != 0){
				break;
			}
		}
		return m == null ? 0 : m.getId();
	}
	
	public void setLastMessageId(int id) {
		this.lastMessageId = id;
	}

	public int getNumMyLocalMessages() {
		return numMyLocalMessages;
	}
	
	/**
	 * new_messages must not be null, since its size is logged first. Example: stored ids [5, 0, 6]
	 * plus new [6, 7, 0] give [5, 6, 7] and a count of 3, provided Message.equals matches the two
	 * 6s. When nothing is stored yet, every new message is copied, id 0 included.
	 */
	public void addMessages(ArrayList<Message> new_messages){
		numMyLocalMessages = 0;
		Log.d("", "Storing messages. Size:"+new_messages.size());
		if (messages==null){
			messages = new ArrayList<Message>();
			messages.addAll(new_messages);
		} else {
			//Delete messages without a server id
			Iterator<Message> iter = messages.iterator();
			Message oldM = null;
			while(iter.hasNext()){
				oldM = iter.next();
				if(oldM.getId() == 0){
					iter.remove();
				}
			}
			for (Message m : new_messages){
				if(!messages.contains(m) && m.getId() != 0){
					messages.add(m);
				}
			}
		}
		numMyLocalMessages = messages.size();
	}

	/**
	 * Runs the same purge first, so a sent message that still has id 0 is not kept at all.
	 */
	public void addSentMessage(Message m){
		if (messages==null){
			messages = new ArrayList<Message>();
		}
		
		//Delete messages without a server id
		Iterator<Message> iter = messages.iterator();
		Message oldM = null;
		while(iter.hasNext()){
			oldM = iter.next();
			if(oldM.getId() == 0){
				iter.remove();
			}
		}
			
		if (!messages.contains(m) && m.getId() != 0){
			messages.add(m);
		}
		
		numMyLocalMessages = messages.size();
	}
}
