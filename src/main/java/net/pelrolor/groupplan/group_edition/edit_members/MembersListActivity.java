/*
 * Shows the group's members and lets the user add, edit or remove them before handing the whole
 * list back. The list comes in and goes out in the "members" extra. Adding opens
 * AddFriendFromFacebookActivity with the current members. Tapping a row opens
 * AddEditGroupMemberActivity in edit mode with that user and its position. onActivityResult
 * applies the returned change to members in place and refreshes the adapter, which holds the same
 * list. Save finishes with RESULT_OK; back and up finish without a result.
 */
package net.pelrolor.groupplan.group_edition.edit_members;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.custom.CustomActivity;
import net.pelrolor.groupplan.model.User;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MembersListActivity extends CustomActivity {
	
	 // Logcat tag
	 public static String TAG = MembersListActivity.class.getSimpleName();
	 /**
	  * Request codes that onActivityResult switches on.
	  */
	 private static final int REQUEST_ADDMEMBER=62;
	 private static final int REQUEST_EDIT_USER=63;
	 private FriendsListAdapter adapter;
	 
	 
	    private ArrayList<User> members;
	    private ListView memberList;
	    
	    
		@Override
	    protected void onCreate(Bundle savedInstanceState) {      
			
			super.onCreate(savedInstanceState);
			
			// Unchecked cast; the adapter and every handler below use this one list, so the extra
			// must be present.
			members = (ArrayList<User>) getIntent().getSerializableExtra("members");
			
			setContentView(R.layout.activity_members_list);
			
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    	 if(getActionBar()!=null) getActionBar().setTitle(R.string.members_title);
		    	 } 
			 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			 getSupportActionBar().setTitle(R.string.members_title);
			 
		
			 memberList = (ListView) findViewById(R.id.member_list);
			 // The adapter holds this same list object, so the add and remove below only need
			 // notifyDataSetChanged.
			 adapter = new FriendsListAdapter(MembersListActivity.this, members);
			 memberList.setAdapter(adapter);
			 adapter.updateItems(members);
			 memberList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				 
				 @Override
			    public void onItemClick(AdapterView<?> parent, View view,
			      int position, long id) {
		      	        Intent in = new Intent(MembersListActivity.this, AddEditGroupMemberActivity.class);
		      	        in.putExtra("intentMode", AddEditGroupMemberActivity.MODE_EDIT);
		      	        //this is for showing role
		      	        in.putExtra("user", members.get(position));
		      	        in.putExtra("position", position);
		      	        
		      	        Log.i(TAG, "User role before editing: "+(members.get(position).getRole()));
		      	        
		      	      
		      	startActivityForResult(in, REQUEST_EDIT_USER);
			    }

			   });
		  
			 
			 
			 setTouchNClick(R.id.btnAddMembers);
			 setTouchNClick(R.id.btnSaveMembers);
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch(v.getId()){
		case R.id.btnAddMembers:
			Intent in = new Intent(MembersListActivity.this, AddFriendFromFacebookActivity.class);	
			// Passes the current members so the friend picker can leave them out.
			in.putExtra("members", members);
			startActivityForResult(in, REQUEST_ADDMEMBER);
			
			break;
			
		case R.id.btnSaveMembers:

        	final Intent resultData = new Intent();
	    	resultData.putExtra("members", members);
    	    setResult(RESULT_OK, resultData);
    	    finish();
			 
			
			
			break;
			
			
			
			
		}
		
	}
	
	  @Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    boolean ret = false;
		    if (item.getItemId() == android.R.id.home) {
		    	goBack();
		        ret = true;
		    } else {
		        ret = super.onOptionsItemSelected(item);
		    }
		    return ret;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		    boolean ret = false;
		    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    	goBack();
		        ret = true;
		    } else {
		        ret = super.onKeyDown(keyCode, event);
		    }
		    return ret;
		}
	    
	  @SuppressLint("NewApi")
		private void goBack(){
		    	finish();
		    }
	 
	    
	@Override  
	protected void  onActivityResult(int requestCode, int resultCode, Intent data){  
		super.onActivityResult(requestCode, resultCode, data);   
		
		switch(requestCode){
		case REQUEST_ADDMEMBER:
			
			if (resultCode == RESULT_OK) {
				
				// A null user is ignored, but the list is still refreshed.
				User user = (User) data.getSerializableExtra("user");
            	if(user!=null)
            	members.add(user);			
            	
            	adapter.notifyDataSetChanged();
			}
			
			
			break;
		case REQUEST_EDIT_USER:
			// 24: member edited, 25: member deleted
			if (resultCode == AddEditGroupMemberActivity.RESULT_SAVED) {
				String memberJson = data.getStringExtra("memberJson");
				if(memberJson!=null){
					
				
				String name="";
				String gender="";
				String age="";
				try {
					JSONObject jo = new JSONObject(memberJson);
					name = jo.getString("name");
					gender = jo.getString("sex");
					age = jo.getString("age");
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	// 100 is the fallback when no position comes back, and only other values are
            	// applied. Example: position 2 with {"name":"x","sex":1,"age":25} sets member 2's
            	// gender to 1, name to x and age to 25, and keeps its role.
            	int position = data.getIntExtra("position", 100);
            	if(position!=100){
                	// If sex or age was missing from the JSON, the string is empty and parseInt
                	// throws NumberFormatException.
                	members.get(position).setGender(Integer.parseInt(gender));
                	members.get(position).setName(name);
                	members.get(position).setAge(Integer.parseInt(age));
                	
            	      	        
      	           Log.i(TAG, "User role after editing: "+(members.get(position).getRole()));
         		
            	}
				}
            	adapter.notifyDataSetChanged();
           
			}
			else if (resultCode == AddEditGroupMemberActivity.RESULT_DELETED) {
		           int position = data.getIntExtra("position", 100);
		           // remove(int) removes by index and shifts later members down by one, so list
		           // positions line up again after the refresh.
		           if(position!=100 && members.get(position)!=null)
		           members.remove(position);
            	adapter.notifyDataSetChanged();
           
			}
			
			break;
		}
		
	}

	
	
}
