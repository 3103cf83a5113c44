/*
 * Tests the Favorites tab against the price service. Opening the tab refreshes each saved item's
 * prices, chart data and icon. An item the service lacks, or one whose icon is not an image,
 * leaves the other favourites unaffected.
 */
package com.privovo.gw2.tradingpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

public class FavoritesTest extends AppTest {

	@Test
	public void favoritesTabRefreshesPricesChartDataAndIcons() throws Exception {
		final Item saved = new Item(1015, "Glob of Ectoplasm", 4, 0, "http://render.guildwars2.com/file/1015.png");
		saved.setImgBytes(placeholderIcon());
		activity.mItems.add(saved);
		selectTab(1);
		// Waits for the lowest sale price, the end of the price update and a decoded icon
		// together, since they arrive on background threads.
		waitFor(() -> saved.getMin_sale_unit_price() == 2241 && !saved.isPriceBeeingUpdated && saved.imgOK);
		assertEquals(2205, saved.getMax_offer_unit_price());
		assertEquals(10, saved.mSellDates.size());
		assertEquals(10, saved.mBuyPrices.size());

		ListView list = (ListView) activity.findViewById(R.id.favoritesList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Glob of Ectoplasm", ((TextView) row.findViewById(R.id.fli_textViewName)).getText().toString());
		// 2205 copper shows as 22 silver and 5 copper, each coin image appearing as the object
		// replacement character.
		assertEquals("22\uFFFC 5\uFFFC", ((TextView) row.findViewById(R.id.fli_textViewBuy)).getText().toString());
		assertEquals("22\uFFFC 41\uFFFC", ((TextView) row.findViewById(R.id.fli_textViewSell)).getText().toString());
		assertTrue(saved.getImgBytes().length > 0);
	}

	@Test
	public void aFavoriteThatTheServiceNoLongerHasDoesNotStopTheOthers() throws Exception {
		Item gone = new Item(999, "Retired Item", 1, 0, "http://render.guildwars2.com/file/999.png");
		gone.setImgBytes(placeholderIcon());
		final Item saved = new Item(1015, "Glob of Ectoplasm", 4, 0, "http://render.guildwars2.com/file/1015.png");
		saved.setImgBytes(placeholderIcon());
		activity.mItems.add(gone);
		activity.mItems.add(saved);
		selectTab(1);
		waitFor(() -> saved.getMin_sale_unit_price() == 2241 && !saved.isPriceBeeingUpdated);
		// The service has no id 999, so that item's update flag stays set while the item after it
		// is still filled.
		assertTrue(gone.isPriceBeeingUpdated);
	}

	@Test
	public void anIconThatIsNoImageDoesNotStopTheOthers() throws Exception {
		// With invalid data disallowed, decoding what this icon URL returns fails, as a download
		// of a non-image would on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Item broken = new Item(1019, "Charged Lodestone", 3, 0, "http://www.gw2spidy.com/api/v0.9/json/item/1019");
		broken.setImgBytes(placeholderIcon());
		final Item saved = new Item(1015, "Glob of Ectoplasm", 4, 0, "http://render.guildwars2.com/file/1015.png");
		saved.setImgBytes(placeholderIcon());
		activity.mItems.add(broken);
		activity.mItems.add(saved);
		selectTab(1);
		waitFor(() -> saved.imgOK);
		assertFalse(broken.imgOK);
		// crashes gathers uncaught exceptions from other threads, so an empty list shows the
		// failed decode was handled.
		assertTrue(crashes.toString(), crashes.isEmpty());
	}
}
