/*
 * Shows news items as recycled list rows with date, title and preview text, marks new items
 * through the row's selected state, and opens the article when a row is tapped. The adapter works
 * on its own list reference, mNews, instead of the base ArrayAdapter storage, so every count,
 * lookup and edit goes through mNews. setNewsManager() swaps in the manager's list and refreshes
 * the view.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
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

public class NewsAdapter extends ArrayAdapter<News>
{
	private static final int LAYOUT_ID = R.layout.adapter_item_news;
	
	private class ViewHolder
	{
		public RelativeLayout layout;
		public TextView date;
		public TextView title;
		public TextView text;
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
	
	public NewsAdapter(Context context, ArrayList<News> data)
	{
		super(context,LAYOUT_ID);

		mContext = context;
		mNews = data;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCalendar = Calendar.getInstance();
		mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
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
		// Rows are recycled through the view tag, so every field below is reset for the new item,
		// including the click listener.
		if( convertView == null )
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate( LAYOUT_ID, parent , false);
			convertView.setTag(holder);
			holder.layout = (RelativeLayout) convertView.findViewById( R.id.content );
			holder.date = (TextView) convertView.findViewById( R.id.date );
			holder.title = (TextView) convertView.findViewById( R.id.title );
			holder.text = (TextView) convertView.findViewById( R.id.text );
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.layout.setSelected( news.isNew() );
		holder.text.setText( news.getPreview() );
		holder.title.setText( news.getTitle() );
		holder.date.setText( getDateString( news.getDate() ) );
		
		// Opens ReadArticleFragment with the item's id and title under "newsId" and "newsTitle";
		// mContext must be a MainActivity for the cast to succeed.
		holder.layout.setOnClickListener( new View.OnClickListener() { 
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
	 * Reuses mCalendar; output is day/month/four-digit year.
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

	/**
	 * Keeps the given list itself; a null list makes getCount() 0 and isEmpty() true.
	 */
	public void set(ArrayList<News> objects)
	{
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
