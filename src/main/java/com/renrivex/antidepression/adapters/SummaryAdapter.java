/*
 * Lists Stat entries in one of two layouts, chosen by whether the first StatsInfo has a positive
 * sum. One is a table with total, average, min and max per info; the other is a line per info with
 * a counter and the stat's unit. getItemViewType() and getView() apply the same test, so a
 * recycled view comes back as the matching type. Each layout inflates one inner row per StatsInfo.
 * mUpdatedList decides whether a recycled view's rows may be reused or must be rebuilt.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrivex.antidepression.R;
import com.renrivex.antidepression.models.Stat;
import com.renrivex.antidepression.models.StatsInfo;

import java.util.ArrayList;

public class SummaryAdapter extends ArrayAdapter<Stat>
{
	private static final int LAYOUT_ID = R.layout.fragment_reports_summary_item1_header;
	private static final int LAYOUT_ITEM_ID = R.layout.fragment_reports_summary_item1;
	private static final int LAYOUT_ID2 = R.layout.fragment_reports_summary_item2_header;
	private static final int LAYOUT_ITEM_ID2 = R.layout.fragment_reports_summary_item2;

	/**
	 * Holder for the table layout; each list holds one view per StatsInfo in inflation order.
	 */
	private class ViewHolder
	{
		public TextView title;
		public TextView titleTotal;
		public ViewGroup rowLayout;
        public ArrayList<TextView> rowTitle;
        public ArrayList<TextView> rowTotal;
        public ArrayList<TextView> rowAverage;
        public ArrayList<TextView> rowMin;
        public ArrayList<TextView> rowMax;
	}

	/**
	 * Holder for the counter layout; both arrays are sized to the info count when the view is
	 * built.
	 */
	private class ViewHolder2
	{
		public TextView title;
		public ViewGroup rowLayout;
        public TextView[] rowTitle;
        public TextView[] rowCounter;
	}
	
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Stat> mStats;
	/**
	 * Per-position flag where false lets the view built for that position be reused; positions
	 * outside the list count as needing a rebuild.
	 */
	private ArrayList<Boolean> mUpdatedList;
	
	public SummaryAdapter(Context context)
	{
		super(context,LAYOUT_ID);

		mContext = context;
		mStats = new ArrayList<Stat>();
		mUpdatedList = new ArrayList<Boolean>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Types 0 and 1, matching what getItemViewType() returns.
	 */
	public int getViewTypeCount() 
	{
		return 2;
	}
	
	/**
	 * Requires at least one StatsInfo: a first sum of 2.5 gives type 1 (table), while 0 or less
	 * gives type 0 (counter list).
	 */
	public int getItemViewType(int position)
	{
		Stat stat = getItem( position );
    	double sum = stat.getInfo().get(0).getSum();
	    
	    if( sum > 0 )
	    {
	    	return 1;
	    }
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Stat stat = getItem( position );
    	int count = stat.getInfo().size();
    	double sum = stat.getInfo().get(0).getSum();
	    
	    if( sum > 0 )
	    {
	    	return getType1( stat, count, convertView, parent, position );
	    }
	    else
	    {
	    	return getType2( stat, count, convertView, parent, position );
	    }
	}
	
	/**
	 * Reuses convertView only when it carries a table holder and the position is not flagged for
	 * update. Otherwise it inflates the header plus count rows, because a reused view may hold a
	 * different number of rows than this stat needs.
	 */
	private View getType1( Stat stat, int count, View convertView, ViewGroup parent, int position)
	{
		ViewHolder holder;
		boolean update = getItemUpdate( position );
		
		if( convertView != null && convertView.getTag() instanceof ViewHolder && !update )
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate( LAYOUT_ID, parent , false);
			convertView.setTag(holder);

			holder.title = (TextView) convertView.findViewById( R.id.title );
			holder.titleTotal = (TextView) convertView.findViewById( R.id.title_total );
			holder.rowLayout = (ViewGroup) convertView.findViewById( R.id.content );
	        holder.rowTitle = new ArrayList<TextView>();
	        holder.rowTotal = new ArrayList<TextView>();
	        holder.rowAverage = new ArrayList<TextView>();
	        holder.rowMin = new ArrayList<TextView>();
	        holder.rowMax = new ArrayList<TextView>();

			for( int i = 0; i < count; i++ )
			{
			    View v = mInflater.inflate( LAYOUT_ITEM_ID, null);
		        holder.rowLayout.addView(v);
		        
	        	holder.rowTitle.add((TextView) v.findViewById( R.id.row_title ));
	        	holder.rowTotal.add((TextView) v.findViewById( R.id.row_total ));
	        	holder.rowAverage.add((TextView) v.findViewById( R.id.row_average ));
	        	holder.rowMin.add((TextView) v.findViewById( R.id.row_min ));
	        	holder.rowMax.add((TextView) v.findViewById( R.id.row_max ));
			}
			setItemUpdate( position );
		}
		
    	holder.title.setText(stat.getName());
        CharSequence seq = holder.titleTotal.getText();
        // Bold "Total," followed by the stat's unit, parsed as HTML.
        holder.titleTotal.setText(Html.fromHtml("<b>Total,</b> " + stat.getUnit()));

		// Fills rows by index, which relies on the holder having been built for this same count.
		for( int i = 0; i < count; i++ )
		{
	    	StatsInfo info = stat.getInfo().get(i);
	    	holder.rowTitle.get(i).setText(info.getName());
	    	holder.rowTotal.get(i).setText(info.getSumString());
	    	holder.rowAverage.get(i).setText(info.getAvgString());
	    	holder.rowMax.get(i).setText(info.getMaxString());
	    	holder.rowMin.get(i).setText(info.getMinString());
		}

		return convertView;
	}
	
	/**
	 * Same reuse rule as getType1, checked against ViewHolder2, with one name and counter row per
	 * StatsInfo.
	 */
	private View getType2( Stat stat, int count, View convertView, ViewGroup parent, int position)
	{
		ViewHolder2 holder;
		boolean update = getItemUpdate( position );
		
		if( convertView != null && convertView.getTag() instanceof ViewHolder2 && !update )
		{
			holder = (ViewHolder2) convertView.getTag();
		}
		else
		{
			holder = new ViewHolder2();
			convertView = mInflater.inflate( LAYOUT_ID2, parent , false);
			convertView.setTag(holder);

			holder.title = (TextView) convertView.findViewById( R.id.title );
			holder.rowLayout = (ViewGroup) convertView.findViewById( R.id.content );
	        holder.rowTitle = new TextView[count];
	        holder.rowCounter = new TextView[count];
	        
			for( int i = 0; i < count; i++ )
			{
			    View v = mInflater.inflate( LAYOUT_ITEM_ID2, null);
		        holder.rowLayout.addView(v);
		        
	        	holder.rowTitle[i] = (TextView) v.findViewById( R.id.row_title );
	        	holder.rowCounter[i] = (TextView) v.findViewById( R.id.row_counter );
			}
			setItemUpdate( position );
		}
		
    	holder.title.setText(stat.getName());

		for( int i = 0; i < count; i++ )
		{
	    	StatsInfo info = stat.getInfo().get(i);
	    	// Renders as "name: " and "counter unit".
	    	holder.rowTitle[i].setText(info.getName()+": ");
	    	holder.rowCounter[i].setText(info.getCString()+" "+stat.getUnit());
		}

		return convertView;
	}

	@Override
	public void add(Stat object)
	{
		mStats.add( object );
		notifyDataSetChanged();
	}

	public void set(ArrayList<Stat> objects)
	{
		// Clearing the flags makes every position count as needing a rebuild once the new stats
		// arrive.
		mUpdatedList.clear();
		mStats = objects;
		notifyDataSetChanged();
	}

	@Override
	public void clear()
	{
		super.clear();
		mUpdatedList.clear();
		mStats.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEmpty()
	{
		return mStats == null || mStats.isEmpty();
	}

	@Override
	public int getCount()
	{
		return mStats == null ? 0 : mStats.size();
	}

	@Override
	public Stat getItem(int position)
	{
		// No bounds check, so an out-of-range position throws from the list.
		return mStats.get( position );
	}
	
	public Boolean getItemUpdate( int position )
	{
		// A position past the flag list returns true, so its view is rebuilt.
		return position >= 0 && position < mUpdatedList.size() ? mUpdatedList.get(position) : true;
	}

	public void setItemUpdate( int position )
	{
		// Only marks positions already in the flag list; other positions are left as they are.
		if( position < mUpdatedList.size() )
			mUpdatedList.set(position, false);
	}
	
	@Override
	public int getPosition(Stat item)
	{
		return mStats.indexOf( item );
	}

	@Override
	public void remove(Stat object)
	{
		mStats.remove( object );
		notifyDataSetChanged();
	}
	
}
