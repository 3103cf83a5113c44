/*
 * Robolectric tests of the trends tab, fed by the local price service's item pages sorted by price
 * change. rows renders each list row as "name percent description+price", and waitForIcons polls
 * until every given item has imgOK set. One test checks the offer and then the sale ranking; the
 * other adds a trend to favorites through the long-press menu.
 */
package com.privovo.gw2.tradingpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TrendsTest extends AppTest {

	private List<String> rows() {
		ListView list = (ListView) activity.findViewById(R.id.listViewTrendingUp);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.fli_textViewName)).getText() + " "
					+ ((TextView) row.findViewById(R.id.textViewPct)).getText() + " "
					+ ((TextView) row.findViewById(R.id.fli_textView2)).getText()
					+ ((TextView) row.findViewById(R.id.fli_textViewBuy)).getText());
		}
		return rows;
	}

	private void waitForIcons(final List<ItemWithTrend> items) throws Exception {
		waitFor(() -> {
			for (Item item : items) {
				if (!item.imgOK) return false;
			}
			return true;
		});
	}

	@Test
	public void showsTheMostRisenAndFallenByOfferThenBySale() throws Exception {
		selectTab(2);
		// Six rows: the three largest rises, highest first, then the three largest falls, largest
		// first (18, 14, 13, then -15, -14, -12).
		waitFor(() -> activity.mTrendingOfferItems.size() == 6);
		assertEquals("[Vial of Powerful Blood 18% buy: 51\uFFFC 5\uFFFC, Mithril Dagger 14% buy: 29\uFFFC 80\uFFFC, "
				+ "Chunk of Ancient Ambergris 13% buy: 7\uFFFC 1\uFFFC 25\uFFFC, Powerful Venom Sac -15% buy: 9\uFFFC 80\uFFFC, "
				+ "Legendary Insignia of Storms -14% buy: 1420\uFFFC 51\uFFFC 20\uFFFC, Mithril Greatsword -12% buy: 20\uFFFC 10\uFFFC 5\uFFFC]",
				rows().toString());
		waitForIcons(activity.mTrendingOfferItems);

		activity.findViewById(R.id.radioSale).performClick();
		// Besides six sale items, the wait needs radioOffer enabled again before the rows are
		// read.
		waitFor(() -> activity.mTrendingSaleItems.size() == 6 && activity.findViewById(R.id.radioOffer).isEnabled());
		assertEquals("sale", activity.mTrendsBy);
		assertEquals("[Superior Sigil of Fire 15% sell: 4\uFFFC 87\uFFFC 12\uFFFC, Legendary Insignia of Storms 14% sell: 1542\uFFFC 5\uFFFC 12\uFFFC, "
				+ "Pile of Silky Sand 13% sell: 8\uFFFC, Chunk of Ancient Ambergris -15% sell: 7\uFFFC 45\uFFFC 12\uFFFC, "
				+ "Ascended Scarf of Swiftness -13% sell: 45\uFFFC 12\uFFFC 5\uFFFC, Vial of Powerful Blood -12% sell: 54\uFFFC 21\uFFFC]",
				rows().toString());
		waitForIcons(activity.mTrendingSaleItems);
	}

	@Test
	public void aTrendIsAddedToFavorites() throws Exception {
		selectTab(2);
		waitFor(() -> activity.mTrendingOfferItems.size() == 6);
		ListView list = (ListView) activity.findViewById(R.id.listViewTrendingUp);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		clickAction(fragment("trends"), R.id.cm_addtofavorites);
		assertEquals(1, activity.mItems.size());
		assertEquals("Mithril Dagger", activity.mItems.get(0).getName());
		// 2980 copper is the row's buy price, 29 silver and 80 copper.
		assertEquals(2980, activity.mItems.get(0).getMax_offer_unit_price());
		// The probe Item has only the id 1004 set, so this check relies on Item equality ignoring
		// its name and other fields.
		assertTrue(((List<?>) MainActivity.readObject(activity, MainActivity.FAVORITES_FILE)).contains(new Item(1004, "", 0, 0, "")));
	}
}
