/*
 * Unit tests of Item and AlertReceiver.holds that need no running activity. They cover price
 * formatting, rarity words, identity by data_id, and the point at which each alert condition
 * starts to hold.
 */
package com.privovo.gw2.tradingpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ItemTest {

	@Test
	public void pricesShowOnlyTheCoinsFromTheLargestNonZeroOne() {
		// 20007 copper is 2 gold, 0 silver and 7 copper. A zero unit in the middle stays, and only
		// leading zero units are dropped.
		assertEquals("2<img src=\"gold_icon\"> 0<img src=\"silver_icon\"> 7<img src=\"copper_icon\">",
				Item.priceToImgVisual(20007));
		assertEquals("5<img src=\"silver_icon\"> 3<img src=\"copper_icon\">", Item.priceToImgVisual(503));
		assertEquals("8<img src=\"copper_icon\">", Item.priceToImgVisual(8));
	}

	@Test
	public void rarityCodesGiveTheGamesWords() {
		String[] words = { "Junk", "Basic", "Fine", "Masterwork", "Rare", "Exotic", "Ascended", "Legendary" };
		for (int code = 0; code < words.length; code++) {
			assertEquals(words[code], new Item(1, "x", code, 0, "").getRarity_word());
		}
	}

	@Test
	public void itemsAreTheSameByIdAlone() {
		Item favorite = new Item(1015, "Glob of Ectoplasm", 4, 0, "a");
		favorite.setMin_sale_unit_price(2241);
		Item fromDatabase = new Item(1015, "Glob of Ectoplasm", 4, 0, "b");
		assertEquals(favorite, fromDatabase);
		assertEquals(favorite.hashCode(), fromDatabase.hashCode());
		assertNotEquals(favorite, new Item(1016, "Glob of Ectoplasm", 4, 0, "a"));
		List<Item> favorites = new ArrayList<Item>();
		favorites.add(favorite);
		// remove uses equals, so a copy with another icon URL and no prices still removes the
		// saved favourite.
		assertTrue(favorites.remove(fromDatabase));
	}

	@Test
	public void alertConditionsHoldOnlyPastTheirTarget() throws Exception {
		Item item = new Item(1, "x", 1, 0, "");
		JSONObject result = new JSONObject(
				"{\"min_sale_unit_price\": 500, \"max_offer_unit_price\": 400, \"sale_availability\": 30, \"offer_availability\": 20}");
		// The condition arguments are gold, silver and copper, then a count. 5 silver and 1 copper
		// is 501, above the 500 sale price, so SPLT holds; a target equal to 500 does not.
		assertTrue(AlertReceiver.holds(new ItemCondition("SPLT", 0, 5, 1, 0, item), result));
		assertFalse(AlertReceiver.holds(new ItemCondition("SPLT", 0, 5, 0, 0, item), result));
		// 399 is below the 400 best offer, so BPGT holds, while a target of exactly 400 does not.
		assertTrue(AlertReceiver.holds(new ItemCondition("BPGT", 0, 3, 99, 0, item), result));
		assertFalse(AlertReceiver.holds(new ItemCondition("BPGT", 0, 4, 0, 0, item), result));
		// The counts compare the same way: 30 listings exceed 29 but not 30.
		assertTrue(AlertReceiver.holds(new ItemCondition("SGT", 0, 0, 0, 29, item), result));
		assertFalse(AlertReceiver.holds(new ItemCondition("SGT", 0, 0, 0, 30, item), result));
		assertTrue(AlertReceiver.holds(new ItemCondition("DGT", 0, 0, 0, 19, item), result));
		assertFalse(AlertReceiver.holds(new ItemCondition("DGT", 0, 0, 0, 20, item), result));
	}
}
