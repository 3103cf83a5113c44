/*
 * Runs the whole app to test MainActivity's tabs and the favourite actions that reach it. These
 * are the star and the long press on the Search screen, and the info, chart, delete and alert
 * actions of a long-pressed favourite. Most tests also check storage, either by reading the saved
 * file or by building a second MainActivity that loads what the first one wrote.
 */
package com.privovo.gw2.tradingpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.List;

import org.achartengine.GraphicalActivity;
import org.achartengine.GraphicalView;
import org.apache.http.conn.ManagedClientConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

	@Test
	public void startsWithFourTabsOnTheSearchScreen() {
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(4, bar.getTabCount());
		String[] names = { "Search", "Favorites", "Trends", "Notifications" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], bar.getTabAt(i).getText());
		}
		assertEquals(0, bar.getSelectedNavigationIndex());
		// Search is tab 0 and is selected at start, so its fragment exists before the test chooses
		// any tab.
		assertTrue(fragment("search").isVisible());
		assertTrue(activity.findViewById(R.id.autoCompleteItems).isShown());
	}

	@Test
	public void eachTabShowsItsScreenAndKeepsItsFragment() {
		Fragment search = fragment("search");
		String[] tags = { "favorites", "trends", "notifications" };
		int[] views = { R.id.favoritesList, R.id.listViewTrendingUp, R.id.listView1 };
		for (int i = 0; i < tags.length; i++) {
			selectTab(i + 1);
			assertTrue(fragment(tags[i]).isVisible());
			assertFalse(search.isVisible());
			assertTrue(activity.findViewById(views[i]).isShown());
		}
		selectTab(0);
		// The same instance comes back, because unselecting the tab only detached it.
		assertSame(search, fragment("search"));
		assertTrue(search.isVisible());
	}

	private int starColour() {
		ImageView star = (ImageView) activity.findViewById(R.id.imageViewFavBtn);
		// Samples one pixel of the star's bitmap, whose colour tells whether the item is a
		// favourite.
		return ((BitmapDrawable) star.getDrawable()).getBitmap().getPixel(16, 16);
	}

	@Test
	public void theStarAddsAndRemovesAFavoriteThatOutlivesARestart() throws Exception {
		show("glob", 0);
		// The chart task fills the item's lists on its own thread; saving it meanwhile would race.
		waitForTasks();
		// One click changes the star's colour and adds the item, and the second click below
		// restores the colour.
		assertEquals(0xFF808080, starColour());
		activity.findViewById(R.id.imageViewFavBtn).performClick();
		assertEquals(0xFFFFD700, starColour());
		assertEquals("Glob of Ectoplasm", activity.mItems.get(0).getName());

		// A new activity reads the favourites file in onCreate, so this shows the click saved the
		// item together with its prices.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1, restarted.mItems.size());
		assertEquals(2241, restarted.mItems.get(0).getMin_sale_unit_price());

		activity.findViewById(R.id.imageViewFavBtn).performClick();
		assertEquals(0xFF808080, starColour());
		// After the second click the file holds an empty list rather than nothing, so readObject
		// returns a list.
		assertTrue(((List<?>) MainActivity.readObject(activity, MainActivity.FAVORITES_FILE)).isEmpty());
	}

	@Test
	public void longPressOnTheItemAddsItToFavorites() throws Exception {
		show("glob", 0);
		waitForTasks();
		activity.findViewById(R.id.itemInfoContainer).performLongClick();
		// The long press opens the search fragment's contextual action bar, and its add action
		// both adds the item and saves it.
		clickAction(fragment("search"), R.id.cm_addtofavorites);
		assertEquals(1, activity.mItems.size());
		assertEquals(1, ((List<?>) MainActivity.readObject(activity, MainActivity.FAVORITES_FILE)).size());
	}

	private ListView openFavorites() throws Exception {
		final Item favorite = new Item(1019, "Charged Lodestone", 3, 0, "http://render.guildwars2.com/file/1019.png");
		favorite.setImgBytes(placeholderIcon());
		activity.mItems.add(favorite);
		selectTab(1);
		// 11420 copper is this item's lowest sale price. Waiting for it, the end of the update and
		// the icon means the row is complete.
		waitFor(() -> favorite.getMin_sale_unit_price() == 11420 && !favorite.isPriceBeeingUpdated && favorite.imgOK);
		return (ListView) activity.findViewById(R.id.favoritesList);
	}

	private void longPress(ListView list, int position) {
		// Calls the list's long-click listener directly with a freshly built row, as a long press
		// on that position would.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void favoriteInfoShowsTheItemsDetails() throws Exception {
		ListView list = openFavorites();
		longPress(list, 0);
		clickAction(fragment("favorites"), R.id.cab_action_info);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Item Details", shadowOf(dialog).getTitle().toString());
		assertEquals("Charged Lodestone", ((TextView) dialog.findViewById(R.id.textVname)).getText().toString());
		assertEquals("Masterwork", ((TextView) dialog.findViewById(R.id.textVrarityA)).getText().toString());
		// 11420 copper shows as 1 gold, 14 silver and 20 copper.
		assertEquals("1\uFFFC 14\uFFFC 20\uFFFC", ((TextView) dialog.findViewById(R.id.textVminSaleA)).getText().toString());
		assertEquals("(3124)", ((TextView) dialog.findViewById(R.id.textVofferCount)).getText().toString());
	}

	@Test
	public void favoriteChartOpensTheChartScreen() throws Exception {
		ListView list = openFavorites();
		longPress(list, 0);
		clickAction(fragment("favorites"), R.id.cab_action_chart);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GraphicalActivity.class.getName(), intent.getComponent().getClassName());
		GraphicalActivity chart = Robolectric.buildActivity(GraphicalActivity.class, intent).setup().get();
		GraphicalView view = (GraphicalView) ((android.view.ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view.isShown());
		// The chart screen draws the item's lists, so they must share one price unit, as
		// assertOneUnit checks.
		assertOneUnit(activity.mItems.get(0));
	}

	@Test
	public void favoriteDeleteRemovesAndSaves() throws Exception {
		ListView list = openFavorites();
		// Saving first puts the favourite in the file, so the empty list read after deleting shows
		// that the delete saved.
		activity.serialiseFavorites();
		longPress(list, 0);
		clickAction(fragment("favorites"), R.id.cab_action_delete);
		assertTrue(activity.mItems.isEmpty());
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(((List<?>) MainActivity.readObject(activity, MainActivity.FAVORITES_FILE)).isEmpty());
	}

	@Test
	public void deletingAFavoriteWhileThePricesLoadLeavesTheOthersRight() throws Exception {
		final Item first = new Item(1019, "Charged Lodestone", 3, 0, "http://render.guildwars2.com/file/1019.png");
		final Item second = new Item(1015, "Glob of Ectoplasm", 4, 0, "http://render.guildwars2.com/file/1015.png");
		first.setImgBytes(placeholderIcon());
		second.setImgBytes(placeholderIcon());
		activity.mItems.add(first);
		activity.mItems.add(second);
		// Holding the client's connections keeps the first price request waiting, so the delete
		// happens while that request is in flight.
		ManagedClientConnection[] held = hold(activity.mHttpclient1);
		selectTab(1);
		waitFor(() -> first.isPriceBeeingUpdated);
		longPress((ListView) activity.findViewById(R.id.favoritesList), 0);
		clickAction(fragment("favorites"), R.id.cab_action_delete);
		release(activity.mHttpclient1, held);
		waitFor(() -> second.getMin_sale_unit_price() != 0 && !second.isPriceBeeingUpdated);
		// After the list shifts, the second item still gets its own prices, 2241 and 2205.
		assertEquals(2241, second.getMin_sale_unit_price());
		assertEquals(2205, second.getMax_offer_unit_price());
	}

	@Test
	public void anAlertAddedFromFavoritesOutlivesARestart() throws Exception {
		ListView list = openFavorites();
		longPress(list, 0);
		clickAction(fragment("favorites"), R.id.cab_action_notification);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add Notification", shadowOf(dialog).getTitle().toString());
		// The dialog proposes one copper below the 11420 lowest sale price, so the copper box
		// shows 19 and the saved target is 11419.
		assertEquals("19", ((TextView) dialog.findViewById(R.id.editTextCopper)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1, restarted.mItemsConditions.size());
		ItemCondition alert = restarted.mItemsConditions.get(0);
		// SPLT is the check that AlertReceiver.holds compares with min_sale_unit_price.
		assertEquals("SPLT", alert.getCheckType());
		assertEquals(11419, alert.getTargetPrice());
		assertEquals("Charged Lodestone", alert.mItem.getName());
	}
}
