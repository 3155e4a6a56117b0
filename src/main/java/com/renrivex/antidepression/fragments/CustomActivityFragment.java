/*
 * Edits the user's tracked activities or symptoms passed in through the fragment arguments. A name
 * field, a spinner of existing entries and a data-type spinner feed create, update and delete
 * actions. Each action sends a Message to the sync service through MainActivity and then goes
 * back. Without the "activities" argument the fragment goes back at once. Whether new entries
 * count as activities or symptoms depends on the "disorder" argument.
 */
package com.renrivex.antidepression.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.api.Controller;
import com.renrivex.antidepression.api.SymptomSyncService;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.util.Util;

import java.util.ArrayList;

public class CustomActivityFragment extends Fragment {
    /**
     * The first spinner lists existing entries by name, and the second lists data types from a
     * string array resource.
     */
    private Spinner mActivitySpinner, mDataType;

    /**
     * Parallel lists: the names share indices with the entries, so a spinner position picks the
     * same item in both.
     */
    private ArrayList<TrackerActivity> mActivities;
    private ArrayList<String> mActivitiesNames;

    /**
     * Zero marks new entries as activities, and any other value marks them as symptoms.
     */
    private int mDisorder = 0;
    private EditText mName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View content = inflater.inflate(R.layout.fragment_custom_activity, container, false);
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setHeaderNormal();

        // Both arguments are read together; the names list is built in the same order as the
        // entries so positions line up.
        if (getArguments() != null && getArguments().containsKey("activities")) {
            mDisorder = getArguments().getInt("disorder");
            mActivities = (ArrayList<TrackerActivity>) getArguments().getSerializable("activities");
            mActivitiesNames = new ArrayList<>();
            for (TrackerActivity activity : mActivities) {
                mActivitiesNames.add(activity.getName());
            }
        } else {
            ((MainActivity) getActivity()).replaceBack();
            super.onActivityCreated(savedInstanceState);
            return;
        }


        mActivitySpinner = (Spinner) getView().findViewById(R.id.customized_spinner);
        mName = (EditText) getView().findViewById(R.id.customized_name_spinner);
        mDataType = (Spinner) getView().findViewById(R.id.customized_data_spinner);
        final View buttonDelete = getView().findViewById(R.id.delete);
        View buttonSave = getView().findViewById(R.id.save);
        final View buttonUpdate = getView().findViewById(R.id.update);

        // With no existing entries the activity spinner gets no adapter, and only Save is offered.
        if (mActivitiesNames.size() > 0) {
            ArrayAdapter<String> activityAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item, mActivitiesNames);
            activityAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mActivitySpinner.setAdapter(activityAdapter);
        }

        final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, getActivity().getResources()
                .getStringArray(R.array.data_types));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDataType.setAdapter(dataAdapter);

        mActivitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int num, long id) {
                // Picking an existing entry copies its name into the editable field for renaming.
                mName.setText(mActivitiesNames.get(num));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = mActivitySpinner.getSelectedItemPosition();
                // The entry at the selected spinner position is deleted; the message type depends
                // on whether it is an activity or a symptom.
                TrackerActivity activity = mActivities.get(pos);
                if (activity != null) {
                    ((MainActivity) getActivity()).sendMessageToService(Message.obtain(null,
                            activity.isActivity() ? SymptomSyncService.ACTION_ACTIVITY_DELETE
                                    : SymptomSyncService.ACTION_SYMP_DELETE, activity));
                }
                ((MainActivity) getActivity()).replaceBack();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name shows a toast and keeps the screen open; nothing is sent.
                if (mName.getText().length() <= 0) {
                    Util.makeToast(getActivity(), getString(R.string.toast_no_name));
                } else {
                    // A new entry carries id -1; the service gets an activity or symptom create
                    // message accordingly.
                    TrackerActivity activity = getTrackerActivity(-1L);
                    if (activity != null) {
                        ((MainActivity) getActivity()).sendMessageToService(Message.obtain(null,
                                activity.isActivity() ? SymptomSyncService.ACTION_ACTIVITY_NEW
                                        : SymptomSyncService.ACTION_SYMP_NEW, activity));
                    }
                    ((MainActivity) getActivity()).replaceBack();
                }
            }
        });

        // Update and Delete need an existing entry, so both are hidden when the list is empty.
        if (mActivitiesNames.isEmpty()) {
            buttonDelete.setVisibility(View.GONE);
            buttonUpdate.setVisibility(View.GONE);
        } else {
            buttonUpdate.setVisibility(View.VISIBLE);
            buttonUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mName.getText().length() <= 0) {
                        Util.makeToast(getActivity(), getString(R.string.toast_no_name));
                    } else {
                        int pos = mActivitySpinner.getSelectedItemPosition();
                        TrackerActivity activity = mActivities.get(pos);
                        if (activity != null) {
                            // The selected entry object is changed in place with the new name and
                            // data type before it is sent as the update.
                            getUpdate(activity);
                            ((MainActivity) getActivity()).sendMessageToService(Message.obtain(null,
                                    activity.isActivity() ? SymptomSyncService.ACTION_ACTIVITY_UPDATE
                                            : SymptomSyncService.ACTION_SYMP_UPDATE, activity));
                        }
                        ((MainActivity) getActivity()).replaceBack();
                    }
                }
            });
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void setHeaderNormal() {
        // The left action goes back and the right action shows the tracker info dialog.
        Util.setHeader(getActivity(),
                getView(),
                getString(R.string.tracker_custom_activity_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity) getActivity()).replaceBack();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.createInfoDialog(getActivity(),
                                getString(R.string.dialoginfo_progress_tracker)).show();
                    }
                },
                false, true, "", -1);

        ((MainActivity) getActivity()).setNewsImage(null);

        // The right header button shows the question icon on this screen.
        ImageView button = (ImageView) getView().findViewById(R.id.header_button_right);
        button.setImageResource(R.drawable.button_question_top);

    }

    /**
     * Builds a new entry from the form: id as given, name from the field, update action 1, definer
     * from the controller's user id, and the data type from the spinner.
     */
    private TrackerActivity getTrackerActivity(long id) {
        TrackerActivity activity = new TrackerActivity();

        activity.setSympId(id);
        activity.setName(mName.getText().toString());
        activity.setUpdateAction(1);
        activity.setDefinerId(Controller.getInstance().getUserId());

        int dataType = mDataType.getSelectedItemPosition();

        // map spinner position to data type id
        switch (dataType) {
            case 0:
                dataType = 1;
                break;
            case 1:
                dataType = 2;
                break;
            case 2:
                dataType = 15;
                break;
            case 3:
                dataType = 16;
                break;
            case 4:
                dataType = 20;
                break;

        }

        activity.setDatatypeid(dataType);
        // Whether the entry is an activity comes from the disorder argument, not from the form.
        activity.setIsActivity(mDisorder == 0);

        return activity;
    }

    /**
     * Updates only the name and data type of an existing entry; its id and other fields stay as
     * they were.
     */
    private void getUpdate(TrackerActivity activity) {
        activity.setName(mName.getText().toString());

        int dataType = mDataType.getSelectedItemPosition();

        // map spinner position to data type id
        switch (dataType) {
            case 0:
                dataType = 1;
                break;
            case 1:
                dataType = 2;
                break;
            case 2:
                dataType = 15;
                break;
            case 3:
                dataType = 16;
                break;
            case 4:
                dataType = 20;
                break;

        }

        activity.setDatatypeid(dataType);
    }
}
