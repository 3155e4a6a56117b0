/*
 * Shows an instructions page and, on request, a list of updates read from the local database,
 * switching between the two with an int state. UpdatesLoader queries rows whose update_loaded is
 * 0. The loader is restarted whenever UpdaterService broadcasts ACTION_NEW_UPDATES, and the
 * service is started each time the activity is created. The host may be EnterActivity,
 * LoginActivity or MainActivity, and the header and the effect of tapping an update depend on
 * which one it is. The state is saved under "state" and is otherwise taken from the "showupdates"
 * argument.
 */
package com.renrivex.antidepression.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivex.antidepression.EnterActivity;
import com.renrivex.antidepression.LoginActivity;
import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;
import com.renrivex.antidepression.adapters.UpdatesAdapter;
import com.renrivex.antidepression.api.UpdaterService;
import com.renrivex.antidepression.models.Update;
import com.renrivex.antidepression.storage.Database;
import com.renrivex.antidepression.util.Html;
import com.renrivex.antidepression.util.Util;

import java.util.ArrayList;

public class InformationFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<Update>> {
	
	private static final int STATE_INFO = 0;
	private static final int STATE_UPDATES = 1;
	/**
	 * Either STATE_INFO or STATE_UPDATES. In STATE_UPDATES the list is visible and the updates
	 * button is selected.
	 */
	private int mState;
	private ListView mUpdatesList;
	private UpdatesAdapter mAdapter;
	private TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_instructions, container, false);
		mUpdatesList = (ListView)content.findViewById(R.id.updates_list);
		emptyView = (TextView) content.findViewById(R.id.empty_text);
		TextView tv = (TextView) content.findViewById(R.id.instructions_text);
		tv.setText(new Html().format(getString(R.string.instructions_text)));
		View buttonHome = content.findViewById(R.id.button_home);
		View buttonBooks = content.findViewById(R.id.button_books);
		View buttonCompany = content.findViewById(R.id.button_company);
		// setState reads this field, so it has to be assigned here, before onActivityCreated calls
		// setState.
		mButtonUpdates = content.findViewById(R.id.button_updates);
		buttonHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.url_home)));
				startActivity(i);
			}
		});
		buttonBooks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.url_books)));
				startActivity(i);
			}
		});
		buttonCompany.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.url_company)));
				startActivity(i);
			}
		});
		mButtonUpdates.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					setState(STATE_UPDATES);	
			}
		});
		return content;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() instanceof EnterActivity) {
			((EnterActivity)getActivity()).setHeaderInstructions(getString(R.string.login_text_instructions));
		}else if(getActivity() instanceof LoginActivity) {
			((LoginActivity)getActivity()).setHeaderInstructions(getString(R.string.login_text_instructions));
		}else if(getActivity() instanceof MainActivity) {
			// Only MainActivity gets the header built by setHeader, whose back button depends on
			// the state. The other hosts take the text through their own method.
			setHeader(getString(R.string.login_text_instructions));
		}
		// Order of precedence: the restored state, then the mere presence (not the value) of
		// "showupdates", then the info page.
		if(savedInstanceState != null && savedInstanceState.containsKey("state")) {
			setState(savedInstanceState.getInt("state"));
		}else if(getArguments() != null && getArguments().containsKey("showupdates")) {
			setState(STATE_UPDATES);
		}else {
			setState(STATE_INFO);
		}
		// Runs after setState, when no adapter is attached yet, so onLoadFinished decides again
		// whether the empty text shows.
		startLoader();
		//start updater service
		Intent updateService = new Intent(getActivity(), UpdaterService.class);
		getActivity().startService(updateService);
		//set onclick listener
		mUpdatesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Update update = mAdapter.getItem(pos);
				// Only entries whose loaded flag is 0 start a purchase; a tap on any other entry
				// does nothing.
				if(update.getIsLoaded() == 0) {
					if (getActivity() instanceof MainActivity) {
						((MainActivity)getActivity()).buy(update);
					} else if (getActivity() instanceof EnterActivity) {
						((EnterActivity)getActivity()).buy(update);
					} else {
						// Any other host, such as LoginActivity, gets only this message.
						Toast.makeText(getActivity(), "Not logged in", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	
	/**
	 * Destroying an existing loader 0 makes initLoader build a new UpdatesLoader instead of
	 * reusing the old one. forceLoad then runs the query at once, so each broadcast gives a fresh
	 * read.
	 */
	private void startLoader() {
		if(getLoaderManager() != null) {
			if(getLoaderManager().getLoader(0) != null) {
				getLoaderManager().destroyLoader(0);
			}
			getLoaderManager().initLoader(0, null, this).forceLoad();
		}
	}
	
	private UpdateReceiver mReceiver;
	@Override
    public void onResume() {
    	super.onResume();
    	// Registered only between onResume and onPause, so updates announced while paused are not
    	// picked up until the next load.
    	IntentFilter filter = new IntentFilter(UpdaterService.ACTION_NEW_UPDATES);
    	mReceiver = new UpdateReceiver();
    	getActivity().registerReceiver(mReceiver, filter);
    }
    
    @Override
    public void onPause() {
    	if(mReceiver != null) {
    		getActivity().unregisterReceiver(mReceiver);
    	}
    	super.onPause();
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putInt("state", mState);
    	super.onSaveInstanceState(outState);
    }
    
	/**
	 * The empty text shows only in STATE_UPDATES and only when no adapter is set or it has no
	 * rows. For example, switching to updates before the first load finishes shows it until
	 * onLoadFinished checks again.
	 */
	private void setState(int state) {
		mState = state;
		if(((mUpdatesList.getAdapter() == null) || (mUpdatesList.getCount() == 0)) && mState == STATE_UPDATES) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		mUpdatesList.setVisibility(mState == STATE_INFO ? View.GONE : View.VISIBLE);
		mButtonUpdates.setSelected(mState == STATE_UPDATES);
	}
	
	private void setHeader(String title) {
        Util.setHeader(getActivity(), getView(), title, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The header's back action first leaves the update list, and only from the info
                // page does it hand back to MainActivity.
                if(mState == STATE_INFO) {
                	((MainActivity)getActivity()).replaceBack();
                } else {
                	setState(STATE_INFO);
                }
            }
        }, null, false, null, "", -1);
    }
	
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			startLoader();
		}
		
	} 
	
	private View mButtonUpdates;

    @Override
    public Loader<ArrayList<Update>> onCreateLoader(int id, Bundle args) {
        return new UpdatesLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Update>> loader, ArrayList<Update> updates) {
        // Same rule as in setState, but it tests the newly loaded list because the adapter may not
        // be set yet.
        if((updates == null || updates.isEmpty()) && mState == STATE_UPDATES) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
        // The adapter is created once and refilled afterwards, so the list keeps the same
        // instance.
        if(mAdapter == null) {
			mAdapter = new UpdatesAdapter(getActivity(), updates);
		} else {
			mAdapter.clear();
			mAdapter.set(updates);
		} 
		if(mUpdatesList != null) {
			mUpdatesList.setAdapter(mAdapter);
		}
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Update>> loader) {
    }
    
    private static class UpdatesLoader extends AsyncTaskLoader<ArrayList<Update>> {

        public UpdatesLoader(Context context) {
            super(context);
        }

        @Override
        public ArrayList<Update> loadInBackground() {
            ArrayList<Update> updates = new ArrayList<Update>();
            Context context = getContext();
            if(context != null) {
                Database db = Database.getInstance(context.getApplicationContext());
                // Selects every column of the rows with update_loaded 0, ordered by update_type.
                Cursor cur = db.query("updates_table", null, "update_loaded==0", null, null, null, "update_type");
                if(cur != null && cur.moveToFirst()) {
                    do {
                        Update update = Update.getFromCursor(cur);
                        // Rows that getFromCursor cannot turn into an Update are skipped.
                        if(update != null) {
                            updates.add(update);
                        }
                    }while(cur.moveToNext());
                }
                if(cur != null) {
                    cur.close();
                }
            }
            // Returns an empty list rather than null when there is no context or no row matches.
            return updates;
        }
    }
    
}
