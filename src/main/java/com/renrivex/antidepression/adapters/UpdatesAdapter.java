/*
 * Shows a list of updates, each row displaying the update's title, or its SKU when the title or
 * description is empty, with a section header where a group starts. A "Free" header appears above
 * a type-0 first row, and a "Payed" header above each type-1 row whose previous row is missing or
 * of type 0, so the headers come out right when type-0 entries precede type-1 entries.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivex.antidepression.R;
import com.renrivex.antidepression.models.Update;

import java.util.ArrayList;

public class UpdatesAdapter extends ArrayAdapter<Update> {

	private static final int LAYOUT_ID = R.layout.adapter_item_updates;

	private LayoutInflater mInflater;
	private ArrayList<Update> mUpdates;
	private Context mContext;

	public UpdatesAdapter(Context context, ArrayList<Update> updates) {
		super(context, LAYOUT_ID);
		mContext = context;
		mUpdates = updates;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Update update = getItem(position);
		// getItem returns null for position -1, which is how the first row is recognised; for
		// example, a type-1 update at position 0 gets the "Payed" header because nothing comes
		// before it.
		Update updateLast = getItem(position - 1);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(LAYOUT_ID, parent, false);
			convertView.setTag(holder);

			holder.layout = (RelativeLayout) convertView.findViewById(R.id.content);
			holder.title  = (TextView)convertView.findViewById(R.id.title);
			holder.text =(TextView) convertView.findViewById(R.id.text);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// section header: "Free" before the first item, "Payed" where the paid items begin
		if(updateLast == null && update.getType() == 0) {
			holder.title.setText("Free");
			holder.title.setVisibility(View.VISIBLE);
		} else if((updateLast == null || updateLast.getType() == 0) && update.getType() == 1) {
			holder.title.setText("Payed");
			holder.title.setVisibility(View.VISIBLE);
		} else {
			holder.title.setVisibility(View.GONE);
		}

		// Rows whose loaded flag is 0 are drawn in the selected state.
		holder.layout.setSelected(update.getIsLoaded() == 0);

		// The title is used only when both description and title are non-empty; otherwise the SKU
		// is shown.
		if(update.getDescription().length() != 0 && update.getTitle().length() != 0) {
			holder.text.setText(update.getTitle());
		} else {
			holder.text.setText(update.getSku());
		}

		return convertView;
	}

	@Override
	public void add(Update object) {
		mUpdates.add(object);
		notifyDataSetChanged();
	}

	/**
	 * Keeps the caller's list itself, not a copy, so the caller's later changes show after the
	 * next notify.
	 */
	public void set(ArrayList<Update> objects) {
		mUpdates = objects;
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		mUpdates.clear();
		notifyDataSetChanged();
	}

	public boolean isEmpty() {
		return mUpdates == null || mUpdates.isEmpty();
	}

	public int getCount() {
		return mUpdates == null ? 0 : mUpdates.size();
	}

	/**
	 * Out-of-range positions give null instead of throwing, which getView relies on for the row
	 * before the first.
	 */
	public Update getItem(int position) {
		return (position >= 0 && position < mUpdates.size()) ? mUpdates.get(position) : null;
	}

	public int getPosition(Update item) {
		return mUpdates.indexOf(item);
	}

	@Override
	public void remove(Update object) {
		mUpdates.remove(object);
		notifyDataSetChanged();
	}

	private class ViewHolder {
		ViewGroup layout;
		TextView title;
		TextView text;
	}

}
