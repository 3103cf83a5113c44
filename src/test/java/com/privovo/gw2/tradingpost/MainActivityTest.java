package com.privovo.gw2.tradingpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;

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
		assertTrue(fragment("search").isVisible());
		assertTrue(activity.findViewById(R.id.autoCompleteItems).isShown());
	}
}
