/*
 * Groups tracker activities by their symptom date into one list row per date, with one line in
 * each row per unit value. add() puts activities into buckets in mValues, keyed by date in the
 * parallel mKeys list. It then rebuilds mValuesList by running addValues() on each bucket, so all
 * three lists share one index per row. Buckets whose activities yield no rows are dropped from all
 * three lists together. getView() reads a bucket and its Value list by position, writes the date
 * and one line per unit, and makes each line open the matching activity's details.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.fragments.SymptomInfoFragment;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.models.UnitValue;
import com.renrivex.antidepression.models.Value;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EditDetailsAdapter extends ArrayAdapter<ArrayList<TrackerActivity>>
{
	private static final int LAYOUT_ID = R.layout.fragment_edit_details_item_header;
	private static final int LAYOUT_ITEM_ID = R.layout.fragment_reports_details_edit_item;
	
	/**
	 * Row widgets; title and clickItem are filled in the same order, so index k of each belongs to
	 * the same inflated line.
	 */
	private class ViewHolder
	{
		public TextView date;
		public ViewGroup rowLayout;
        public ArrayList<TextView> title = new ArrayList<TextView>();
        public ArrayList<View> clickItem = new ArrayList<View>();
	}

	private Context mContext;
	private LayoutInflater mInflater;
	private Calendar mCalendar;
	private SimpleDateFormat mDateFormat;
	/**
	 * One list of activities per date; index i lines up with mValuesList and mKeys.
	 */
	private ArrayList<ArrayList<TrackerActivity>> mValues;
	private ArrayList<ArrayList<Value>> mValuesList;
	/**
	 * Symptom date of each bucket, searched to find the bucket for a new activity.
	 */
	private ArrayList<Long> mKeys;

	
	public EditDetailsAdapter(Context context, ArrayList<TrackerActivity> list)
	{
		super(context,LAYOUT_ID);

		mContext = context;

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mCalendar = Calendar.getInstance();
		mDateFormat = new SimpleDateFormat("dd MMM yyyy");
		mKeys = new ArrayList<Long>();
		mValues = new ArrayList<ArrayList<TrackerActivity>>();
		mValuesList = new ArrayList<ArrayList<Value>>();

		set(list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ArrayList<TrackerActivity> trackerActivities = getItem( position );
		ArrayList<Value> vals = getItems( position );
		// Lines this row needs: the sum of rowCount over its Values, which is the number of units
		// gathered by addValues().
		int count=0;
		for (Value val:vals)
		{
			count += val.rowCount;
		}	
		
		ViewHolder holder = new ViewHolder();
		// A fresh header is inflated on each call and convertView is not reused, so the inner line
		// count always matches this position's values.
		convertView = mInflater.inflate( LAYOUT_ID, parent , false);
		holder.date = (TextView) convertView.findViewById( R.id.date );
		holder.rowLayout = (ViewGroup) convertView.findViewById( R.id.content );
		for (int i=0; i<count; i++)
		{
		    View v = mInflater.inflate( LAYOUT_ITEM_ID, null);
	        holder.rowLayout.addView(v);
	        holder.title.add((TextView) v.findViewById( R.id.title ));
	        holder.clickItem.add(v.findViewById(R.id.click_target));
			
		}
		
		// All activities in a bucket share one symptom date, so the first one supplies the header
		// text.
		holder.date.setText( getDateString( trackerActivities.get(0).getSympDate()) );
		int valueNumber=0;
		for (Value val:vals) 
		{
			for (final UnitValue unit:val.unitValues) 
			{
				// Stops filling once every inflated line has text; units past the line count are
				// skipped.
				if (holder.title.size()>valueNumber) 
				{
					final long id = unit.id;
					// For these data types the line includes unit.getCount(); a type 1 unit with
					// no title leaves it out, giving "symptom - count, note" instead of "symptom -
					// title, count, note".
					if (unit.dataType==1 || unit.dataType==15 || unit.dataType==20)  
					{
						if (unit.dataType==1 && (unit.title==null || unit.title.length()<=0))
						{
							holder.title.get(valueNumber).setText(val.sympTitle+" - "+unit.getCount()+", "+unit.note);
						}
						else
						{
							holder.title.get(valueNumber).setText(val.sympTitle+" - "+unit.title+", "+unit.getCount()+", "+unit.note);
						}
						
					}
					else 
					{
						holder.title.get(valueNumber).setText(val.sympTitle+" - "+unit.title+", "+unit.note);
					}
					
					// Captures the unit's id and this date's activity list, finds the activity
					// with that id and opens SymptomInfoFragment with it under "TrackerActivity";
					// the context must be a MainActivity for the cast to succeed.
					holder.clickItem.get(valueNumber).setOnClickListener(new View.OnClickListener() { 
				        public void onClick(View v) { 
				    		Fragment fragment = null;
				    		
				    		for (TrackerActivity activity : trackerActivities)
				            {
				                if (activity.getId()!=id)
				                    continue;
				    	
					    		fragment = new SymptomInfoFragment();
					    		Bundle data = new Bundle();
					    		data.putSerializable( "TrackerActivity", activity );
					    		fragment.setArguments( data );
					    		((MainActivity)getContext()).addFragment( fragment );
					    		break;
				            }}        
				    });
				}
				else 
				{
					break;
				}
				valueNumber++;
			}
		}
		return convertView;
	}	
	
	/**
	 * Shares the single mCalendar; output is day, abbreviated month and four-digit year.
	 */
	private CharSequence getDateString( long date )
	{
		mCalendar.setTimeInMillis(date);
		return mDateFormat.format(mCalendar.getTime());
	}


	/**
	 * Merges activities into the date buckets without notifying the list; set() sends the
	 * notification.
	 */
	@Override
	public void add(ArrayList<TrackerActivity> object)
	{
		if( object != null )
		{
			for (TrackerActivity info : object) 
			{
				// Linear search of mKeys for this date; -1 means a new bucket is appended together
				// with its key.
				int pos=-1;
				for ( int i=0; i<mKeys.size(); i++ ) 
				{
					 if (mKeys.get(i) == info.getSympDate())
					 {
						 pos = i;
						 break;
					 }
				}
				ArrayList<TrackerActivity> nl;
				if ((pos >= 0))
				{
					nl = mValues.get( pos );
				} 
				else 
				{
					nl = new ArrayList<TrackerActivity>();
					mValues.add( nl );
					mKeys.add( info.getSympDate() );
				}
				
				// Inserts before the first activity with the same symptom id, or at index 0 if
				// none, so same-symptom entries stay adjacent: adding 5 to [5, 7] gives [5, 5, 7],
				// then adding 9 gives [9, 5, 5, 7]. addValues() relies on this to form one Value
				// per symptom.
				int ii = 0;
				for (int j=0; j<nl.size(); j++) 
				{
					if (nl.get(j).getSympId() == info.getSympId()) 
					{
						ii=j;
						break;
					}
				}
				nl.add(ii, info);
			}
			
			// Rebuilt from scratch so mValuesList stays in step with mValues after the insertions.
			mValuesList.clear();
			for (ArrayList<TrackerActivity> valNow:mValues) 
			{
				addValues(valNow);
			}
			
			// Walks backwards so removing index u does not shift the indexes still to be visited.
			for (int u=mValues.size()-1; u>=0; u-- ) 
			{
				int rows = 0;
				for (Value val:mValuesList.get(u))
					rows += val.rowCount;
				if (rows<=0) 
				{
					mValues.remove(u);
					mValuesList.remove(u);
					mKeys.remove(u);
				}
			}
			
		}
	}

	
	/**
	 * Starts a new Value whenever the symptom id differs from the previous activity's. Each
	 * activity whose getUnit3() result is non-null adds one unit carrying its notes and one row.
	 * The result is appended to mValuesList, so calls must follow mValues order.
	 */
	public void addValues(ArrayList<TrackerActivity> lst)
	{
		long last_symp_id = -1;
		Value val = null;
		ArrayList<Value> nval = new ArrayList<Value>();

		UnitValue unit;
		for ( TrackerActivity activity : lst )
		{
			if (activity.getSympId()!=last_symp_id) 
			{
				val = new Value(); 
				nval.add(val);
			}
			val.sympId = activity.getSympId();
			val.sympTitle = activity.getName();
			last_symp_id = val.sympId;

			unit = TrackerActivity.getUnit3( activity );
			if (unit!=null) 
			{
				unit.note = activity.getNotes();
				val.rowCount ++;
				val.unitValues.add(unit);
			}
			
		}
		mValuesList.add(nval);
	}
	
	
	/**
	 * Empties all three parallel lists before rebuilding, so the new list replaces rather than
	 * merges.
	 */
	public void set(ArrayList<TrackerActivity> objects)
	{
		mValues.clear();
		mValuesList.clear();
		mKeys.clear();
		add(objects);
		notifyDataSetChanged();
	}


	@Override
	public void clear()
	{
		super.clear();
		mValuesList.clear();
		mValues.clear();
		mKeys.clear();
		notifyDataSetChanged();
	}

	
	@Override
	public boolean isEmpty()
	{
		return mValues == null || mValues.isEmpty();
	}

	@Override
	public int getCount()
	{
		return mValues == null ? 0 : mValues.size();
	}

	
	public ArrayList<TrackerActivity> getItem(int position)
	{
		// Bounds are checked against mValuesList, which add() keeps the same length as mValues.
		return position >= 0 && position < mValuesList.size() ? mValues.get( position ) : null;
	}

	public ArrayList<Value> getItems(int position)
	{
		return position >= 0 && position < mValuesList.size() ? mValuesList.get( position ) : null;
	}

	@Override
	public int getPosition(ArrayList<TrackerActivity> item)
	{
		// Looks up by the first activity's date; an empty list gives -1.
		return item.size() > 0 ? mKeys.indexOf( item.get( 0 ).getSympDate() ) : -1;
	}

	@Override
	public void remove(ArrayList<TrackerActivity> object)
	{
		// Found by list equality; the row's entries in all three lists are removed together, and
		// the list is notified even when nothing matched.
		int pos = mValues.indexOf( object );
		if (pos >= 0)
		{
			mValues.remove( pos );
			mValuesList.remove( pos );
			mKeys.remove( pos );
		}
		notifyDataSetChanged();
	}
	
}
