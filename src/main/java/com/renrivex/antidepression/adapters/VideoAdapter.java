/*
 * Binds video entries to list rows, starts and cancels downloads through the downloader service,
 * and redraws each row's progress star and thumbnail as progress broadcasts arrive. Two sparse
 * arrays map a video id to the star and thumbnail currently showing it, and getView keeps them in
 * step with row recycling so each broadcast reaches the right view or none. Click handlers and the
 * receiver look a video up again by id in the adapter's items instead of holding the bound object.
 * start registers the receiver and destroy unregisters it, so the two are called as a pair.
 */
package com.renrivex.antidepression.adapters;

import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_ID;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_LINK1;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_LINK2;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_PATH;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_STATUS;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_THUMB;
import static com.renrivex.antidepression.storage.DBF.COLUMN_RESOURCE_VIDEO_TITLE;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivex.antidepression.R;
import com.renrivex.antidepression.VideoActivity;
import com.renrivex.antidepression.api.DownloaderService;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.models.Video;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.ui.ProgressStar;

public class VideoAdapter extends ContentAdapter {

	private static final int LAYOUT_ID = R.layout.adapter_item_video;

	/**
	 * Stays null until start runs, which is why destroy checks it before unregistering.
	 */
	private ProgressReceiver mReceiver;

	/**
	 * Each id with a visible row maps to that row's star and thumbnail; for an id with no entry,
	 * updates change only the model.
	 */
	private SparseArray<ProgressStar> mStarsMap = new SparseArray<ProgressStar>();
	private SparseArray<ImageView> mThumbMap = new SparseArray<ImageView>();


	public VideoAdapter(Context context) {
		// Passes 0 as the layout because getView inflates its own row layout through the inherited
		// inflater.
		super(context, 0);
	}

	/**
	 * Registers through the same context that destroy later unregisters from.
	 */
	public void start() {
		IntentFilter filter = new IntentFilter(DownloaderService.ACTION_NOTIFY_PROGRESS);
		mReceiver = new ProgressReceiver();
		getContext().registerReceiver(mReceiver, filter);
	}

	public void destroy() {
		if(mReceiver != null) {
			getContext().unregisterReceiver(mReceiver);
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Video content = (Video) getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(LAYOUT_ID, parent, false);
			convertView.setTag(holder);

			holder.layout = (RelativeLayout) convertView.findViewById(R.id.content);
			holder.title  = (TextView)convertView.findViewById(R.id.title);
			holder.thumb = (ImageView)convertView.findViewById(R.id.thumb);
			holder.star = (ProgressStar)convertView.findViewById(R.id.arrow);
			holder.starHolder =(RelativeLayout) convertView.findViewById(R.id.arrow_clicklistener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The maps follow the row: a recycled star and thumbnail leave the id they showed before
		// and are keyed to the video they show now.
		int shown = mStarsMap.indexOfValue(holder.star);
		// Example: a row that showed video 7 is rebound to video 12, so key 7 is dropped from both
		// maps and key 12 now points to this row's star and thumbnail.
		if (shown >= 0) {
			mThumbMap.remove(mStarsMap.keyAt(shown));
			mStarsMap.removeAt(shown);
		}
		mStarsMap.put(content.getId(), holder.star);
		mThumbMap.put(content.getId(), holder.thumb);

		holder.title.setText("\"" + content.getTitle() + "\"");

		// With no thumbnail path the placeholder is shown over a cleared background; with a path
		// the decoded bitmap becomes the background and a second overlay image is drawn on top.
		if(content.getVideoThumb() == null) {
			holder.thumb.setBackgroundColor(0);
			holder.thumb.setImageResource(R.drawable.image_holder_video);
		} else {
			// The file is decoded on every bind, on the thread that calls getView.
			Bitmap bm = BitmapFactory.decodeFile(content.getVideoThumb());
			// If the file can't be decoded, the background is cleared as above.
			if(bm != null) {
				holder.thumb.setBackgroundDrawable(new BitmapDrawable(bm));
			} else {
				holder.thumb.setBackgroundColor(0);
			}
			holder.thumb.setImageResource(R.drawable.image_holder_video2);
		}

		// Only the id is captured, so the listeners act on whatever Video the items hold with that
		// id at tap time.
		final int id = content.getId();
		holder.star.setState(content.getState());
		holder.starHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Video content = getVideoById(id);
				// A loaded video asks to delete its file, a loading one asks to cancel, and a
				// not-loaded one starts a download.
				switch (content.getState()) {
				case LOADED:
					showDeleteDialog(false, id);
					break;
				case LOADING:
					showDeleteDialog(true, id);
					break;
				case NOT_LOADED:
					Intent startDownload = new Intent(getContext(), DownloaderService.class);
					startDownload.setAction(DownloaderService.ACTION_DOWNLOAD);
					startDownload.putExtra(DownloaderService.EXTRA_VIDEO, content);
					getContext().startService(startDownload);
					// The model and the visible star switch to loading at 0% at once, before the
					// service sends any progress.
					content.setState(ProgressStar.State.LOADING);
					// The star is touched only if a row is currently keyed to this id.
					if(mStarsMap.indexOfKey(id) >= 0) {
						ProgressStar ps = mStarsMap.get(id);
						ps.setLoadingProgress(0);
						ps.setState(ProgressStar.State.LOADING);
					}
					break;
				}
			}	
		});

		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Video content = getVideoById(id);
				Intent video = new Intent(getContext(), VideoActivity.class);
				video.putExtra("video", content);
				getContext().startActivity(video);
			}
		});

		return convertView;
	}

	/**
	 * The cancel flag only picks the message; both confirmations send the same delete action to
	 * the service and reset the model and the visible star to not loaded at 0%.
	 */
	private void showDeleteDialog(boolean cancel, final int id) {
		new AlertDialog.Builder(mContext)
		.setMessage(cancel ? R.string.dialog_video_cancel : R.string.dialog_video_delete)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Video content = getVideoById(id); 
				Intent stopDownload = new Intent(getContext(), DownloaderService.class);
				stopDownload.setAction(DownloaderService.ACTION_DELETE);
				stopDownload.putExtra(DownloaderService.EXTRA_VIDEO, content);
				getContext().startService(stopDownload);

				content.setState(ProgressStar.State.NOT_LOADED);

				if(mStarsMap.indexOfKey(id) >= 0 ) {
					ProgressStar ps = mStarsMap.get(id);
					ps.setLoadingProgress(0);
					ps.setState(ProgressStar.State.NOT_LOADED);
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel only dismisses the dialog and changes nothing.
				dialog.cancel();
			}
		})
		.create()
		.show();
	}

	/**
	 * Walks all items in order and returns the first video with a matching id, or null if none
	 * matches.
	 */
	private Video getVideoById(int id) {
		Video content = null;
		for(Content c : getAllItems()) {
			if(((Video)c).getId() == id) {
				content = (Video) c;
				break;
			}
		} 
		return content;
	}

	/**
	 * Routes each progress broadcast from the downloader by its progress value.
	 */
	private class ProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts lacking either extra are ignored, so the -1 defaults below are never
			// used.
			if(intent.hasExtra(DownloaderService.EXTRA_VIDEO_ID) 
					&& intent.hasExtra(DownloaderService.EXTRA_PROGRESS)) {
				// Example: progress 45 sets the star to 45% loading, 100 or more marks the video
				// finished, and -1 treats the file as deleted.
				int id = intent.getIntExtra(DownloaderService.EXTRA_VIDEO_ID, -1);
				int progress = intent.getIntExtra(DownloaderService.EXTRA_PROGRESS, -1);
				// a negative progress means the file was deleted
				if(progress < 0) {
					onDeleteFile(id);
				} else if (progress >= 100) {
					onLoadFinished(id);
				} else {
					setLoadProgress(id, progress);
				}
			}
		}

		/**
		 * Reloads the video from the database so its stored state replaces the in-memory one, then
		 * resets any visible star to not loaded.
		 */
		private void onDeleteFile(int id) {
			Video content = getVideoById(id); 
			if(content != null) {
				updateFromDb(content);
			}

			if(mStarsMap.indexOfKey(id) >= 0 ) {
				ProgressStar ps = mStarsMap.get(id);
				ps.setLoadingProgress(0);
				ps.setState(ProgressStar.State.NOT_LOADED);
			}
		}

		/**
		 * The model only gets the loading state; the percentage is kept on the visible star alone.
		 */
		private void setLoadProgress(int id, int progress) {
			Video content = getVideoById(id); 
			if(content != null) {
				content.setState(ProgressStar.State.LOADING);
			}

			if(mStarsMap.indexOfKey(id) >= 0 ) {
				ProgressStar ps = mStarsMap.get(id);
				ps.setLoadingProgress(progress);
				ps.setState(ProgressStar.State.LOADING);
			}
		}

		/**
		 * Reloads the record so the model gets the stored state and thumbnail path, marks the star
		 * loaded at 100, then decodes the new thumbnail into the visible row's image view when one
		 * exists.
		 */
		private void onLoadFinished(int id) {
			Video content = getVideoById(id); 
			if(content != null) {
				updateFromDb(content);
			}

			if(mStarsMap.indexOfKey(id) >= 0 ) {
				ProgressStar ps = mStarsMap.get(id);
				ps.setLoadingProgress(100);
				ps.setState(ProgressStar.State.LOADED);
			}

			if(content != null && content.getVideoThumb() != null && mThumbMap.indexOfKey(id) >= 0 ) {
				ImageView iv = mThumbMap.get(id);
				Bitmap bm = BitmapFactory.decodeFile(content.getVideoThumb());
				if(bm != null) {
					iv.setImageBitmap(bm);
					iv.invalidate();
				}
			}
		}

		/**
		 * Copies the first resources_video_table row whose resource_id matches onto the given
		 * video, forcing type 0, taking the low URL from the second link column and the high URL
		 * from the first; the video is left as is when no row matches, and any returned cursor is
		 * closed.
		 */
		private void updateFromDb(Video content) {
			String where = "resource_id==" + content.getId();
			Context context = getContext();
			if (context != null) {
				Database db = Database.getInstance(context.getApplicationContext());
				Cursor cur = db.query("resources_video_table", where);
				if(cur != null && cur.moveToFirst()) {
					content.setId(cur.getInt(COLUMN_RESOURCE_VIDEO_ID));
					content.setType(0);
					content.setTitle(cur.getString(COLUMN_RESOURCE_VIDEO_TITLE));
					content.setVideoUrlLow(cur.getString(COLUMN_RESOURCE_VIDEO_LINK2));
					content.setVideoUrlHigh(cur.getString(COLUMN_RESOURCE_VIDEO_LINK1));
					content.setState(cur.getInt(COLUMN_RESOURCE_VIDEO_STATUS));
					content.setVideoUrlLocal(cur.getString(COLUMN_RESOURCE_VIDEO_PATH));
					content.setVideoThumb(cur.getString(COLUMN_RESOURCE_VIDEO_THUMB));
				}	
				if(cur != null) {
					cur.close();
				}
			}
		}

	}
}
