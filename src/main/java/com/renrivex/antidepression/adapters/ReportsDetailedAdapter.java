/*
 * Shows news items as recycled rows with date, title and preview text, colouring the background
 * blue for new items and white otherwise. Only the read button opens the article, not the whole
 * row. Like NewsAdapter it works on its own mNews reference instead of the base ArrayAdapter
 * storage, so counts, lookups and edits all go through mNews, and setNewsManager() swaps in the
 * manager's list.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.fragments.ReadArticleFragment;
import com.renrivex.antidepression.models.News;
import com.renrivex.antidepression.models.managers.NewsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ReportsDetailedAdapter extends ArrayAdapter<News>
{
	private static final int LAYOUT_ID = R.layout.adapter_item_news;
	
	private class ViewHolder
	{
		public RelativeLayout layout;
		public TextView date;
		public TextView title;
		public TextView text;
		public View buttonRead;
	}
	
	private Context mContext;
	private LayoutInflater mInflater;
	private NewsManager mNewsManager;
	private Calendar mCalendar;
	private SimpleDateFormat mDateFormat;
	/**
	 * The list passed in or set later; add, clear and remove change that same list object.
	 */
	private ArrayList<News> mNews;
	
	public ReportsDetailedAdapter(Context context, ArrayList<News> data)
	{
		super(context,LAYOUT_ID);

		mContext = context;
		mNews = data;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCalendar = Calendar.getInstance();
		mDateFormat = new SimpleDateFormat("dd MMM yyyy");
	}
	
	/**
	 * manager must be non-null; its list replaces the current one.
	 */
	public void setNewsManager(NewsManager manager)
	{
		mNewsManager = manager;

		set(mNewsManager.getList());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final News news = getItem( position );

		ViewHolder holder;
		// Rows are recycled through the view tag, so each field below is reset for the current
		// item.
		if( convertView == null )
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate( LAYOUT_ID, parent , false);
			convertView.setTag(holder);
			holder.layout = (RelativeLayout) convertView.findViewById( R.id.content );
			holder.date = (TextView) convertView.findViewById( R.id.date );
			holder.title = (TextView) convertView.findViewById( R.id.title );
			holder.text = (TextView) convertView.findViewById( R.id.text );
			holder.buttonRead = convertView.findViewById( R.id.button_read );
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Both colours are assigned on each bind so a recycled row does not keep the previous
		// item's colour.
		holder.layout.setBackgroundColor(news.isNew() ? Color.BLUE : Color.WHITE);
		holder.text.setText( news.getPreview() );
		holder.title.setText( news.getTitle() );
		holder.date.setText( getDateString( news.getDate() ) );
		
		// Opens ReadArticleFragment with "newsId" and "newsTitle" from the item; mContext must be
		// a MainActivity for the cast to succeed.
		holder.buttonRead.setOnClickListener( new View.OnClickListener() { 
	        public void onClick(View v) { 
	    		Fragment fragment = new ReadArticleFragment();
	    		Bundle data = new Bundle();
	    		data.putLong( "newsId", news.getId() );
	    		data.putString( "newsTitle", news.getTitle() );
	    		fragment.setArguments( data );
	    		((MainActivity)mContext).addFragment( fragment );
	        }        
	    });
		
		return convertView;
	}
	
	/**
	 * Reuses mCalendar; output is day, abbreviated month and four-digit year.
	 */
	private CharSequence getDateString( long date )
	{
		mCalendar.setTimeInMillis(date);
		return mDateFormat.format(mCalendar.getTime());
	}

	@Override
	public void add(News object)
	{
		mNews.add( object );
		notifyDataSetChanged();
	}

	public void set(ArrayList<News> objects)
	{
		// Keeps the given list itself; a null list makes getCount() 0 and isEmpty() true.
		mNews = objects;
		notifyDataSetChanged();
	}

	@Override
	public void clear()
	{
		mNews.clear();
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEmpty()
	{
		return mNews == null || mNews.isEmpty();
	}

	@Override
	public int getCount()
	{
		return mNews == null ? 0 : mNews.size();
	}

	@Override
	public News getItem(int position)
	{
		// No bounds check, so an out-of-range position throws from the list.
		return mNews.get( position );
	}

	@Override
	public int getPosition(News item)
	{
		return mNews.indexOf( item );
	}

	@Override
	public void remove(News object)
	{
		mNews.remove( object );
		notifyDataSetChanged();
	}
	
}
