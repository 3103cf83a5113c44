/*
 * Holds three fixed sell dates and matching prices in parallel lists; index i of each list forms
 * one sample point.
 */
package com.privovo.gw2.tradingpost;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestItem {
	
	public List<Date> mSellDates = new ArrayList<Date>();
	public List<Double> mSellPrices = new ArrayList<Double>();
	
	public TestItem() {
		
		// Deprecated Date constructor: year counts from 1900, month from zero.
		mSellDates.add(new Date(95, 0, 1));
		mSellDates.add(new Date(95, 3, 1));
		mSellDates.add(new Date(95, 6, 1));
		
		mSellPrices.add(10.0);
		mSellPrices.add(6.0);
		mSellPrices.add(12.0);
		
		
	}
	

}
