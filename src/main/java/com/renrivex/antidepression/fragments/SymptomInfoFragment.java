/*
 * Shows an editor for one tracker entry, with a date, one input per tracker parameter and a note,
 * and saves, updates or deletes the entry by sending a Record through
 * MainActivity.sendMessageToService. onCreateView builds the view once from the TrackerActivity
 * argument. It fills viewContainers and viewTypes in parallel, with the note at index 0 followed
 * by one entry per non-null parameter, and buildLayout arranges them into rows. onActivityCreated
 * wires the buttons once the view exists, and Save reads the same containers back by their
 * FieldEdit or FieldSpinner tags. The shared Calendar holds the chosen day and feeds both the
 * visible date and the saved yyyy-MM-dd string.
 */
package com.renrivex.antidepression.fragments;

import static com.renrivex.antidepression.storage.DBF.COLUMN_RECORD_UPLOADED;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.models.Parameters;
import com.renrivex.antidepression.models.Record;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.storage.Prefs;
import com.renrivex.antidepression.util.OnDoneEditorAction;
import com.renrivex.antidepression.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class SymptomInfoFragment extends Fragment {

	private LinearLayout mElementsContainer;
	/**
	 * Entry being edited, read from the "TrackerActivity" argument; a negative id marks an entry
	 * that is not yet stored.
	 */
	private TrackerActivity mTracker;
	/**
	 * Parameter type for each entry of viewContainers at the same index; index 0 is the note,
	 * stored as type 2.
	 */
	private ArrayList<Integer> viewTypes;
	/**
	 * Root view kept across onCreateView calls, so the fields and any text typed into them are
	 * built only once.
	 */
	private View content;
	private EditText note;
	private ArrayList<View> viewContainers;
	private TextView date;
	
	/**
	 * Day chosen for the entry; it is set to midnight whenever a day is picked.
	 */
	private Calendar cal;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, 
			Bundle savedInstanceState) {

		// mTracker is only assigned when the argument is present, and the first build below reads
		// it.
		if(getArguments().containsKey("TrackerActivity")){
			mTracker = (TrackerActivity) getArguments().getSerializable("TrackerActivity");
		}

		// A retained root is reused; it is detached from its previous parent first because Android
		// lets a view have only one parent.
		if(content == null){
			viewTypes = new ArrayList<Integer>();
			viewContainers = new ArrayList<View>();
			content = inflater.inflate(R.layout.fragment_symptom, container, false);
			mElementsContainer = (LinearLayout) content.findViewById(R.id.content_layout);
			TextView tv = (TextView)content.findViewById(R.id.symptom_title);
			tv.setText(mTracker.getName());
			setUpDate(content);
			// The note is set up before the fields so it lands at index 0 of both lists, which
			// every loop starting at 1 relies on.
			setUpNote(inflater);
			setUpFields(inflater);
		
			buildLayout(inflater,mElementsContainer,content);
		}else if(content.getParent() != null){
			((ViewGroup) content.getParent()).removeView(content);
		}
		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpHeader();
		// getView() returns the root here because onCreateView has already returned it.
		final View buttonDiscard = getView().findViewById(R.id.button_discard);
		final View buttonSave = getView().findViewById(R.id.button_save);
		final View buttonDelete = getView().findViewById(R.id.button_delete);

		buttonDiscard.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).replaceBack();
			}
		});

		buttonSave.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {


				// Slot i - 1 holds container i, since container 0 is the note, and five slots
				// bound how many parameter fields this can store. An empty text field leaves its
				// slot null.
				String[] symp = new String[5]; 
				for(int i = 1; i < viewContainers.size(); i++){

					View content = viewContainers.get(i).findViewWithTag("FieldEdit");
					if(content == null){
						// Spinner choices are saved 1-based, so the first item saves as "1";
						// getContentPart subtracts 1 again when loading.
						content = viewContainers.get(i).findViewWithTag("FieldSpinner");
						Spinner sp = (Spinner)content;
						int choise = sp.getSelectedItemPosition();
						symp[i - 1] = String.valueOf(choise + 1);
						
					}else{
						EditText ed = (EditText)content;
						String text = ed.getText().toString();
						if(text.length() > 0){
							symp[i - 1] = text;
						}
					}
				}	

				if(checkRecord(symp)){
					Record record = new Record();
					record.setId(mTracker.getId()); //id
					record.setDate(getFormattedDate(), "00:00:00");
					record.setSympId(mTracker.getSympId());
					record.setSympName(mTracker.getName());
					record.setParameters(symp);
					record.setNote(note.getText().toString());
					
					// A non-negative id means the entry already exists, so its row is looked up by
					// tr_id to carry over its upload flag.
					if(mTracker.getId() >= 0){
						Cursor cur = Database.getInstance(getActivity()).query("records_table", "tr_id" +"=="+mTracker.getId());
						if(cur != null && cur.moveToFirst()){
							// An existing record keeps its stored upload flag; anything not found
							// there counts as not uploaded.
							record.setUploaded(cur.getInt(COLUMN_RECORD_UPLOADED));
						}else{
							record.setUploaded(0);
						}
						if(cur != null)
							cur.close();
					}else{
						record.setUploaded(0);
					}
					
					// A non-negative id sends an update message, otherwise a new-record message.
					if(record != null){
						((MainActivity) getActivity()).sendMessageToService(Message.obtain(null, (record.getId()>=0 ?  SymptomSyncService.ACTION_RECORD_UPDATE : SymptomSyncService.ACTION_RECORD_NEW),  record));
					}
					((MainActivity)getActivity()).replaceBack();

				}else{					
					AlertDialog dialogInfo = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.tracker_save_fail_dialog_title)
					.setMessage(R.string.tracker_save_fail_dialog_text)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					dialogInfo.show();
				}
			}
		});


		buttonDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.reports_confirm_dialog))
				.setPositiveButton(R.string.reports_confirm_dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A delete carries only the id, so no other field is filled in.
						Record record = new Record();
						record.setId(mTracker.getId()); //id
						try{
							// Blocks the calling thread for a second before the delete is sent; an
							// interrupt just ends the wait early.
							Thread.sleep(1000);
						}catch(InterruptedException ex){
						}
						if(record != null){
							((MainActivity) getActivity()).sendMessageToService(Message.obtain(null, SymptomSyncService.ACTION_RECORD_DELETE,  record));
						}
						((MainActivity)getActivity()).replaceBack();
					}
				}).setNegativeButton(R.string.reports_confirm_dialog_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				dialog.show();
				}
			});


		// Delete is offered only for stored entries, meaning non-negative ids.
		if(mTracker.getId() >= 0){
			buttonDelete.setVisibility(View.VISIBLE);
		}else{
			buttonDelete.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Passes when every text field from container 1 onward is non-empty and the note has text;
	 * spinners always count as filled. For example, all fields filled with an empty note returns
	 * false, so Save shows the failure dialog instead.
	 */
	private boolean checkRecord(String[] symptoms) {
		for(int i = 1; i < viewContainers.size(); i++){

			View content = viewContainers.get(i).findViewWithTag("FieldEdit");
			if(content == null){
				content = viewContainers.get(i).findViewWithTag("FieldSpinner");
			}else{
				EditText ed = (EditText)content;
				String text = ed.getText().toString();
				if(text.length() <= 0){
					return false;
				}
			}
		}
		
		// A missing note view counts as valid.
		if(note == null || note.getText().length() > 0){
			return true;
		}

		return false;
	}



	private void setUpHeader() {
		// The first listener handles the header's info action, which also stores "TabInfo_2" as
		// false; the second adds a NewsFragment.
		Util.setHeader(getActivity(), getView(), getString(R.string.tracker_title), 
				new OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.createInfoDialog(getActivity(), getString(R.string.dialoginfo_progress_tracker)).show();

				new Prefs(getActivity()).putBoolean("TabInfo_2", false);
				((MainActivity)getActivity()).cancelQuestionAnim();

			}
		}, 
		new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Fragment fragment = new NewsFragment();
				((MainActivity)getActivity()).addFragment(fragment);
				
			}
		}, 
		true, true, "", 2);

	}


	private  void setUpDate(View content){
		// Defaults to now, or to the entry's saved time when that is positive.
		cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		
		if(mTracker.getSympDate() > 0){
			cal.setTimeInMillis(mTracker.getSympDate());
		}
		
		date = (TextView) content.findViewById(R.id.symptom_datepicker);
		date.setOnClickListener(new OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						
						// Time of day is zeroed so the entry falls on the picked day at midnight.
						cal.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						
						// A future day is pulled back to today's midnight; picking today never
						// triggers this, since its midnight is not after now.
						if(cal.getTimeInMillis() > System.currentTimeMillis()){
							cal.setTimeInMillis(System.currentTimeMillis());
							cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
						}
						
						setDate(".");
								
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				
				// setMaxDate needs API 11; on older systems only the clamp above keeps the day
				// from lying in the future.
				if(Build.VERSION.SDK_INT >= 11 ){
					dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
				}
				dialog.show();
			}
		});
		
		setDate(".");
	}
	
	/**
	 * Month is zero-padded but day is not: month index 2 with day 5 and divider "." gives the year
	 * followed by ".03.5".
	 */
	private void setDate(String divider){

		String month = "";
		int mnth = cal.get(Calendar.MONTH) + 1;
		
		if(mnth > 9){
			month = String.valueOf(mnth);
		}else{
			month = "0" + String.valueOf(mnth);
		}
		date.setText(cal.get(Calendar.YEAR) + divider + month + divider + cal.get(Calendar.DAY_OF_MONTH) );
	}

	/**
	 * Month and day are both padded to two digits, so the same day gives the year followed by
	 * "-03-05"; Save pairs it with time 00:00:00.
	 */
	private String getFormattedDate(){
		String month = "";
		int mnth = cal.get(Calendar.MONTH) + 1;
		
		if(mnth > 9){
			month = String.valueOf(mnth);
		}else{
			month = "0" + String.valueOf(mnth);
		}
		String day = "";
		int d = cal.get(Calendar.DAY_OF_MONTH);
		
		if(d > 9){
			day = String.valueOf(d);
		}else{
			day = "0" + String.valueOf(d);
		}
		return cal.get(Calendar.YEAR) + "-" + month + "-" + day;
	}


	/***
	 * notes section
	 * @param inflater
	 */
	private void setUpNote(LayoutInflater inflater){
		View view = inflater.inflate(R.layout.fragment_symptom_part_edit, null);

		note = (EditText)view.findViewById(R.id.symptom_container);
		note.setBackgroundResource(R.drawable.input_large);
		note.setHeight(100);
		note.setSingleLine(false);
		if(mTracker != null && mTracker.getNotes() != null && mTracker.getNotes().length() > 0 ){
			note.setText(mTracker.getNotes());
		}
		TextView tv = (TextView) view.findViewById(R.id.symptom_text_title);
		tv.setText("Note");

		viewContainers.add(view);
		// Id 100000 for the note and 100001 onward for the fields keeps every editor's id
		// distinct.
		note.setId(100000);
		note.setTag("FieldEdit");
		// buildLayout skips index 0 when placing fields and appends the note last.
		viewTypes.add(2);


		note.setImeOptions(EditorInfo.IME_ACTION_DONE);
		note.setOnEditorActionListener(new OnDoneEditorAction());
	}

	private void setUpFields(LayoutInflater inflater){

		// Parameters, labels and units are read at the same index. Null parameters are skipped but
		// i is still passed on, so view ids and tags follow the parameter index, not the container
		// index.
		for(int i = 0; i < mTracker.getParameters().length; i++){
			if(mTracker.getParameters()[i] != null){
				View v =  getContentPart(inflater, mTracker.getLables()[i], mTracker.getUnits()[i], mTracker.getParameters()[i], i);
				viewContainers.add(v);
				int type = mTracker.getParameters()[i].getType();
				viewTypes.add(type);
			}
		}
	}


	private View getContentPart(LayoutInflater inflater, String label, String unit, Parameters param, int number){
		View view = null;
		EditText edit = null;
		TextView tv = null;
		Spinner spinner = null;
		// Type 0 is a spinner, type 1 a numeric text field and type 2 free text; any other type
		// yields null.
		switch (param.getType()) {
		case 0:
			view = inflater.inflate(R.layout.fragment_symptom_part_spinner, null);
			spinner = (Spinner)view.findViewById(R.id.symptom_container2);

			spinner.setId(100000 + number + 1);
			spinner.setTag("FieldSpinner");
			tv = (TextView) view.findViewById(R.id.symptom_text_title2);

			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, param.getItems());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// A stored value is first read as a 1-based choice number, so "2" selects position 1.
			// A value that is not a number is matched against the item text ignoring case, and the
			// last match wins.
			if(param.getValue() != null && param.getValue().length() > 0){
				try{
					spinner.setSelection(Integer.parseInt(param.getValue()) - 1); //the number of choise in entry is not index in array
				}catch(NumberFormatException ex){
					for(int i = 0; i < param.getItems().length; i++){
						if(param.getItems()[i].equalsIgnoreCase(param.getValue())){
							spinner.setSelection(i);
						}
					}
				}
			}
			break;

		case 1:
		case 2:
			view = inflater.inflate(R.layout.fragment_symptom_part_edit, null);

			edit = (EditText)view.findViewById(R.id.symptom_container);
			edit.setId(100000 + number + 1);
			edit.setTag("FieldEdit");
			if(param.getType() == 1){
				setNumericalFilter(edit);
				edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}

			tv = (TextView) view.findViewById(R.id.symptom_text_title);
			// A field labelled "Note", or with no label, is kept to a single line.
			if(label == null || label.equals("Note")){
				edit.setSingleLine();
			}
			if(param.getValue() != null){
				edit.setText(param.getValue());
			}
			break;

		default:
			return null;
		}

		// A label that is null or the literal text "null" falls back to the parameter's own label.
		tv.setText((label != null && !label.equals("null")) ? label : param.getLabel());
		// The root is tagged with the parameter index, while the editor inside carries the
		// FieldEdit or FieldSpinner tag that Save looks for.
		view.setTag(number);
		return view;
	}

	private void setNumericalFilter(EditText edit){
		// setFilters replaces any filters the field had with this one.
		InputFilter filter = new InputFilter(){

			// The pattern is tested against one character at a time, so it only tells digits
			// apart.
			Pattern p = Pattern.compile("[0-9]*");
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {

				boolean foundDecPoint = false;


				// Scans the whole current text for a '.' or ',', including any range about to be
				// replaced.
				for (int i = 0; i < dest.length(); i++) { 
					if(dest.charAt(i) == '.' || dest.charAt(i) == ','){
						foundDecPoint = true;
					}
				}
				for (int i = start; i < end; i++) { 
					boolean isDigit = p.matcher(String.valueOf(source.charAt(i))).matches();
					boolean isDecPoint = (source.charAt(i) == '.'|| source.charAt(i) == ',');
					// Returning "" rejects the whole insertion, so typing ',' into "3.5", pasting
					// "1.2" into "4." or typing a letter is dropped. Returning null keeps the
					// input as typed.
					if(foundDecPoint && isDecPoint){
						return "";
					}
					if (!isDigit && !isDecPoint) //check whether it's a digit and not a letter
						return ""; 
					else{ 
						if(isDecPoint){
							foundDecPoint = true;
						}
					} 
				} 
				return null; 
			}

		};
		edit.setFilters(new InputFilter[]{filter});
	}

	/**
	 * Puts the first type-2 field after the note at full width, pairs the rest two per horizontal
	 * row with weight 1, and appends the note last. Example: types 0, 1, 2, 0 at indices 1 to 4
	 * give three half-size fields, an odd count. Field 1 joins the date view in a row at the top,
	 * field 3 is added at full width, and field 4 is paired with field 2 in a row after it.
	 */
	private void buildLayout(LayoutInflater inflater, ViewGroup content, View container){
		int width = getActivity().getResources().getDisplayMetrics().widthPixels;

		int fullSizeIndex = -1;
		int numHailfSizeFields = 0;
		for(int i = 1; i < viewTypes.size(); i++){
			if(fullSizeIndex < 0){
				if(viewTypes.get(i) == 2){
					fullSizeIndex = i;
				}else{
					numHailfSizeFields++;
				}
			}else{
				numHailfSizeFields++;
			}
		}
		View dateView = content.findViewById(R.id.symptom_date_layout);
		// The date view takes half the screen width less 20 pixels.
		dateView.getLayoutParams().width = width/2 - 20;

		// With an odd count, the first half-size field shares a row with the date, which leaves an
		// even number to pair, so no field is left waiting in shared after the loop.
		boolean isOdd = ((numHailfSizeFields&0x1)==0x1);
		View shared = null;
		LinearLayout.LayoutParams params = null;

		for(int i = 1; i < viewContainers.size(); i++){
			View v = viewContainers.get(i);
			// Views are detached first, since adding a view that still has a parent throws.
			if(v.getParent() != null){
				((ViewGroup) v.getParent()).removeView(v);
			}
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if(fullSizeIndex == i){
				params.width = LayoutParams.MATCH_PARENT ;
				content.addView(v, params);
			}else{
				params.weight = 1.0f;
				if(isOdd){
					if(dateView.getParent() != null){
						((ViewGroup) dateView.getParent()).removeView(dateView);
					}
					
					
					LinearLayout ll = new LinearLayout(getActivity());
					ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					ll.setOrientation(LinearLayout.HORIZONTAL);

					v.setLayoutParams(params);
					dateView.setLayoutParams(params);
					ll.addView(dateView);
					ll.addView(v);
					// Index 0 puts this row above everything already in the container.
					content.addView(ll, 0);
					isOdd = false;

				}else{
					if(shared == null){
						v.setLayoutParams(params);
						shared = v;
					}else{
						LinearLayout ll = new LinearLayout(getActivity());
						ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.addView(shared);
						v.setLayoutParams(params);
						ll.addView(v);
						shared = null;
						content.addView(ll, params);
					}
				}
			}
		}
	
		// The note is added last at full width, below all field rows.
		View notesView = viewContainers.get(0);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		notesView.setLayoutParams(params);
		if(notesView.getParent() != null){
			((ViewGroup) notesView.getParent()).removeView(notesView);
		}
		content.addView(notesView);
	}
}
