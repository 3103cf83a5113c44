package com.privovo.gw2.tradingpost;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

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

	@Before
	public void startApp() throws Exception {
		synchronized (AppTest.class) {
			if (service == null) {
				service = new PriceService(Paths.get("stubs/gw2spidy/items.tsv"));
				service.start(80);
				Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
			}
		}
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
