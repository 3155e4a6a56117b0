/*
 * Shows the user's tracked records for a chosen span of days, either one row per record or
 * per-symptom totals, and lists the same records for editing. Header controls (quick ranges, two
 * date pickers and a report-type spinner) update the shared date fields and call createLoader,
 * which cancels the previous task of that kind and queries the local Database in the background.
 * The finished task hands its list to the matching adapter and records the span it covered, which
 * is saved and restored with the fragment. The detailed path also messages the sync service
 * through MainActivity, and service messages, received through a Messenger registered only between
 * onResume and onPause, reload the detailed list.
 */
package com.renrivex.antidepression.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.adapters.DetailsAdapter;
import com.renrivex.antidepression.adapters.EditDetailsAdapter;
import com.renrivex.antidepression.adapters.SummaryAdapter;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.models.Stat;
import com.renrivex.antidepression.models.StatsInfo;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.models.UnitValue;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.ui.RefreshableListView;
import com.renrivex.antidepression.util.AsyncTask;
import com.renrivex.antidepression.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Serves as its own Handler callback for service messages, refresh listener for the list and
 * selection listener for the report-type spinner.
 */
public class ReportsFragment extends Fragment implements Handler.Callback, RefreshableListView.OnRefreshListener,
		AdapterView.OnItemSelectedListener {

	private View listHeaderView;
	private TextView startDate, endDate, range30, range7, range1, range0,
			mReportTypeText;
	private RefreshableListView mList;
	private Calendar cal;
	private View buttonEdit, buttonView, mReportTypeLayout, emptyView, filterDisableButton;
	private Spinner mReportType;

	/**
	 * mRange is the quick range in days, mState picks view or edit mode and mListState is the
	 * spinner position; all three go into the saved state.
	 */
	private int mRange, mState = 0, mListState;
	/**
	 * 0-normal, 1-edit
	 */
	private static final int STATE_VIEW = 0, STATE_EDIT = 1;

	/**
	 * These are compared directly with spinner positions, so position 0 selects the detailed list
	 * and position 1 the summary.
	 */
	private static final int STATE_LIST_DETAILED = 0, STATE_LIST_SUMMARY = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.fragment_reports, container, false);

		mList = (RefreshableListView) v.findViewById(R.id.reports_list_view);
		listHeaderView = inflater
				.inflate(R.layout.fragment_reports_list_header, null);
		// The header is added before any adapter is set, which ListView requires on older platform
		// versions; setUpListHeader then finds its controls inside it.
		mList.addHeaderView(listHeaderView);
		mList.setAdapter(new ArrayAdapter(getActivity(), R.id.age_spinner));
		
		mList.setOnRefreshListener(this);
		filterDisableButton = listHeaderView.findViewById(R.id.button_restore_filter);
		setUpListHeader(listHeaderView);
		buttonView = v.findViewById(R.id.button_view);
		buttonEdit = v.findViewById(R.id.button_edit);
		((View) buttonView.getParent()).bringToFront();
		// emptyView serves as the loading indicator: each loader constructor shows it through
		// showProgress and hideProgress hides it.
		emptyView = v.findViewById(R.id.empty_view);

		return v;
	}

	private void setHeaderNormal() {
		// The first listener shows the reports info dialog, stores TabInfo_3 as false and stops
		// the question animation in MainActivity; the second opens NewsFragment through
		// MainActivity.
		Util.setHeader(getActivity(), getView(),
				getString(R.string.reports_title_header),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.createInfoDialog(getActivity(),
								getString(R.string.dialoginfo_reports)).show();
						new Prefs(getActivity()).putBoolean(
								"TabInfo_3", false);
						((MainActivity) getActivity()).cancelQuestionAnim();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment fragment = new NewsFragment();
						((MainActivity) getActivity()).addFragment(fragment);
					}
				}, true, true, "", 3);
	}

	private void setUpListHeader(View header) {
		// cal is shared by setRange, getDate and both pickers, and each picker opens on whatever
		// day cal last held, so after setRange(7) both open seven days back.
		cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		startDate = (TextView) header.findViewById(R.id.start_date);
		endDate = (TextView) header.findViewById(R.id.end_date);
		range30 = (TextView) header.findViewById(R.id.days_30);
		range7 = (TextView) header.findViewById(R.id.days_7);
		range1 = (TextView) header.findViewById(R.id.days_1);
		range0 = (TextView) header.findViewById(R.id.days_0);
		mReportTypeText = (TextView) header.findViewById(R.id.choose_type_title);
		mReportTypeLayout = header.findViewById(R.id.choose_type_layout);
		mReportType = (Spinner) header.findViewById(R.id.choose_type);
		// Starts on the today range, so both date views show the current day before any load.
		setRange(0);

		startDate.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Time fields are zeroed here and getDate drops everything below
								// the day, so the date is a local midnight unless clamped to the
								// current time.
								cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
								dateStart = getDate(cal);
								// The start view holds the later bound: a future value is clamped
								// to now, and a pick earlier than dateEnd pulls dateEnd down to
								// match, keeping dateEnd <= dateStart. Example: end three days
								// back and start picked five days back leaves both five days back.
								if (dateStart > System.currentTimeMillis()) {
									dateStart = System.currentTimeMillis();
								}
								if (dateStart < dateEnd){
									dateEnd = dateStart;
									setDate(endDate, dateEnd);
								}
								setDate(startDate, dateStart);
								// Reloads with mListState; in edit mode createLoader still takes
								// the detailed branch, since it builds a summary only in view
								// mode.
								createLoader(mListState);
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));
				// getDatePicker exists only from API 11, hence the version check and the NewApi
				// suppression; without the limit the callback's clamp still caps the date at now.
				if (Build.VERSION.SDK_INT >= 11) {
					dialog.getDatePicker().setMaxDate(
							System.currentTimeMillis());
				}
				dialog.show();
			}
		});

		endDate.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
								// The end view holds the earlier bound; a pick later than
								// dateStart is replaced by dateStart. Example: start five days
								// back and end picked two days back leaves the end five days back.
								dateEnd = getDate(cal);
								if (dateEnd > System.currentTimeMillis()) {
									dateEnd = System.currentTimeMillis();
								}
								if (dateStart < dateEnd){
									dateEnd = dateStart;
								}
								setDate(endDate, dateEnd);
								createLoader(mListState);
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH));
				if (Build.VERSION.SDK_INT >= 11) {
					dialog.getDatePicker().setMaxDate(
							System.currentTimeMillis());
				}
				dialog.show();
			}
		});

		// Each quick range recomputes both dates through setRange and then reloads whichever list
		// is shown.
		range30.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRange(30);
				createLoader(mListState);
			}
		});

		range7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRange(7);
				createLoader(mListState);
			}
		});

		range1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRange(1);
				createLoader(mListState);
			}
		});

		range0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRange(0);
				createLoader(mListState);
			}
		});

		// Entries come from the reports_types array; their positions become mListState in
		// onItemSelected.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getActivity()
						.getResources().getStringArray(R.array.reports_types));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mReportType.setAdapter(adapter);
		mReportType.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Restoring relies on this callback: onActivityCreated only calls setSelection and leaves
		// the adapter switch and the load to switchState here.
		mListState = position;
		switchState();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private void setCurrentTime() {
		cal.setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Rebuilds a calendar from year, month and day only, so the result is local midnight of cal's
	 * day with hours, minutes, seconds and milliseconds dropped.
	 */
	private long getDate(Calendar cal) {
		GregorianCalendar gc = new GregorianCalendar(
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		return gc.getTime().getTime();
	}

	/**
	 * Ranges run backwards from today, so dateStart is the later day and dateEnd the earlier. For
	 * 7, dateStart is today's midnight and dateEnd the midnight seven days before; 0 sets both to
	 * today and 1 both to yesterday. Any other value only changes mRange and the highlights. Each
	 * case leaves cal on dateEnd's day.
	 */
	private void setRange(int days) {
		mRange = days;
		setSelectedRange(mRange);
		switch (mRange) {
		case 0:
			setCurrentTime();
			dateStart = getDate(cal);
			dateEnd = getDate(cal);
			setDate(startDate, dateStart);
			setDate(endDate, dateEnd);
			break;
		case 1:
			setCurrentTime();
			cal.add(Calendar.DATE, -1);
			dateStart = getDate(cal);
			dateEnd = getDate(cal);
			setDate(startDate, dateStart);
			setDate(endDate, dateEnd);
			break;
		case 7:
			setCurrentTime();
			dateStart = getDate(cal);
			setDate(startDate, dateStart);
			cal.add(Calendar.DATE, -7);
			dateEnd = getDate(cal);
			setDate(endDate, dateEnd);
			break;
		case 30:
			setCurrentTime();
			dateStart = getDate(cal);
			setDate(startDate, dateStart);
			cal.add(Calendar.DATE, -30);
			dateEnd = getDate(cal);
			setDate(endDate, dateEnd);
			break;
		}
	}

	/**
	 * Exactly one label is selected for 0, 1, 7 or 30, and none for any other value.
	 */
	private void setSelectedRange(int range) {
		range30.setSelected(range == 30);
		range7.setSelected(range == 7);
		range1.setSelected(range == 1);
		range0.setSelected(range == 0);
	}

	private void setDate(TextView dateView, long time) {
		dateView.setText(Util.getFormattedDate(time, "."));
	}

	private ReportsLoader mSummaryLoader;
	private ReportsDetailedLoader mDetailedLoader;
	private SummaryAdapter mSummaryAdapter;
	private DetailsAdapter mDetailsAdapter;
	private EditDetailsAdapter mEditDetailsAdapter;
	/**
	 * Spans of the last finished load of each kind, with the Start field holding the earlier bound
	 * and the End field the later one, the reverse of dateStart and dateEnd. They stay -1 until
	 * such a load finishes and are what a restored fragment shows.
	 */
	private long dateStartSummary = -1, dateEndSummary = -1;
	private long dateStartDetails = -1, dateEndDetails = -1;
	/**
	 * dateStart is the later, upper bound of the current range and dateEnd the earlier, lower
	 * bound; the header's start view shows dateStart.
	 */
	private long dateStart = 0, dateEnd = 0;
	/**
	 * Passed to DetailsAdapter.setFilterId; -1 means no filter and keeps the restore-filter button
	 * hidden.
	 */
	private long mDetailsFilter = -1;
	private ArrayList<Stat> mStats;
	private ArrayList<TrackerActivity> mDetails;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHeaderNormal();
		// A saved "mState" key marks a bundle written by onSaveInstanceState; without it the
		// fragment starts fresh in view mode.
		if (savedInstanceState != null && savedInstanceState.containsKey("mState")){
			mRange = savedInstanceState.getInt("mRange");
			// setRange restores the range highlight; the dates it computes are overwritten just
			// below.
			setRange(mRange);
			mState = savedInstanceState.getInt("mState");
			mListState = savedInstanceState.getInt("mListState");
			dateStartDetails = savedInstanceState.getLong("dateStartDetails", -1);
			dateEndDetails = savedInstanceState.getLong("dateEndDetails", -1);
			dateStartSummary = savedInstanceState.getLong("dateStartSummary", -1);
			dateEndSummary = savedInstanceState.getLong("dateEndSummary", -1);
			
			// The span of the last finished load is shown: summary values in view mode with the
			// summary selected, detail values otherwise, since edit mode always lists details. The
			// saved earlier bound goes back into dateEnd and the later into dateStart; if no load
			// of that kind had finished, both are -1.
			if (mState == STATE_VIEW && mListState==STATE_LIST_SUMMARY){
				dateEnd = dateStartSummary;
				dateStart = dateEndSummary;
				setDate(startDate, dateEndSummary);
				setDate(endDate, dateStartSummary);
				mReportTypeLayout.setVisibility(View.VISIBLE);
			} else {
				dateEnd = dateStartDetails;
				dateStart = dateEndDetails;
				setDate(startDate, dateEndDetails);
				setDate(endDate, dateStartDetails);
			}
			// Lists are present only if they were non-null when saved, hence the containsKey
			// checks.
			if (savedInstanceState.containsKey("mStats")){
				mStats = (ArrayList<Stat>) savedInstanceState.getSerializable("mStats");
			}			
			if (savedInstanceState.containsKey("mDetails")){
				mDetails = (ArrayList<TrackerActivity>) savedInstanceState.getSerializable("mDetails");
			}
			if (savedInstanceState.containsKey("filterId")){
				mDetailsFilter = savedInstanceState.getLong("filterId");
			}
			// Adapters are rebuilt around the restored details and filter without starting a load;
			// the setSelection call below leads to switchState through onItemSelected.
			mSummaryAdapter = new SummaryAdapter(getActivity());
			mDetailsAdapter = new DetailsAdapter(getActivity(), mDetails);
			mDetailsAdapter.setFilterId(mDetailsFilter);
			mEditDetailsAdapter = new EditDetailsAdapter(getActivity(),
					mDetails);
			mReportType.setSelection(mListState);
		} else {
			// Fresh start: mDetails is still null here, and switchState sets the detailed adapter,
			// because mListState starts at 0, and runs the first load.
			mSummaryAdapter = new SummaryAdapter(getActivity());
			mDetailsAdapter = new DetailsAdapter(getActivity(), mDetails);
			mEditDetailsAdapter = new EditDetailsAdapter(getActivity(),
					mDetails);
			mState = STATE_VIEW;
			switchState();
		}
		
		buttonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mState = STATE_VIEW;
				switchState();
			}
		});
		
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mState = STATE_EDIT;
				switchState();
			}
		});
		
		// Handler(this) delivers service messages to handleMessage on the main thread;
		// MainActivity receives this Messenger in onResume, so it has to exist before then.
		mMessenger = new Messenger(new Handler(this));
		// Tapping a detail item filters the detailed list by that item's id, and the header button
		// clears the filter with -1.
		mDetailsAdapter.setClickListener(new DetailsAdapter.OnDetailItemClickListener() {
			
			@Override
			public void onClick(long id) {
				applyFilter(id);				
			}
		});
		showFilterButton();
		filterDisableButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFilter(-1);				
			}
		});
	}
	
	/**
	 * Changes the filter without starting a new load.
	 */
	private void applyFilter(long id){
		mDetailsFilter = id;
		mDetailsAdapter.setFilterId(mDetailsFilter);
		showFilterButton();
	}
	
	private void showFilterButton(){
		// The button shows only while a filter is set, the detailed list is chosen and the
		// fragment is in view mode; switchState calls this first so mode changes keep it in step.
		if (mDetailsFilter>=0 && mListState==STATE_LIST_DETAILED && mState==STATE_VIEW){
			filterDisableButton.setVisibility(View.VISIBLE);
		} else {
			filterDisableButton.setVisibility(View.GONE);
		}
	}
	
	private Messenger mMessenger;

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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The loaded spans are stored rather than the picker dates so a restore shows the range of
		// the data actually held.
		outState.putInt("mRange", mRange);
		outState.putInt("mState", mState);
		outState.putInt("mListState", mListState);
		outState.putLong("dateStartDetails", dateStartDetails);
		outState.putLong("dateEndDetails", dateEndDetails);
		outState.putLong("dateStartSummary", dateStartSummary);
		outState.putLong("dateEndSummary", dateEndSummary);
		outState.putLong("filterId", mDetailsFilter);
		if (mDetails != null){
			outState.putSerializable("mDetails", mDetails);
		}
		if (mStats != null){
			outState.putSerializable("mStats", mStats);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Chooses the adapter for the current mode and starts its load. View mode follows the spinner;
	 * edit mode hides the type chooser and always loads detailed records into mEditDetailsAdapter.
	 */
	private void switchState() {
		showFilterButton();
		switch (mState) {
		case STATE_VIEW:
			buttonEdit.setSelected(false);
			buttonView.setSelected(true);
			mReportTypeText.setVisibility(View.VISIBLE);
			mReportTypeLayout.setVisibility(View.VISIBLE);
			switch (mListState) {
			case STATE_LIST_DETAILED:
				mList.setAdapter(mDetailsAdapter);
				createLoader(mListState);
				break;
			case STATE_LIST_SUMMARY:
				mList.setAdapter(mSummaryAdapter);
				createLoader(mListState);
				break;
			}
			break;
		case STATE_EDIT:
			buttonEdit.setSelected(true);
			buttonView.setSelected(false);
			mReportTypeText.setVisibility(View.GONE);
			mReportTypeLayout.setVisibility(View.GONE);
			mList.setAdapter(mEditDetailsAdapter);
			createLoader(STATE_LIST_DETAILED);
			break;
		}
	}

	/**
	 * The summary branch runs only in view mode with the summary requested; every other call,
	 * including those from handleMessage and from edit mode, takes the detailed branch. Each
	 * branch cancels its previous task, whose isCancelled flag set in onCancelled makes its
	 * onPostExecute skip the results, and clears its adapters before starting anew.
	 */
	public void createLoader(int listState) {
		if (mState == STATE_VIEW && listState==STATE_LIST_SUMMARY) {
			if (mSummaryLoader != null) {
				mSummaryLoader.cancel(true);
			}
			if (mSummaryAdapter != null) {
				mSummaryAdapter.clear();
			}
			// Arguments go in as earlier then later; the constructor swaps them so startLongTime
			// is the later day.
			mSummaryLoader = new ReportsLoader(getActivity(),
					dateEnd, dateStart);
			mSummaryLoader.execute();
		} else {
			if (mDetailedLoader != null) {
				mDetailedLoader.cancel(true);
			}
			if (mDetailsAdapter != null) {
				mDetailsAdapter.clear();
			}
			if (mEditDetailsAdapter != null) {
				mEditDetailsAdapter.clear();
			}
			((MainActivity) getActivity()).sendMessageToService(Message
					.obtain(null, SymptomSyncService.ACTION_RECORD_LIST, Long.valueOf(dateStart)));
			// Before this task starts the service has been sent ACTION_RECORD_LIST carrying
			// dateStart, the later bound.
			mDetailedLoader = new ReportsDetailedLoader(getActivity(),
					dateEnd, dateStart);
			mDetailedLoader.execute();
		}
	}
	
	private void showProgress(){
		if (emptyView!=null)
			emptyView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Also ends a pull-to-refresh still in progress.
	 */
	private void hideProgress(){
		if (emptyView!=null)
			emptyView.setVisibility(View.GONE);
		if (mList!=null && mList.isRefreshing()){
			mList.completeRefreshing();
		}
	}

	/**
	 * ACTION_MULTIPLE and the record new, update and delete codes trigger a reload of the detailed
	 * list only while resumed, even if the summary is on screen. Exceptions are swallowed and the
	 * message still counts as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SymptomSyncService.ACTION_MULTIPLE:
		case SymptomSyncService.ACTION_RECORD_NEW:
		case SymptomSyncService.ACTION_RECORD_UPDATE:
		case SymptomSyncService.ACTION_RECORD_DELETE:
			try {
				if (isResumed()) {
					createLoader(STATE_LIST_DETAILED);
				}
			} catch (Exception e) {}
			return true;
		}
		return false;
	}

	private class ReportsLoader extends AsyncTask<Void, Void, ArrayList<Stat>> {

		private Context context;
		private long startLongTime, endLongTime;
		private boolean isCancelled = false;

		/**
		 * createLoader passes the earlier day first and it is swapped here, so startLongTime is
		 * the later day's midnight and endLongTime the earlier one's; the progress view shows as
		 * soon as the task is built.
		 */
		public ReportsLoader(Context context, long start, long end) {
			this.context = context;
			startLongTime = end;
			endLongTime = start;
			showProgress();
		}

		@Override
		protected ArrayList<Stat> doInBackground(Void... params) {
			ArrayList<Stat> stats = new ArrayList<Stat>();
			// include records up to 23 hours after the start day's midnight
			String s1 = "tr_symp_date"
					+ "<="
					+ (startLongTime + 82800000L);
			String s2 = "tr_symp_date" + ">="
					+ endLongTime;
			String s3 = "tr_record_upload_action"
					+ "!=3";

			// With the 7-day range this keeps rows from midnight seven days back through 23:00
			// today and leaves out rows whose tr_record_upload_action is 3.
			String selection = s1 + " AND " + s2 + " AND " + s3;
			Database db = Database.getInstance(context.getApplicationContext());
			// Sorting by symptom id keeps all rows of one symptom adjacent, which getStat relies
			// on because it merges only into the last Stat.
			Cursor cur = db.query(
					"records_table",
					null, selection, null, null, null,
					"tr_symp_id"
							+ " ASC, "
							+ "tr_symp_p1");
			// The cancel flag is checked before the first row and after each one, and a cancelled
			// task returns null so the adapter keeps its old list.
			if (!isCancelled && cur != null && cur.moveToFirst()){				
				do { 
					getStat(db, cur, stats);
				} while (cur.moveToNext() && !isCancelled);
			} 
			if (cur!=null){
				cur.close();
			}
			if (isCancelled){
				stats = null;
			}
			return stats;
		}

		/**
		 * Rows that give no record or no unit are skipped. A row whose symptom id matches the last
		 * Stat adds to it; otherwise a new Stat starts, so with the query's ordering each symptom
		 * gets one Stat, while another order could split a symptom over several.
		 */
		private void getStat(Database db, Cursor cur, ArrayList<Stat> stats) {
			TrackerActivity activity = TrackerActivity.getRecordFromCursor(db,
					cur);
			if (activity != null) {
				UnitValue unit = TrackerActivity.getUnit(activity);
				if (unit != null) {
					if (!stats.isEmpty()
							&& stats.get(stats.size() - 1).getSympId() == activity
									.getSympId()) {
						Stat stat = stats.get(stats.size() - 1);
						getInfo(unit, stat.getInfo());
					} else {
						Stat stat = new Stat();
						stat.setSympId(activity.getSympId());
						stat.setIsActivity(activity.isActivity());
						stat.setName(activity.getName());
						stat.setUserDefinded(activity.isUserDefinded());
						stat.setUnit(unit.unitName);
						ArrayList<StatsInfo> info = new ArrayList<StatsInfo>();
						stat.setInfo(info);
						getInfo(unit, info);
						stats.add(stat);
					}
				}
			}
		}

		/**
		 * Values are grouped by unit title within one Stat. A new entry starts its min at the
		 * first count so the min comparison has a real starting value. dataType 0 only counts
		 * occurrences in C; dataType 1 tracks count, sum, average, min and max, so readings 4 then
		 * 2 add 6 to the sum and leave min at 2, with the average recomputed as sum over count
		 * each time. Other types only create the entry.
		 */
		private void getInfo(UnitValue unit, ArrayList<StatsInfo> info) {
			StatsInfo value = null;
			for (StatsInfo item : info) {
				if (item.getName().equals(unit.title)) {
					value = item;
					break;
				}
			}
			if (value == null) {
				value = new StatsInfo();
				value.setName(unit.title);
				value.setMin(unit.count);
				info.add(value);
			}
			switch (unit.dataType){
			case 0:
				value.setC(value.getC()+1.0);
				break;
			case 1:
				value.addCount();
				value.setSum(value.getSum() + unit.count);
				value.setAvg(value.getSum() / value.getCount());
				value.setMin(value.getMin() > unit.count ? unit.count : value
						.getMin());
				value.setMax(value.getMax() < unit.count ? unit.count : value
						.getMax());
				break;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Stat> result) {
			// Any exception here is swallowed. The refresh indicator and progress view are cleared
			// even for a cancelled task, while only a live task records its span and hands a
			// non-null list to the summary adapter.
			try {
				if (mList!=null && mList.isRefreshing()){
					mList.completeRefreshing();
				}
				if (!isCancelled) {
					// Stored in the swapped Start/End order that onActivityCreated reads back.
					dateEndSummary = startLongTime;
					dateStartSummary = endLongTime;
					if (result!=null){
						mStats = result;
						mSummaryAdapter.set(mStats);
					}
				}
				hideProgress();
			} catch (Exception e){}
		}

		@Override
		protected void onCancelled() {
			isCancelled = true;
		}
	}

	private class ReportsDetailedLoader extends
			AsyncTask<Void, Void, ArrayList<TrackerActivity>> {

		private Context context;
		private long startLongTime, endLongTime;
		private boolean isCancelled = false;

		public ReportsDetailedLoader(Context context, long start, long end) {
			this.context = context;
			startLongTime = end;
			endLongTime = start;
			showProgress();
		}

		@Override
		protected ArrayList<TrackerActivity> doInBackground(Void... params) {
			ArrayList<TrackerActivity> stats = new ArrayList<TrackerActivity>();
			// include records up to 23 hours after the start day's midnight
			String s1 = "tr_symp_date"
					+ "<="
					+ (startLongTime + 82800000L);
			String s2 = "tr_symp_date" + ">="
					+ endLongTime;
			String s3 = "tr_record_upload_action"
					+ "!=3";

			Database db = Database.getInstance(context.getApplicationContext());
			// Unlike the summary, this query joins symptoms_table on the symptom id and sorts
			// newest first, then by symptom id; the cancel flag is checked only before the first
			// row.
			Cursor cur = db.leftJoin(
					"records_table",
					"symptoms_table",
					"tr_symp_id",
					"symp_id", 
					new String[] {s1, s2, s3},
					null,
					new String[] {"tr_symp_date" + " DESC ",
						"tr_symp_id"});

			if (cur!=null && cur.moveToFirst() && !isCancelled){
				do {
					// Rows for which getRecordFromCursorJoined returns null are dropped.
					TrackerActivity record = TrackerActivity.getRecordFromCursorJoined(db, cur);
					if (record!=null){
						stats.add(record);
					}
				} while (cur.moveToNext());
			}
			if (cur!=null){
				cur.close();
			}

			return stats;
		}

		@Override
		protected void onPostExecute(ArrayList<TrackerActivity> result) {
			// The refresh indicator stops in every case, but only a task not cancelled stores its
			// span, gives the same list to both the view and edit adapters and hides the progress
			// view.
			if (mList!=null && mList.isRefreshing()){
				mList.completeRefreshing();
			}
			if (!isCancelled) {
				dateEndDetails = startLongTime;
				dateStartDetails = endLongTime;
				mDetails = result;
				mDetailsAdapter.set(mDetails);
				mEditDetailsAdapter.set(mDetails);
				hideProgress();
			}
		}

		@Override
		protected void onCancelled() {
			isCancelled = true;
		}
	}

	@Override
	public void onRefresh(RefreshableListView listView) {
		// When resumed, a pull only asks the service for ACTION_SYNC and the indicator stays until
		// hideProgress or a loader's onPostExecute completes it; otherwise it is stopped at once.
		// Exceptions are swallowed.
		try {
			if (isResumed()){
				((MainActivity) getActivity()).sendMessageToService(Message.obtain(null, SymptomSyncService.ACTION_SYNC));
			} else if (mList!=null){
				mList.completeRefreshing();
			}
		} catch (Exception e){}		
	}
}
