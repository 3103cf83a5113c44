/*
 * Robolectric tests of the search tab against the local price service: typed text brings
 * suggestions, picking one fills in the item's fields and loads a price chart, refresh reloads
 * both, and the downloaded icon replaces a placeholder. Failure cases cover answers that arrive
 * after the activity is destroyed, an icon URL that returns no image, and a stopped service. The
 * tests go through AppTest helpers such as type, show, text and waitFor, and read the chart back
 * through the fragment's private mLineChart field.
 */
package com.privovo.gw2.tradingpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.apache.http.conn.ManagedClientConnection;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends AppTest {

	/**
	 * Suggestion rows are TextViews reading "(level)name", built here with no parent view.
	 */
	private String suggestion(AutoCompleteTextView box, int position) {
		return ((TextView) box.getAdapter().getView(position, null, null)).getText().toString();
	}

	@Test
	public void threeLettersSuggestMatchingItems() throws Exception {
		AutoCompleteTextView box = type("mit");
		// Of the four matches for "mit", position 1 is the item each later "mit" test picks.
		assertEquals(4, box.getAdapter().getCount());
		assertEquals("(80)Mithril Greatsword", suggestion(box, 1));
	}

	@Test
	public void wildcardModeFindsTheMiddleOfANameIgnoringCase() throws Exception {
		// With mWildcardSearch on, "ORE" matches inside names and regardless of case, as in
		// "Charged Core".
		activity.mWildcardSearch = true;
		AutoCompleteTextView box = type("ORE");
		assertEquals(3, box.getAdapter().getCount());
		assertEquals("(0)Charged Core", suggestion(box, 0));
		assertEquals("(0)Orichalcum Ore", suggestion(box, 2));
	}

	@Test
	public void pickingAnItemShowsItsPrices() throws Exception {
		show("mit", 1);
		assertEquals("Mithril Greatsword", text(R.id.textVname).getText().toString());
		assertEquals(View.VISIBLE, text(R.id.textVname).getVisibility());
		assertEquals("80", text(R.id.textVitemLvlA).getText().toString());
		assertEquals("Exotic", text(R.id.textVrarityA).getText().toString());
		// textVmaxSaleA holds the buy-side price: the trends test shows the same 20 10 5 as this
		// item's buy price.
		assertEquals("25\uFFFC 43\uFFFC 10\uFFFC", text(R.id.textVminSaleA).getText().toString());
		assertEquals("20\uFFFC 10\uFFFC 5\uFFFC", text(R.id.textVmaxSaleA).getText().toString());
		// Sale and offer counts are shown in brackets.
		assertEquals("(312)", text(R.id.textVsaleCount).getText().toString());
		assertEquals("(87)", text(R.id.textVofferCount).getText().toString());
	}

	private LineChart waitForChart() throws Exception {
		// The chart counts as ready when its layout is visible and holds exactly one child, which
		// must be the GraphicalView.
		final LinearLayout chart = (LinearLayout) activity.findViewById(R.id.chart);
		waitFor(() -> chart.getVisibility() == View.VISIBLE && chart.getChildCount() == 1);
		assertTrue(chart.getChildAt(0) instanceof GraphicalView);
		return field(fragment("search"), "mLineChart");
	}

	@Test
	public void chartShowsTheFirstPageOfListings() throws Exception {
		show("mit", 1);
		LineChart chart = waitForChart();
		// The first page gives 10 points in each of the two series, though the service pages its
		// listings 50 at a time.
		assertEquals(10, chart.mDataset.getSeriesAt(0).getItemCount());
		assertEquals(10, chart.mDataset.getSeriesAt(1).getItemCount());
	}

	@Test
	public void historicalChartShowsThreePages() throws Exception {
		activity.mEnableHistorical = true;
		show("mit", 1);
		LineChart chart = waitForChart();
		// With mEnableHistorical set, each series holds 30 points, three times the single-page
		// count.
		assertEquals(30, chart.mDataset.getSeriesAt(0).getItemCount());
		assertEquals(30, chart.mDataset.getSeriesAt(1).getItemCount());
	}

	@Test
	public void chartPricesOnBothSidesOfOneGoldShareOneUnit() throws Exception {
		// The first suggestion for "mystic" is checked by AppTest's assertOneUnit once the chart
		// is ready.
		show("mystic", 0);
		waitForChart();
		assertOneUnit(field(fragment("search"), "mSelectedItem"));
	}

	@Test
	public void pricesAndChartThatComeAfterTheAppClosedAreDropped() throws Exception {
		// No assertion follows: requests are held on mHttpclient1's connections while the activity
		// is paused, stopped and destroyed, then released, and waitForTasks must return without
		// failing.
		ManagedClientConnection[] held = hold(activity.mHttpclient1);
		pick("mit", 1);
		controller.pause().stop().destroy();
		release(activity.mHttpclient1, held);
		waitForTasks();
	}

	@Test
	public void refreshLoadsTheItemAndChartAgain() throws Exception {
		show("orichalcum", 0);
		waitForChart();
		activity.findViewById(R.id.imageButtonRefresh).performClick();
		// Refresh first hides the name and disables its own button; waitFor then watches for the
		// button to be enabled again before the reloaded fields are checked.
		assertEquals(View.INVISIBLE, text(R.id.textVname).getVisibility());
		assertFalse(activity.findViewById(R.id.imageButtonRefresh).isEnabled());
		waitFor(() -> activity.findViewById(R.id.imageButtonRefresh).isEnabled());
		assertEquals(View.VISIBLE, text(R.id.textVname).getVisibility());
		assertEquals("Orichalcum Ingot", text(R.id.textVname).getText().toString());
		assertEquals("5\uFFFC 48\uFFFC", text(R.id.textVminSaleA).getText().toString());
		waitForChart();
	}

	@Test
	public void theDownloadedIconReplacesThePlaceholder() throws Exception {
		show("mit", 1);
		final ImageView icon = (ImageView) activity.findViewById(R.id.imageView1);
		// 0xFFFFA405 is the service's colour for rarity 5 with full alpha, so this pixel tells the
		// downloaded icon from the placeholder.
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(5, 5) == 0xFFFFA405);
		Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// The service's PNG is 32 pixels wide, so a width of 48 shows the bitmap was resized
		// before display.
		assertEquals(48, bitmap.getWidth());
	}

	@Test
	public void anIconThatIsNoImageLeavesThePlaceholder() throws Exception {
		// With invalid image data disallowed, Robolectric's BitmapFactory returns null for bytes
		// that are no image instead of a fake bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Item 1015's icon URL now points at its JSON, so the download gets text rather than a
		// PNG.
		activity.dbHelper.getWritableDatabase().execSQL("UPDATE items SET img = ? WHERE _id = 1015",
				new Object[] { "http://www.gw2spidy.com/api/v0.9/json/item/1015" });
		show("glob", 0);
		// Polls for up to 20 × 100 ms = 2 s, stopping early once a crash is recorded.
		for (int i = 0; i < 20 && crashes.isEmpty(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(crashes.toString(), crashes.isEmpty());
		assertFalse(((Item) field(fragment("search"), "mSelectedItem")).imgOK);
	}

	@Test
	public void anUnansweredRequestShowsACommunicationError() throws Exception {
		// With the service stopped the request gets no answer; finally starts it again on port 80
		// even when an assertion fails.
		service.stop();
		try {
			pick("mit", 0);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Communication error", shadowOf(dialog).getTitle().toString());
		} finally {
			service.start(80);
		}
	}
}
