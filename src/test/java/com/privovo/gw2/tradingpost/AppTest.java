package com.privovo.gw2.tradingpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import gw2spidy.PriceService;

/** Starts the price-service stand-in once for the whole run, and the app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static PriceService service;

	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	/** What other threads threw and nothing caught: on a device each would end the app. */
	protected final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	@Before
	public void startApp() throws Exception {
		synchronized (AppTest.class) {
			if (service == null) {
				service = new PriceService(Paths.get("stubs/gw2spidy/items.tsv"));
				service.start(80);
				Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
			}
		}
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits until the tasks started so far have finished and shown their results. */
	protected void waitForTasks() throws Exception {
		final boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}

			protected void onPostExecute(Void none) {
				done[0] = true;
			}
		}.execute();
		waitFor(() -> done[0]);
	}

	/** Takes both connections that a client may open to the price service, so its requests wait. */
	protected ManagedClientConnection[] hold(DefaultHttpClient client) throws Exception {
		HttpRoute route = new HttpRoute(new HttpHost("www.gw2spidy.com"));
		ClientConnectionManager manager = client.getConnectionManager();
		return new ManagedClientConnection[] { manager.requestConnection(route, null).getConnection(5, TimeUnit.SECONDS),
				manager.requestConnection(route, null).getConnection(5, TimeUnit.SECONDS) };
	}

	protected void release(DefaultHttpClient client, ManagedClientConnection[] held) {
		for (ManagedClientConnection connection : held) {
			client.getConnectionManager().releaseConnection(connection, 0, TimeUnit.SECONDS);
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected void selectTab(int index) {
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(index));
		idle();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T fragment(String tag) {
		return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	protected TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	/** Types into the search box as a user does, until the suggestions come. */
	protected AutoCompleteTextView type(String typed) throws Exception {
		final AutoCompleteTextView box = (AutoCompleteTextView) activity.findViewById(R.id.autoCompleteItems);
		box.requestFocus();
		shadowOf(activity).setCurrentFocus(box);
		box.setText(typed);
		waitFor(() -> box.getAdapter().getCount() > 0);
		return box;
	}

	/** Types and picks the suggestion at that position. */
	protected void pick(String typed, int position) throws Exception {
		AutoCompleteTextView box = type(typed);
		box.showDropDown();
		idle();
		box.setListSelection(position);
		idle();
		box.performCompletion();
	}

	/** Picks an item and waits until its prices are shown. */
	protected void show(String typed, int position) throws Exception {
		pick(typed, position);
		waitFor(() -> activity.findViewById(R.id.imageButtonRefresh).isEnabled());
	}

	/** The icon bytes that an item without a downloaded icon carries. */
	static byte[] placeholderIcon() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
		return png.toByteArray();
	}

	/** The item's chart prices and bounds are in one unit: no price is half as much again as another. */
	static void assertOneUnit(Item item) {
		List<Double> prices = new ArrayList<Double>(item.mSellPrices);
		prices.addAll(item.mBuyPrices);
		assertTrue(prices.toString(), Collections.max(prices) < 1.5 * Collections.min(prices));
		assertEquals(Collections.min(item.mSellPrices), item.mMinSellPrice, 0);
		assertEquals(Collections.max(item.mSellPrices), item.mMaxSellPrice, 0);
		assertEquals(Collections.min(item.mBuyPrices), item.mMinBuyPrice, 0);
		assertEquals(Collections.max(item.mBuyPrices), item.mMaxBuyPrice, 0);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/** Clicks an action of the contextual action bar that a long press opened in that fragment. */
	protected void clickAction(Fragment fragment, int itemId) throws Exception {
		ActionMode mode = field(fragment, "mActionMode");
		mode.getMenu().performIdentifierAction(itemId, 0);
		idle();
	}
}
