/*
 * Binds a list of User objects to rows of the right_nav_item layout, showing each user's
 * URL-decoded name, optional surname and age, plus a picture. getView reuses recycled rows and
 * stores the User as the row's tag. It loads the picture through Universal Image Loader, or shows
 * a gender-based placeholder when there is no picture. updateItems swaps in a new list and
 * refreshes; item ids are just positions.
 */
package net.pelrolor.groupplan.group_edition.edit_members;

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
import net.pelrolor.groupplan.model.User;

public class FriendsListAdapter extends BaseAdapter {
	
	
	private Context context;
	private ArrayList<User> items;
	private int selectedIndex;
	
	
	public FriendsListAdapter(Context context, ArrayList<User> items) {
		this.context=context;
		this.items=items;
		selectedIndex = -1;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	/**
	 * Replaces the list reference and redraws; callers that change the same list in place call
	 * notifyDataSetChanged instead, as MembersListActivity does.
	 */
	public void updateItems(ArrayList<User> users){
		this.items = users;
		notifyDataSetChanged();
	}

	@Override
	public User getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View rowView = view;
		
		// Inflates a row only when no recycled view is passed in; the fields below are reset each
		// time, so a reused row does not keep the previous user's data.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.right_nav_item, null);
		}
		
		User user = getItem(position);
		if(user == null){
			Log.e("", "conversation is null from chatlist");
			return rowView;
		}
		
		rowView.setTag(user);
		
		TextView lbl1 = (TextView) rowView.findViewById(R.id.lbl1);	
		TextView lbl2 = (TextView) rowView.findViewById(R.id.lbl2);
		ImageView img = (ImageView) rowView.findViewById(R.id.img);	
		ImageView imgFrame = (ImageView) rowView.findViewById(R.id.imgFrame);
		lbl2.setVisibility(View.GONE);
		imgFrame.setVisibility(View.VISIBLE);
		
		 try {
			 
			 // Example: name "A", no surname and age 0 shows "A, ?"; surname "B" with age 18 shows
			 // "A B, 18". URLDecoder also turns '+' into a space.
			 String text = URLDecoder.decode(user.getName(), "UTF-8");
			 if(user.getSurname1()!=null)
				 text += " "+URLDecoder.decode(user.getSurname1(), "UTF-8");
			 if(user.getAge() ==0)
				 text += ", ?";
			 else text += ", "+user.getAge() ;
			 lbl1.setText(text);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
			String pic = user.getProfilePic();
		// A null or empty picture shows the male placeholder for MALE and the female placeholder
		// for every other gender, including 0.
		if(pic==null || pic.equals(null) || pic.isEmpty()){
			// gender 2 is male
			if(user.getGender()==User.MALE){ img.setImageResource(R.drawable.male_unset); }
			else { img.setImageResource(R.drawable.female_unset); }
		} else {
			Log.i("FriendsListAdapter", "Pic user: "+ pic);

	        ImageLoader.getInstance().displayImage(pic, img, AppController.getInstance().getLoaderOption());
		}
		
		
		
		return rowView;
	}
	
	public void setSelectedIndex(int ind) {
		selectedIndex = ind;
		notifyDataSetChanged();
	}

}
