/*
 * Groups TrackerActivity records by their symptom date into one list row per date, each row
 * showing the date and one line per unit value. set clears four parallel lists (mKeys dates,
 * mValues activities, mValuesList derived Value groups, mUpdatedList rebuild flags) and refills
 * them through add. add files each activity under its date with equal symptom ids kept together,
 * then calls addValues to turn each date's activities into Value groups. getView rebuilds a row's
 * views when its flag is set or the line count changed, and hides lines outside the symptom
 * filter. Taps on a line report its symptom id to the registered OnDetailItemClickListener.
 */
package com.renrivex.antidepression.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renrivex.antidepression.R;
import com.renrivex.antidepression.models.TrackerActivity;
import com.renrivex.antidepression.models.UnitValue;
import com.renrivex.antidepression.models.Value;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DetailsAdapter extends ArrayAdapter<ArrayList<TrackerActivity>> {

    /**
     * Date keys in first-seen order; index i matches index i of mValues, and right after set also
     * of mValuesList and mUpdatedList.
     */
    private ArrayList<Long>                         mKeys;
    private ArrayList<ArrayList<TrackerActivity>>   mValues;
    private ArrayList<ArrayList<Value>>             mValuesList;
    /**
     * A true entry makes getView inflate that row again instead of reusing a recycled view.
     */
    private ArrayList<Boolean>                      mUpdatedList;
    private Context                                 mContext;
    /**
     * Shared by every getDateString call, so dates are formatted one at a time on the caller's
     * thread.
     */
    private Calendar                                mCalendar;
    private SimpleDateFormat                        mDateFormat;
    private LayoutInflater                          mInflater;

    private static final int LAYOUT_ID = R.layout.fragment_reports_details_item_header;
    private static final int LAYOUT_ITEM_ID = R.layout.fragment_reports_details_item;

    /**
     * A value of 0 or below means no filter, and every line is shown.
     */
    private long                                    mFilterId = -1;
    public interface OnDetailItemClickListener {
        void onClick(long tag);
    }
    /**
     * Optional; taps do nothing while it is null.
     */
    private OnDetailItemClickListener mClickListener;

    public DetailsAdapter(Context context, ArrayList<TrackerActivity> trackerActivitys) {
        super(context, LAYOUT_ID);

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCalendar = Calendar.getInstance();
        // Day, abbreviated month name and four-digit year, in the default locale.
        mDateFormat = new SimpleDateFormat("dd MMM yyyy");

        mKeys = new ArrayList<Long>();
        mValues = new ArrayList<ArrayList<TrackerActivity>>();
        mValuesList = new ArrayList<ArrayList<Value>>();
        mUpdatedList = new ArrayList<Boolean>();

        set(trackerActivitys);
    }

    /**
     * Only a real change marks every row dirty and refreshes, so setting the same id again does
     * nothing.
     */
    public void setFilterId(long id) {
        if (mFilterId != id) {
            mFilterId = id;
            for (int i = 0; i < mUpdatedList.size(); i++) {
                mUpdatedList.set(i, true);
            }
            notifyDataSetChanged();
            
        }
    }
    
    public void setClickListener(OnDetailItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<TrackerActivity> trackerActivities = getItem(position);
        ArrayList<Value> values = getItems(position);
        
        // Positions outside the flag list count as dirty, so their views are always rebuilt.
        boolean needsUpdate = getItemUpdate(position);
        
        // Total lines for this date: the sum of the rowCount values, so two Values with rowCounts
        // 2 and 1 need 3 item views.
        int count = 0;
        for (Value val : values) {
            count += val.rowCount;
        }
        
        ViewHolder viewHolder;
        // A recycled view is reused only for a clean row and only if it holds as many item views
        // as this date needs.
        if (convertView != null && !needsUpdate && ((ViewHolder) convertView.getTag()).title.size() == count) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(LAYOUT_ID, parent, false);

            convertView.setTag(viewHolder);
            viewHolder.date = (TextView) convertView.findViewById(R.id.date);
            viewHolder.rowLayout = (ViewGroup) convertView.findViewById(R.id.content);
            
            // one row view per value row
            for (int i = 0; i < count; i++) {
                // Inflated without a parent and then added to rowLayout, one item view per line
                // from count.
                View view = mInflater.inflate(LAYOUT_ITEM_ID, null);
                viewHolder.rowLayout.addView(view);
                
                viewHolder.title.add((TextView) view.findViewById(R.id.title));
                viewHolder.rowTitle.add((TextView) view.findViewById(R.id.row_name));
                viewHolder.divider.add(view.findViewById(R.id.divider));
            }
            
            // Clears the flag, so the next bind of this position can reuse the view if the line
            // count still matches.
            setItemUpdate(position);
        }
        
        // Each row holds at least one activity because add creates a row only together with its
        // first activity.
        viewHolder.date.setText(getDateString(trackerActivities.get(0).getSympDate()));
        boolean isEmpty = true;
        int valueNumber = 0;
        for (Value val : values) {
            // Stops when a reused holder has fewer item views than there are Values.
            if (viewHolder.title.size() <= valueNumber) {
                break;
            }
            viewHolder.title.get(valueNumber).setText(val.sympTitle);
            viewHolder.title.get(valueNumber).setVisibility(View.VISIBLE);
            viewHolder.divider.get(valueNumber).setVisibility(View.VISIBLE);
            
            // Each UnitValue takes the next item view; valueNumber counts across all Values, so
            // the Value title lands on the index of its first unit.
            for (final UnitValue unit : val.unitValues) {
                if (viewHolder.rowTitle.size() <= valueNumber) {
                    break;
                }
                // set title
                viewHolder.rowTitle.get(valueNumber).setText(unit.titleSpan);
                // Under a filter, only the lines whose symptom id equals mFilterId stay visible;
                // the others are set to GONE.
                final long sympId = val.sympId;

                // set visibility
                if (mFilterId <= 0 || sympId == mFilterId) {
                    isEmpty = false;
                    ((View) viewHolder.rowTitle.get(valueNumber).getParent()).setVisibility(View.VISIBLE);
                } else {
                    ((View) viewHolder.rowTitle.get(valueNumber).getParent()).setVisibility(View.GONE);
                }
                
                // set clickListener
                ((View) viewHolder.rowTitle.get(valueNumber).getParent()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap reports the id captured for this line at bind time, not the row
                        // position.
                        if (mClickListener != null) {
                            mClickListener.onClick(sympId);
                        }
                    }
                });
                
                // increase value number
                valueNumber++;
            }
        }
        
        // When the filter hides every line, the date header and the line container are hidden too,
        // leaving the row blank.
        viewHolder.date.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        viewHolder.rowLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        return convertView;
    }
    
    /**
     * Turns an epoch millisecond time into the dd MMM yyyy text through the shared calendar.
     */
    private CharSequence getDateString(long date) {
        mCalendar.setTimeInMillis(date);
        return mDateFormat.format(mCalendar.getTime());
    }

    /**
     * A null list is ignored; rows are not refreshed here, since set notifies after calling add.
     */
    @Override
    public void add(ArrayList<TrackerActivity> object) {
        if (object != null) {
            for (TrackerActivity activity : object) {
                // find key index
                int pos = -1;
                // Linear search for the date; a date not seen yet appends a new key together with
                // an empty activity list.
                for (int i = 0; i < mKeys.size(); i++) {
                    if (mKeys.get(i).longValue() == activity.getSympDate()) {
                        pos = i;
                        break;
                    }
                }
                
                // current item
                ArrayList<TrackerActivity> row;
                
                // if found - get row
                if (pos >= 0) {
                    row = mValues.get(pos);
                } else { // else create new row
                    row = new ArrayList<TrackerActivity>();
                    mValues.add(row);
                    mKeys.add(Long.valueOf(activity.getSympDate()));
                }
                
                // Inserts in front of the first activity with the same symptom id, or at 0 when
                // there is none. Adding symptoms 5, 7 and 5 on one date gives [7, 5, 5], so equal
                // ids stay side by side for addValues.
                int position = 0;
                for (int i = 0; i < row.size(); i++) {
                    if (row.get(i).getSympId() == activity.getSympId()) {
                        position = i;
                        break;
                    }
                }

                row.add(position, activity);
            }
            
            // Derives Value groups for every date row, appending one group list and one dirty flag
            // for each.
            for (ArrayList<TrackerActivity> list : mValues) {
                addValues(list);
            }
            
            // Walks backwards so that removing index i leaves the lower indices to be checked
            // unchanged; a date whose activities produced no unit values is dropped from all four
            // lists.
            for (int i = mValues.size()-1; i >= 0; i--) {
                if (mValuesList.get(i).size() <= 0) {
                    mValues.remove(i);
                    mValuesList.remove(i);
                    mKeys.remove(i);
                    mUpdatedList.remove(i);
                }
            }
        }
    }
    
    /**
     * Starts a new Value whenever the symptom id differs from the previous activity's, so each
     * contiguous run of one symptom becomes one Value with one UnitValue per activity.
     */
    public void addValues(ArrayList<TrackerActivity> trackerActivities) {
        long lastSympId = -1;
        Value value = null;
        ArrayList<Value> val = new ArrayList<Value>();

        for (TrackerActivity activity : trackerActivities) {
            // check for new value
            if (activity.getSympId() != lastSympId) {
                // create new value
                value = new Value();
                // The new Value is appended at once; it is taken out again if its first activity
                // yields no unit.
                val.add(value);
            }
            // add value HEADER
            value.sympId = activity.getSympId();
            // The header is refreshed from each activity, so a Value takes the name of the last
            // activity in its run.
            value.sympTitle = activity.getName();

            // add value text
            UnitValue unit = TrackerActivity.getUnit2(activity);
            // An activity with no unit adds no line; if its Value has no lines yet, the Value is
            // removed. lastSympId is not updated here, so the next activity with the same id
            // starts a new Value.
            if (unit == null) {
                if (!(value.rowCount > 0)) {
                    val.remove(value);
                }
                continue;
            }
            // Units named time(s) count as one occurrence each, whatever count they came with.
            if (unit.unitName.equals("time(s)")) {
                unit.count = 1.0;
            }
            boolean exists = false;

            if (!exists) {
                // rowCount grows together with unitValues, so it always equals the number of lines
                // for this Value.
                value.rowCount++;
                value.unitValues.add(unit);
            }

            // Remembers the id so that the next activity of the same symptom extends this Value.
            lastSympId = value.sympId;
        }
        mValuesList.add(val);
        mUpdatedList.add(true);
    }

    /**
     * Empties all four parallel lists before add, so the lists line up index for index with the
     * new data.
     */
    public void set(ArrayList<TrackerActivity> objects) {
        mUpdatedList.clear();
        mValuesList.clear();
        mValues.clear();
        mKeys.clear();

        add(objects);

        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        // The base list is empty in normal use; clearing it keeps it consistent with the four
        // lists cleared below.
        super.clear();
        mUpdatedList.clear();
        mValuesList.clear();
        mValues.clear();
        mKeys.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return (mValues == null || mValues.isEmpty());
    }

    @Override
    public int getCount() {
        return mValues == null ? 0 : mValues.size();
    }

    @Override
    public ArrayList<TrackerActivity> getItem(int position) {
        // The bounds check uses mValuesList, whose size equals mValues after set; out-of-range
        // positions give null.
        return position >= 0 && position < mValuesList.size() ? mValues.get(position) : null;
    }
    
    public ArrayList<Value> getItems(int position) {
        return position >= 0 && position < mValuesList.size() ? mValuesList.get(position) : null;
    }
    
    public Boolean getItemUpdate(int position) {
        // Missing positions default to true so that their views are rebuilt.
        return position >= 0 && position < mUpdatedList.size() ? mUpdatedList.get(position) : true;
    }
    
    /**
     * Only positions that have a flag are cleared; a larger position is ignored.
     */
    public void setItemUpdate(int position) {
        if (position < mUpdatedList.size()) {
            mUpdatedList.set(position, false);
        }
    }

    @Override
    public int getPosition(ArrayList<TrackerActivity> item) {
        // Finds the row by the date of the list's first activity; an empty list gives -1.
        return item.size() > 0 ? mKeys.indexOf(Long.valueOf(item.get(0).getSympDate())) : -1;
    }

    @Override
    public void remove(ArrayList<TrackerActivity> object) {
        mValues.remove(object);
        notifyDataSetChanged();
    }

    /**
     * Keeps the date header, the line container and, for each line, its title, row name and
     * divider, in the order they were inflated.
     */
    private class ViewHolder {
        public TextView                 date;
        public ViewGroup                rowLayout;

        public ArrayList<TextView>      title;
        public ArrayList<TextView>      rowTitle;
        public ArrayList<View>          divider;
        
        public ViewHolder() {
            title = new ArrayList<TextView>();
            rowTitle = new ArrayList<TextView>();
            divider = new ArrayList<View>();
        }
    }

}
