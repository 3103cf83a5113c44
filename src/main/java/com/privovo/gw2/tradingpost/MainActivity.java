/*
 * Builds the main screen and owns the state that its four tab fragments share. onCreate loads the
 * preferences and the saved favourites and alerts, creates the item database helper, and adds one
 * tab per screen, each driven by a TabListener. The fragments change the public lists and flags
 * directly, then call serialiseFavorites, serialiseConditions or savePreferences to store them.
 * AlertReceiver reads those stored values. startAlarm and cancelArams add and remove the repeating
 * broadcast that triggers it.
 */
package com.privovo.gw2.tradingpost;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HttpContext;

/**
 * The app's start: four action-bar tabs (Search, Favorites, Trends, Notifications), the
 * favourites, alerts and preferences that the screens share, and the price alert alarm.
 */
public class MainActivity extends SherlockFragmentActivity {

	static final String PREFS = "preferences";
	static final String FAVORITES_FILE = "favorites";
	static final String CONDITIONS_FILE = "conditions";
	/**
	 * Ten minutes in milliseconds (600000), used both as the first delay and as the repeat period.
	 */
	private static final long ALARM_INTERVAL = 10 * 60 * 1000;

	public ArrayList<Item> mItems = new ArrayList<Item>();
	public ArrayList<ItemCondition> mItemsConditions = new ArrayList<ItemCondition>();
	public ArrayList<ItemWithTrend> mTrendingOfferItems = new ArrayList<ItemWithTrend>();
	public ArrayList<ItemWithTrend> mTrendingSaleItems = new ArrayList<ItemWithTrend>();
	public String mTrendsBy = "offer";
	/**
	 * Static, unlike the other settings. savePreferences stores it under the key that
	 * AlertReceiver reads.
	 */
	public static String mNotificationsType = "OFF";
	public boolean mEnableCharts = true;
	public boolean mEnableHistorical = false;
	public boolean mWildcardSearch = false;
	public boolean downloadImages = true;
	public int DPI;
	public DataBaseHelper dbHelper;
	public AlertDialog alertDialogError;
	/**
	 * Seven separate clients, each built by newHttpClient. The tests stall the favourites price
	 * requests by holding the connections of mHttpclient1.
	 */
	public DefaultHttpClient mHttpclient1 = newHttpClient();
	public DefaultHttpClient mHttpclient2 = newHttpClient();
	public DefaultHttpClient mHttpclient3 = newHttpClient();
	public DefaultHttpClient mHttpclient4 = newHttpClient();
	public DefaultHttpClient mHttpclient5 = newHttpClient();
	public DefaultHttpClient mHttpclient6 = newHttpClient();
	public DefaultHttpClient mHttpclient7 = newHttpClient();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		mNotificationsType = prefs.getString("notificationsType", "OFF");
		mTrendsBy = prefs.getString("trendsBy", "offer");
		mEnableCharts = prefs.getBoolean("enableCharts", true);
		mEnableHistorical = prefs.getBoolean("enableHistorical", false);
		mWildcardSearch = prefs.getBoolean("wildcardSearch", false);
		downloadImages = prefs.getBoolean("downloadImages", true);

		// A null result means nothing was saved or the file could not be read, and then the empty
		// lists stay.
		Object favorites = readObject(this, FAVORITES_FILE);
		if (favorites != null) mItems = (ArrayList<Item>) favorites;
		Object conditions = readObject(this, CONDITIONS_FILE);
		if (conditions != null) mItemsConditions = (ArrayList<ItemCondition>) conditions;

		DPI = getResources().getDisplayMetrics().densityDpi;
		dbHelper = new DataBaseHelper(this);
		alertDialogError = new AlertDialog.Builder(this).setPositiveButton("OK", null).create();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(actionBar, "Search", "search", SearchFragment.class);
		addTab(actionBar, "Favorites", "favorites", FavoritesFragment.class);
		addTab(actionBar, "Trends", "trends", TrendsFragment.class);
		addTab(actionBar, "Notifications", "notifications", NotificationsFragment.class);
	}

	private void addTab(ActionBar actionBar, String text, String tag, Class<? extends Fragment> fragmentClass) {
		actionBar.addTab(actionBar.newTab().setText(text).setTabListener(new TabListener(tag, fragmentClass)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent. A search fragment that has not
		// been created yet does not receive it.
		setIntent(intent);
		SearchFragment search = (SearchFragment) getSupportFragmentManager().findFragmentByTag("search");
		if (search != null) search.onNewIntent(intent);
	}

	public boolean isItemInFavorites(Item item) {
		// Matches by data_id through Item.equals, so a copy built from the database counts as the
		// saved favourite.
		return mItems.contains(item);
	}

	public void serialiseFavorites() {
		// Rewrites the whole file from the current list each time.
		writeObject(FAVORITES_FILE, mItems);
	}

	public void serialiseConditions() {
		writeObject(CONDITIONS_FILE, mItemsConditions);
	}

	public void savePreferences() {
		// commit writes synchronously, so an alarm that fires right afterwards sees the new mode.
		getSharedPreferences(PREFS, MODE_PRIVATE).edit()
				.putString("notificationsType", mNotificationsType)
				.putString("trendsBy", mTrendsBy)
				.putBoolean("enableCharts", mEnableCharts)
				.putBoolean("enableHistorical", mEnableHistorical)
				.putBoolean("wildcardSearch", mWildcardSearch)
				.putBoolean("downloadImages", downloadImages)
				.commit();
	}

	/** Schedules the alert check every 10 minutes. */
	public void startAlarm() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. Calling this again with a
		// matching PendingIntent replaces the earlier schedule.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + ALARM_INTERVAL, ALARM_INTERVAL, alarmIntent());
	}

	public void cancelArams() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent());
	}

	private PendingIntent alarmIntent() {
		// Request code 0 and the same explicit component give a matching PendingIntent on every
		// call. That is what lets cancelArams remove the alarm that startAlarm set.
		return PendingIntent.getBroadcast(this, 0, new Intent(this, AlertReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** The object saved in an app-private file, or null when there is none. */
	static Object readObject(Context context, String file) {
		try {
			// Any exception gives null, including a missing file, a saved class that no longer
			// matches or a truncated stream, so callers treat it as nothing saved.
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private void writeObject(String file, Object object) {
		try {
			// MODE_PRIVATE overwrites the file. A failure is only printed and is not reported to
			// the caller.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(file, MODE_PRIVATE));
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A client that several threads can use at once. Each response body is read in full before
	 * execute returns, so a response that the caller leaves unread does not hold its connection.
	 */
	static DefaultHttpClient newHttpClient() {
		DefaultHttpClient base = new DefaultHttpClient();
		// Reuses a default client's parameters and scheme registry, so only the connection manager
		// differs from a plain DefaultHttpClient.
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(base.getParams(),
				base.getConnectionManager().getSchemeRegistry()), base.getParams());
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) throws IOException {
				if (response.getEntity() != null) {
					// BufferedHttpEntity reads the whole body into memory here, which returns the
					// connection to the manager.
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}
			}
		});
		return client;
	}

	/** Shows its fragment while the tab is selected and keeps the same instance between visits. */
	private class TabListener implements ActionBar.TabListener {
		private final String mTag;
		private final Class<? extends Fragment> mClass;

		TabListener(String tag, Class<? extends Fragment> fragmentClass) {
			mTag = tag;
			mClass = fragmentClass;
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTag);
			if (fragment == null) {
				// The first selection creates the fragment inside android.R.id.content under its
				// tag. Later selections find it by that tag and attach it again.
				ft.add(android.R.id.content, Fragment.instantiate(MainActivity.this, mClass.getName()), mTag);
			} else {
				ft.attach(fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTag);
			// Detaching removes the view but keeps the instance in the fragment manager, which is
			// how onTabSelected finds it again.
			if (fragment != null) ft.detach(fragment);
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
