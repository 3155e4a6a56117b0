/*
 * Shows Content items as rows, keeping them in its own mContent list, which the overridden add,
 * set, clear, remove, getCount, getItem and getPosition read and write instead of the base
 * adapter's list. getView binds each row: the title in quotes, plus a thumbnail and text colour
 * chosen by the item's type (0 to 3). A tap then acts by type: type 0 starts AudioActivity, types
 * 1 and 2 open a ResourceBookFragment through MainActivity, and type 3 passes the item to
 * MainActivity's tracker and switches to tab 2. setQuestionNumber supplies the question number
 * that taps on types 1 and 2 pass on.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivex.antidepression.AudioActivity;
import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.fragments.ResourceBookFragment;
import com.renrivex.antidepression.models.Content;

import java.util.ArrayList;

public class AnswerAdapter extends ArrayAdapter<Content> {

    private Context             mContext;
    /**
     * Backing list for every item the adapter shows; the overridden data methods use it in place
     * of ArrayAdapter's own list.
     */
    private ArrayList<Content>  mContent;
    protected LayoutInflater    mInflater;

    protected Drawable          mEmptyCamera;
    protected Drawable          mEmptyBook;
    protected Drawable          mEmptyArticle;
    protected Drawable          mEmptyPtracker;
    
    /**
     * Question number put into the fragment arguments on a tap; it stays 0 until setQuestionNumber
     * is called.
     */
    private int                 mQuestionNumber;

    private static final int LAYOUT_ID = R.layout.adapter_item_answer;

    public AnswerAdapter(Context context) {
        // Passes only the layout id, so the base class's own item list starts empty and stays so
        // through the overridden methods below.
        super(context, LAYOUT_ID);

        mContext = context;
        mContent = new ArrayList<Content>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Loads the four placeholder drawables once, so each bind reuses them instead of fetching
        // resources for every row.
        getEmptyView();
    }

    private void getEmptyView() {
        mEmptyCamera = mContext.getResources().getDrawable(R.drawable.image_holder_assets_camera);
        mEmptyBook = mContext.getResources().getDrawable(R.drawable.image_holder_assets_book);
        mEmptyArticle = mContext.getResources().getDrawable(R.drawable.image_holder_assets_article);
        mEmptyPtracker = mContext.getResources().getDrawable(R.drawable.image_holder_assets_ptracker);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Content content = getItem(position);

        ViewHolder viewHolder;
        // A fresh row is inflated and its child views are cached in a ViewHolder tag; a recycled
        // row gets its holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(LAYOUT_ID, parent, false);

            convertView.setTag(viewHolder);
            viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.content);
            viewHolder.title = (TextView) convertView.findViewById(R.id.title);
            viewHolder.thumb = (ImageView) convertView.findViewById(R.id.thumb);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Wraps the title in double quotes, so a title Calm is shown as "Calm".
        viewHolder.title.setText("\"" + content.getTitle() + "\"");
        // A type outside 0 to 3 sets neither colour nor thumbnail, so a recycled row keeps what
        // its last item set.
        switch (content.getType()) {
        case 0:
            viewHolder.title.setTextColor(getContext().getResources().getColorStateList(R.color.assess_res_text_color_selector));
            viewHolder.thumb.setImageDrawable(mEmptyCamera);
            break;
        case 1:
            viewHolder.title.setTextColor(getContext().getResources().getColorStateList(R.color.assess_res_text_color_selector));
            viewHolder.thumb.setImageDrawable(mEmptyBook);
            break;
        case 2:
            viewHolder.title.setTextColor(getContext().getResources().getColorStateList(R.color.assess_res_text_color_selector));
            viewHolder.thumb.setImageDrawable(mEmptyArticle);
            break;
        case 3:
            // Tracker items (type 3) use their own colour selector; the other three types share
            // one.
            viewHolder.title.setTextColor(getContext().getResources().getColorStateList(R.color.assess_ptracker_text_color_selector));
            viewHolder.thumb.setImageDrawable(mEmptyPtracker);
            break;
        }

        // The listener is replaced on each bind, so a tap on a recycled row acts on the item now
        // at this position.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putSerializable("content", content);
                // mQuestionNumber is read when the row is tapped, not when it is bound, so a later
                // setQuestionNumber call still reaches rows already on screen.
                b.putInt("question", mQuestionNumber);

                Fragment target = null;
                switch (content.getType()) {
                case 0:
                    // play audio in AudioActivity
                    Intent i = new Intent(mContext, AudioActivity.class);

                    // put extra
                    i.putExtra("audioFileName", content.getFile());
                    i.putExtra("audioFileTitle", content.getTitle());

                    // start activity
                    mContext.startActivity(i);
                    // Returns at once because the audio screen is a separate activity and needs no
                    // fragment.
                    return;
                case 1:
                case 2:
                    target = new ResourceBookFragment();
                    break;
                // Type 3 stores the item on MainActivity before switching to tab index 2; both
                // casts need the context to be a MainActivity.
                case 3:
                    // switch tab
                    ((MainActivity) mContext).setTrackerInfo(content);
                    ((MainActivity) mContext).switchTab(2);

                    return;
                }
                // Cases 1 and 2 arrive here with target set; the bundle gives the fragment the
                // item and the question number.
                target.setArguments(b);

                // open content fragment
                ((MainActivity) getContext()).addFragment(target);

            }
        });

        return convertView;
    }

    @Override
    public void add(Content object) {
        mContent.add(object);
        notifyDataSetChanged();
    }

    /**
     * Replaces the contents with a copy of the given items in order, duplicates included, and then
     * refreshes once.
     */
    public void set(ArrayList<Content> objects) {
        mContent.clear();
        for (Content content : objects) {
            mContent.add(content);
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
        // There is no bounds check, so a position outside 0 to getCount()-1 throws
        // IndexOutOfBoundsException.
        return mContent.get(position);
    }

    @Override
    public int getPosition(Content item) {
        // Found by equals; an item that is not held gives -1.
        return mContent.indexOf(item);
    }

    @Override
    public void remove(Content object) {
        // Removes only the first equal item and refreshes even if nothing was removed.
        mContent.remove(object);
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    protected class ViewHolder {
        public RelativeLayout   layout;
        public ImageView        thumb;
        public TextView         title;
    }

    public void setQuestionNumber(int currentNumber) {
        mQuestionNumber = currentNumber;
    }

}
