/*
 * Binds a list of tracker entries to list rows and opens a follow-up screen when a row is tapped.
 * Entries with a negative symptom id show the left button, a resources arrow and a fixed green
 * title, and tapping one opens a screen listing all user-defined entries. Entries with a
 * non-negative id reload the matching symptom record from the database and open its details. The
 * adapter keeps its own list instead of the base class's storage, so every mutator edits that list
 * and then notifies the view.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.fragments.CustomActivityFragment;
import com.renrivex.antidepression.fragments.SymptomInfoFragment;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.storage.Database;

import java.util.ArrayList;
import java.util.Iterator;

public class TrackerAdapter extends ArrayAdapter<TrackerActivity> {

	private static final int LAYOUT_ID = R.layout.adapter_item_tracker;

	private LayoutInflater mInflater;
	/**
	 * Backing list for every count, lookup and click handler; the base ArrayAdapter list is never
	 * filled because super is given no items.
	 */
	private ArrayList<TrackerActivity> mItems;
	private Context mContext;

	public TrackerAdapter(Context context, ArrayList<TrackerActivity> items) {
		// Passes only the row layout, so the base class's own list stays empty and the overrides
		// below do all the list work.
		super(context, LAYOUT_ID);
		mContext = context;
		mItems = items;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrackerActivity item = getItem(position);
		ViewHolder holder;
		// Child views are looked up only when a row is freshly inflated; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(LAYOUT_ID, parent, false);
			convertView.setTag(holder);

			holder.content = convertView.findViewById(R.id.content);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.buttonLeft = convertView.findViewById(R.id.left_button);
			holder.arrow = (ImageView) convertView.findViewById(R.id.right_button);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(item.toString());

		// A negative symptom id marks an entry not tied to a stored symptom, so it gets the left
		// button and the resources arrow.
		if (item.getSympId() < 0) {
			holder.buttonLeft.setVisibility(View.VISIBLE);
			holder.arrow.setImageResource(R.drawable.arrow_resources);
			holder.title.setTextColor(Color.parseColor("#7C9B02"));
		} else {
			holder.buttonLeft.setVisibility(View.GONE);
			holder.arrow.setImageResource(R.drawable.arrow_ptracker);
			// A color selector lets the title color follow the row's pressed or selected state.
			holder.title.setTextColor(getContext().getResources().getColorStateList(
					R.color.ptracker_text_color_selector));
		}

		// A new listener is set on every bind so a recycled row never keeps the previous item's
		// action.
		if (item.getSympId() >= 0) {
			holder.content.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The symptom is read fresh from the database rather than taken from the list,
					// and nothing opens when no record matches.
					TrackerActivity actv = getActivity(item.getSympId());
					if (actv != null) {
						Fragment frgm = new SymptomInfoFragment();
						Bundle data = new Bundle();
						data.putSerializable("TrackerActivity", actv);
						frgm.setArguments(data);
						((MainActivity) getContext()).addFragment(frgm);
					}
				}
			});
		} else {
			holder.content.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Collects the user-defined entries from the whole list, not just the tapped
					// row, to hand to the custom activity screen.
					ArrayList<TrackerActivity> items = new ArrayList<TrackerActivity>();
					for (TrackerActivity acty : mItems) {
						if (acty.isUserDefinded()) {
							items.add(acty);
						}
					}
					Fragment frgm = new CustomActivityFragment();
					Bundle data = new Bundle();
					// The screen receives 0 when the tapped entry is an activity and 2 otherwise.
					int disorder = item.isActivity() ? 0 : 2;
					data.putInt("disorder", disorder);
					data.putSerializable("activities", items);
					frgm.setArguments(data);
					((MainActivity) getContext()).addFragment(frgm);
				}
			});
		}

		return convertView;
	}

	/**
	 * Queries symptoms_table for the row whose symp_id equals the given id and builds an entry
	 * from the first match; returns null when there is no context, the cursor is null or the
	 * result is empty, and closes any non-null cursor.
	 */
	private TrackerActivity getActivity(long symp_id) {
		TrackerActivity ta = null;
		Context context = getContext();
		if (context != null) {
			Database db = Database.getInstance(context.getApplicationContext());
			String where = "symp_id==" + symp_id;
			Cursor cur = db.query("symptoms_table", where);
			if (cur != null && cur.moveToFirst()) {
				ta = TrackerActivity.getFromCursor(cur, false);
			}
			if (cur != null) {
				cur.close();
			}
		}
		return ta;
	}

	@Override
	public void add(TrackerActivity object) {
		mItems.add(object);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list with a copy of the given one, so later edits to the caller's list don't
	 * reach the adapter, and drops each entry whose update action is 3.
	 */
	public void set(ArrayList<TrackerActivity> objects) {
		mItems = new ArrayList<TrackerActivity>(objects);
		if (mItems != null) {
			// Removing through the iterator lets the list shrink while it is walked without a
			// ConcurrentModificationException.
			Iterator<TrackerActivity> iter = mItems.iterator(); 
			while(iter.hasNext()) {  
			   TrackerActivity act = iter.next();
			   if (act.getUpdateAction() == 3) {
				   iter.remove();
			   }
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * A null list counts as empty.
	 */
	public boolean isEmpty() {
		return mItems == null || mItems.isEmpty();
	}

	/**
	 * A null list gives zero rows.
	 */
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	public TrackerActivity getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Uses the list's equals-based lookup and returns -1 when the item is absent.
	 */
	public int getPosition(TrackerActivity item) {
		return mItems.indexOf(item);
	}

	@Override
	public void remove(TrackerActivity object) {
		mItems.remove(object);
		notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views in the row's tag so findViewById runs only at inflation.
	 */
	private class ViewHolder {
		View content;
		TextView title;
		View buttonLeft;
		ImageView arrow;
	}

}
