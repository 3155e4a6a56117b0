/*
 * Lists audio items by reusing ContentAdapter's filtered list with content type 0, so add and set
 * keep only items whose type is 0. Its own getView draws each row from the video item layout: the
 * star area is hidden, the thumbnail is a fixed placeholder, and a tap starts AudioActivity with
 * the item's file name and title as extras.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivex.antidepression.AudioActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.ui.ProgressStar;

public class AudioAdapter extends ContentAdapter {

    /**
     * Hides the parent's LAYOUT_ID for this getView; the parent constructor still passes its own
     * layout id to the base class.
     */
    private static final int LAYOUT_ID = R.layout.adapter_item_video;

    public AudioAdapter(Context context) {
        // Content type 0 makes the parent's add and set filter for audio items.
        super(context, 0);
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
            viewHolder.star = (ProgressStar) convertView.findViewById(R.id.arrow);
            viewHolder.starHolder = (RelativeLayout) convertView.findViewById(R.id.arrow_clicklistener);
            // Hidden once when the row is inflated; nothing in this adapter makes it visible
            // again, so recycled rows keep it hidden.
            viewHolder.starHolder.setVisibility(View.INVISIBLE);
            
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.title.setText("\"" + content.getTitle() + "\"");
        // Background and image are reset on every bind, so a recycled row never keeps another
        // item's thumbnail.
        viewHolder.thumb.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.thumb.setImageResource(R.drawable.image_holder_video);

        // Rebound on each bind so the tap plays the item now at this position.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // play audio in AudioActivity
                Intent audio = new Intent(getContext(), AudioActivity.class);

                // put extra
                audio.putExtra("audioFileName", content.getFile());
                // AudioActivity receives the file name and the title under these two extra keys.
                audio.putExtra("audioFileTitle", content.getTitle());

                // start activity
                getContext().startActivity(audio);
            }
        });
        return convertView;
    }

}
