/*
 * Shows only the Content items whose type matches the type fixed at construction: add and set drop
 * the others, and the overridden data methods work on its own mContent list rather than the base
 * adapter's. getView fills a row with the quoted title and a placeholder thumbnail picked by that
 * type (0 video, 1 book, 2 article). Subclasses such as AudioAdapter reuse the filtered list,
 * mInflater and ViewHolder while supplying their own getView.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.fragments.ResourceBookFragment;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.ui.ProgressStar;

import java.util.ArrayList;

public class ContentAdapter extends ArrayAdapter<Content> {

    /**
     * Protected so that subclasses can reach the context.
     */
    protected Context               mContext;
    private ArrayList<Content>      mContent;
    /**
     * One value does two jobs: it filters the items in add and set, and it picks the thumbnail in
     * getView.
     */
    private int                     mContentType;
    protected LayoutInflater        mInflater;
    
    private static final int        LAYOUT_ID = R.layout.adapter_item_content;
    
    public ContentAdapter(Context context, int contentType) {
        // The base class receives only the layout id, so its own item list stays empty; the data
        // methods below use mContent.
        super(context, LAYOUT_ID);
        
        // Runs after super because all the fields are assigned in init, including the inflater
        // that getView needs.
        init(context, contentType);
    }
    
    private void init(Context context, int contentType) {
        mContext = context;
        mContent = new ArrayList<Content>();
        mContentType = contentType;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Content content = getItem(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(LAYOUT_ID, parent, false);

            convertView.setTag(viewHolder);
            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.content);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The title is quoted, so Breathing is shown as "Breathing".
        viewHolder.title.setText("\"" + content.getTitle() + "\"");
        // A content type outside 0 to 2 sets no image, so the thumbnail is whatever the layout or
        // the last bound item left.
        switch (mContentType) {
        case 0:
            viewHolder.thumb.setImageResource(R.drawable.image_holder_video);
            break;
        case 1:
            viewHolder.thumb.setImageResource(R.drawable.image_holder_book);
            break;
        case 2:
            viewHolder.thumb.setImageResource(R.drawable.image_holder_article);
            break;
        }

        // Types 1 and 2 open a ResourceBookFragment carrying the item; a tap on another type does
        // nothing. The context must be a MainActivity.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            // The content type is read from the adapter, not the item; since add and set filter,
            // the two always match.
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putSerializable("content", content);

                Fragment target = null;
                switch (mContentType) {
                case 1:
                case 2:
                    target = new ResourceBookFragment();
                    break;
                }
                // Stops here when the adapter's type has no fragment to open, which avoids calling
                // setArguments on null.
                if (target == null) {
                    return;
                }
                target.setArguments(b);

                // open content fragment
                ((MainActivity) getContext()).addFragment(target);

            }
        });
        return convertView;
    }

    @Override
    public void add(Content object) {
        // Items of any other type are ignored with no refresh; for example, an adapter built with
        // type 1 drops an item of type 2.
        if (object.getType() == mContentType) {
            mContent.add(object);
            notifyDataSetChanged();
        }
    }

    /**
     * Clears first and keeps only the matching items, so the result can be empty even for a
     * non-empty input; it refreshes once at the end.
     */
    public void set(ArrayList<Content> objects) {
        mContent.clear();
        for (Content content : objects) {
            if (content.getType() == mContentType) {
                mContent.add(content);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        mContent.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return (mContent == null || mContent.isEmpty());
    }

    @Override
    public int getCount() {
        return (mContent == null ? 0 : mContent.size());
    }

    protected ArrayList<Content> getAllItems() {
        return mContent;
    }

    @Override
    public Content getItem(int position) {
        // Has no bounds check, so an index outside the list throws IndexOutOfBoundsException.
        return mContent.get(position);
    }

    @Override
    public int getPosition(Content item) {
        // Uses equals and gives -1 for an item that was filtered out or never added.
        return mContent.indexOf(item);
    }

    @Override
    public void remove(Content object) {
        mContent.remove(object);
        notifyDataSetChanged();
    }

    /**
     * This getView fills layout, title, thumb and arrow; star and starHolder are filled only by
     * subclasses such as AudioAdapter.
     */
    protected class ViewHolder {
        public RelativeLayout   layout;
        public ImageView        thumb;
        public TextView         title;
        public ImageView        arrow;
        public ProgressStar     star;
        public RelativeLayout   starHolder;
    }

}
