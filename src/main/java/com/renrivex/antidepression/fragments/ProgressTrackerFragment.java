/*
 * Shows the user's symptoms and activities as two switchable lists backed by the local database.
 * An AsyncTaskLoader reads the symptoms table off the main thread and splits the rows into two
 * lists, each ending with a create entry. onLoadFinished fills two adapters from those lists, and
 * changeState picks which one the ListView shows. A Messenger registered with MainActivity between
 * onResume and onPause receives sync-service notifications, and each one replaces the loader with
 * a new one so the data is read again. When MainActivity holds tracker info content, the header
 * and an extra info row switch to a variant whose buttons lead back to tab 0.
 */
package com.renrivex.antidepression.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.adapters.TrackerAdapter;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.models.Content;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.Util;

import java.util.ArrayList;

import ru.telepuzinator.tabs.OnTabChangeListener;

public class ProgressTrackerFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Boolean>, OnTabChangeListener, Handler.Callback {
	
	
	public static final String ACTION_UPDATE = "com.example.antianxiety.UPDATE_SYMPTOM";
	public static final String EXTRA_UPDATE = "com.example.antianxiety.EXTRA_ACTION";
	public static final String EXTRA_TRACKER = "com.example.antianxiety.EXTRA_TRACKER";
	public static final String EXTRA_ID = "com.example.antianxiety.EXTRA_ID";
	
	private static final int LOADER_DATABASE = 0;


	private ListView mList;

	private Messenger mMessenger;

	/**
	 * Tab values; mCurrentState holds one of them and is saved under "mCurrentState" so the chosen
	 * list survives recreation.
	 */
	private static final int STATE_SYMPTOMS = 0, STATE_ACTIVITIES = 1;

	private int mCurrentState = STATE_SYMPTOMS;

	private View mActivitySwitcher, mSymptomsSwitcher;

	private TrackerAdapter mAdapterSymptoms, mAdapterActivities;
	
	/**
	 * Null until the first onLoadFinished creates them; the adapters are built on them there and
	 * refilled through set() on each later load.
	 */
	private ArrayList<TrackerActivity> symptoms, activities;
	
	private Content mInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_progress_tracker,
				container, false);

		mList = (ListView) content.findViewById(R.id.list);

		View empty = content.findViewById(R.id.empty_view);

		mActivitySwitcher = content.findViewById(R.id.switcher_activities);
		mActivitySwitcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(STATE_ACTIVITIES);
			}
		});

		mSymptomsSwitcher = content.findViewById(R.id.switcher_symptoms);
		mSymptomsSwitcher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeState(STATE_SYMPTOMS);
			}
		});

		mList.setEmptyView(empty);

		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((MainActivity) getActivity()).setOnTabChangeListener(this);
		
		// A non-null tracker info selects the info variant of header and layout; getView() is
		// usable here because onCreateView has already returned.
		mInfo = ((MainActivity) getActivity()).getTrackerInfo();
		
		if (mInfo != null) {
			setupInfoLayout();
		} else {
			setupNormalLayout();
		}

		// On a restore only the saved tab is applied here; any adapter still missing is created in
		// onLoadFinished before the lists are filled.
		if (savedInstanceState == null) {
			mAdapterSymptoms = new TrackerAdapter(getActivity(), symptoms);
			mAdapterActivities = new TrackerAdapter(getActivity(), activities);
		} else if (savedInstanceState.containsKey("mCurrentState")) {
			changeState(savedInstanceState.getInt("mCurrentState"));
		}

		mMessenger = new Messenger(new Handler(this));

		// ensuring that loader always will start from first

		Loader<Boolean> loader = getLoaderManager().getLoader(LOADER_DATABASE);

		// A loader that has already run keeps its filled lists, and loadInBackground only appends
		// to them, so reusing it would duplicate every row. Destroying it makes initLoader build a
		// new one. forceLoad is needed because ActivitiesFromDB does not start itself in
		// onStartLoading.
		if (loader != null) {
			getLoaderManager().destroyLoader(LOADER_DATABASE);
		}

		getLoaderManager().initLoader(LOADER_DATABASE, null, this).forceLoad();
	}

	/**
	 * The messenger is registered only while resumed, so sync notifications reach handleMessage
	 * only between onResume and onPause.
	 */
	@Override
	public void onResume() {
		((MainActivity) getActivity()).registerMessanger(mMessenger, true);
		super.onResume();
	}

	@Override
	public void onPause() {
		((MainActivity) getActivity()).unregisterMessanger(mMessenger);
		super.onPause();
	}
	
	/**
	 * Normal mode hides the info row and its divider; info mode in setupInfoLayout shows both.
	 */
	private void setupNormalLayout() {
		setHeaderNormal();
		
		View info = getView().findViewById(R.id.info);
		
		View divider = getView().findViewById(R.id.divider_disappearingO_O);
		
		info.setVisibility(View.GONE);
		divider.setVisibility(View.GONE);
	}
	
	private void setupInfoLayout() {
		setHeaderInfo();
		
		View info = getView().findViewById(R.id.info);
		
		View divider = getView().findViewById(R.id.divider_disappearingO_O);
		
		info.setVisibility(View.VISIBLE);
		divider.setVisibility(View.VISIBLE);
		
		// The info row opens the same dialog as the info button of the normal header.
		info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Util.createInfoDialog(getActivity(), getString(R.string.dialoginfo_progress_tracker)).show();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key must match the one read in onActivityCreated, or the tab falls back to symptoms
		// after recreation.
		outState.putInt("mCurrentState", mCurrentState);
		
		if (symptoms != null) {
			outState.putSerializable("symptoms", symptoms);
		}
		
		if (activities != null) {
			outState.putSerializable("activities", activities);
		}
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * First button shows the info dialog, then sets the "TabInfo_2" preference to false and stops
	 * the question animation; second button opens NewsFragment on top.
	 */
	private void setHeaderNormal() {
		Util.setHeader(getActivity(), getView(), getString(R.string.tracker_title),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.createInfoDialog(getActivity(), getString(R.string.dialoginfo_progress_tracker)).show();
						new Prefs(getActivity()).putBoolean("TabInfo_2", false);
						((MainActivity) getActivity()).cancelQuestionAnim();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment fragment = new NewsFragment();
						((MainActivity) getActivity()).addFragment(fragment);
					}
				}, true, true, "", 2);
	}
	
	/**
	 * Both buttons return to tab 0; the second first tells MainActivity to move on to the next
	 * question.
	 */
	private void setHeaderInfo() {
		Util.setHeader(getActivity(), getView(), getString(R.string.tracker_title),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((MainActivity)getActivity()).switchTab(0);
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((MainActivity) getActivity()).setSwitchToNextQuestion();
						((MainActivity)getActivity()).switchTab(0);
					}
				}, false, false,
				getString(R.string.header_button_next),
				-1);
	}

	/**
	 * Applying the same tab again keeps the scroll position. For example, with item 5 first
	 * visible and its view 12 px above the list top, top is 5 and pos is -12, and
	 * setSelectionFromTop restores that after the adapter is set again. Switching to the other tab
	 * leaves both at 0, so the new list starts at its top.
	 */
	private void changeState(int state) {
		int top = 0;
		int pos = 0;

		if (mCurrentState == state) {
			top = mList.getFirstVisiblePosition();

			View v = mList.getChildAt(0);

			pos = (v == null) ? 0 : v.getTop();
		}

		mCurrentState = state;

		switch (mCurrentState) {
		case STATE_SYMPTOMS:
			mSymptomsSwitcher.setSelected(true);
			mActivitySwitcher.setSelected(false);
			mList.setAdapter(mAdapterSymptoms);
			break;

		case STATE_ACTIVITIES:
			mSymptomsSwitcher.setSelected(false);
			mActivitySwitcher.setSelected(true);
			mList.setAdapter(mAdapterActivities);
			break;
		// An unknown state changes neither the highlight nor the adapter, but it is still stored
		// in mCurrentState.
		default:
			break;
		}

		if (top >= 0) {
			mList.setSelectionFromTop(top, pos);
		}
	}

	@Override
	public Loader<Boolean> onCreateLoader(int type, Bundle args) {
		Loader<Boolean> loader = null;

		switch (type) {
		case LOADER_DATABASE:
			loader = new ActivitiesFromDB(getActivity());
			break;
		default:
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
		// Created lazily so the adapters always wrap a non-null list, whether or not
		// onActivityCreated built them.
		if (symptoms == null) {
			symptoms = new ArrayList<TrackerActivity>();
		}
		
		if (activities == null) {
			activities = new ArrayList<TrackerActivity>();
		}
		
		if (mAdapterSymptoms == null) {
			mAdapterSymptoms = new TrackerAdapter(getActivity(), symptoms);
		}
		
		if (mAdapterActivities == null) {
			mAdapterActivities = new TrackerAdapter(getActivity(), activities);
		}
		
		if (loader instanceof ActivitiesFromDB) {
			ActivitiesFromDB activitiesLoader = (ActivitiesFromDB) loader;

			// The lists are taken from the loader whatever the Boolean result; when the loader had
			// no context they are empty.
			mAdapterActivities.set(activitiesLoader.getActivities());
			mAdapterSymptoms.set(activitiesLoader.getSymptoms());
			
			// The state is unchanged, so the current scroll position is kept while the adapter is
			// set again.
			changeState(mCurrentState);
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}

	/**
	 * The symptom and activity codes and ACTION_MULTIPLE restart the database loader, but only
	 * while resumed, and report the message as handled. Failures during the restart are ignored.
	 * Any other code only re-applies the current list and returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean isNotification = false;

		switch (msg.what) {
		case SymptomSyncService.ACTION_SYMP_NEW:
		case SymptomSyncService.ACTION_SYMP_UPDATE:
		case SymptomSyncService.ACTION_SYMP_DELETE:
		case SymptomSyncService.ACTION_ACTIVITY_NEW:
		case SymptomSyncService.ACTION_ACTIVITY_UPDATE:
		case SymptomSyncService.ACTION_ACTIVITY_DELETE:
		case SymptomSyncService.ACTION_MULTIPLE:
			isNotification = true;

			try {
				if (isResumed()) {
					// ensuring, that the loader starts from scratch

					Loader<Boolean> loader = getLoaderManager().getLoader(
							LOADER_DATABASE);

					if (loader != null) {
						getLoaderManager().destroyLoader(LOADER_DATABASE);
					}

					getLoaderManager()
							.initLoader(LOADER_DATABASE, null, this)
							.forceLoad();
				}
			} catch (Exception e) {
			}

			break;
		default:
			changeState(mCurrentState);
			break;
		}

		return isNotification;
	}

	/**
	 * Loader for reading <code>TrackerActivity</code>'s from
	 * local DB.
	 * 
	 */
	private static class ActivitiesFromDB extends
			AsyncTaskLoader<Boolean> {

		/**
		 * Filled only by loadInBackground and never cleared, so a second load on the same instance
		 * would append to the first one's rows.
		 */
		private ArrayList<TrackerActivity> symptoms = new ArrayList<TrackerActivity>();
		private ArrayList<TrackerActivity> activities = new ArrayList<TrackerActivity>();

		public ActivitiesFromDB(Context context) {
			super(context);
		}

		@Override
		public Boolean loadInBackground() {
			Prefs prefs = new Prefs(getContext());
			long uid = prefs.getLong("user_id");

			// Keeps rows whose symp_upload_action is not 3 and that are defined either by id 0 or
			// by the stored user id; with user_id 42 the last test reads "symp_definer_id == 42".
			String where = "symp_upload_action != 3 AND (symp_definer_id == 0 OR symp_definer_id == "
					+ uid + ")";

			Context context = getContext();
			boolean isCompleted = true;
			Database db;

			if (context == null) {
				isCompleted = false;
			} else {
				db = Database.getInstance(context.getApplicationContext());
				
				

				// These indexes follow the order of the column array passed to query below;
				// reordering the columns means changing them too.
				int idIndex = 0, activityIndex = 1, nameIndex = 2, definerIndex = 3, uploadIndex = 4;

				Cursor cur = db.query(
						"symptoms_table",
						new String[] { "symp_id",
								"symp_activity",
								"symp_name", "symp_definer_id",
								"symp_was_uploaded" }, where, null, null,
						null, "symp_id ASC");

				if (cur != null && cur.moveToFirst()) {
					do {
						TrackerActivity activity = new TrackerActivity();

						activity.setSympId(cur.getLong(idIndex));
						
						// The mapping is inverted: a symp_activity of 0 marks an activity, so such
						// a row goes into activities and any other value into symptoms.
						activity.setIsActivity(cur.getInt(activityIndex) == 0);
						activity.setName(cur.getString(nameIndex));
						activity.setDefinerId(cur.getLong(definerIndex));
						activity.setUploaded(cur.getInt(uploadIndex) == 1);
						
						if (activity.isActivity()) {
							activities.add(activity);
						} else {
							symptoms.add(activity);
						}
					} while (cur.moveToNext());
				}

				if (cur != null) {
					cur.close();
				}
				
				// Every load that had a context appends one create entry to each list, after the
				// database rows, so neither list is ever empty then.
				activities.add(getCreateActivity(true));
				symptoms.add(getCreateActivity(false));

			}

			// False only when no context was available, in which case both lists stay empty.
			return isCompleted;
		}
		
		/**
		 * The create entry uses id -1 and the localized create label; definer and upload flag are
		 * left at TrackerActivity's defaults.
		 */
		private TrackerActivity getCreateActivity(boolean isActivity) {
			TrackerActivity activity = new TrackerActivity();
			
			activity.setSympId(-1L);
			activity.setName(getContext().getString(R.string.tracker_name_create));
			activity.setIsActivity(isActivity);
			
			return activity;
		}

		public ArrayList<TrackerActivity> getActivities() {
			return activities;
		}
		
		public ArrayList<TrackerActivity> getSymptoms() {
			return symptoms;
		}
	}

	/**
	 * Clears the tracker info held by MainActivity, only when isInLayout() returns true.
	 */
	@Override
	public void onTabChange(int newTab) {
		// Used for info layout
		
		if (isInLayout()) {
			((MainActivity)getActivity()).setTrackerInfo(null);
		}
		

	}
}
