/*
 * Shows a swipeable JazzyViewPager of twenty identical group-detail pages with the Stack
 * transition, plus message, like and info buttons. onClick sends like and info taps to
 * MainActivity.launchFragment with -1 and -2. The inner adapter builds plain inflated views rather
 * than fragments and registers each one with the pager by position. destroyItem later looks the
 * view up by that position, and isViewFromObject matches pages that the pager has wrapped in an
 * OutlineContainer.
 */
package net.pelrolor.groupplan.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.R;
import net.pelrolor.groupplan.custom.CustomFragment;
import net.pelrolor.groupplan.pager.JazzyViewPager;
import net.pelrolor.groupplan.pager.OutlineContainer;

public class GroupFragment extends CustomFragment {

	private JazzyViewPager mJazzy;
	

	public GroupFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_container, null);
		setupPager(v, JazzyViewPager.TransitionEffect.Stack);

		setTouchNClick(v.findViewById(R.id.btnMessage));
		setTouchNClick(v.findViewById(R.id.btnLike));
		setTouchNClick(v.findViewById(R.id.btnInfo));

		
		return v;
	}

	@Override
	public void onClick(View v) {
		// The host must be a MainActivity or the cast throws; btnMessage and any other id fall
		// through with no action.
		if (v.getId() == R.id.btnLike ) {
			((MainActivity) getActivity()).launchFragment(-1);
		} else if (v.getId() == R.id.btnInfo) {
			((MainActivity) getActivity()).launchFragment(-2);
		}
	}
	
	private void setupPager(View v, JazzyViewPager.TransitionEffect effect) {
		mJazzy = (JazzyViewPager) v.findViewById(R.id.jazzy_pager);
		mJazzy.setTransitionEffect(effect);
		// The manager is handed to the superclass, but instantiateItem below never calls super, so
		// getItem is not reached on this path.
		mJazzy.setAdapter(new GroupAdapter(getFragmentManager()));
		// Leaves a 30-pixel gap between neighbouring pages.
		mJazzy.setPageMargin(30);
	}

	private class GroupAdapter extends FragmentStatePagerAdapter {

		public GroupAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LinearLayout v = (LinearLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.group_detail, null);
			container.addView(v);
			// Registering the view under its position is what lets destroyItem find it again
			// through findViewFromObject.
			mJazzy.setObjectForPosition(v, position);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// The view is removed by its registered position, not through the obj argument.
			container.removeView(mJazzy.findViewFromObject(position));
		}

		@Override
		public int getCount() {
			// The page count is fixed at twenty, and every page inflates the same group_detail
			// layout.
			return 20;
		}

		/**
		 * The pages are views, not fragments, so the inherited hook, which casts the page to a
		 * Fragment, must not run.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object obj) {
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// A page the pager has wrapped in an OutlineContainer is matched by comparing the
			// wrapper's first child with obj; an unwrapped page is compared directly.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}

		@Override
		public Fragment getItem(int position) {
			return new GroupFragment();
		}
	}

}
