package com.privovo.gw2.tradingpost;

/**
 * An item with the percentage change over the last hour in the price that the trends are sorted
 * by, offer or sale.
 */
public class ItemWithTrend extends Item{
	
	private int mPriceChangeLastHour=0;

	public ItemWithTrend(Integer id, String name, int rarity, int level, String img,int priceChange) {
		super(id, name, rarity, level, img);
		mPriceChangeLastHour=priceChange;
	}

	public int getPriceChangeLastHour() {
		return mPriceChangeLastHour;
	}

	public void setPriceChangeLastHour(int priceChangeLastHour) {
		mPriceChangeLastHour = priceChangeLastHour;
	}
	
	/**
	 * Zero counts as a rise and is shown in green; negative values are shown in red, with the
	 * minus sign left in.
	 */
	public String getStyledPriceChangeLastHour(){
		return mPriceChangeLastHour >= 0? "<font color='green'>"+mPriceChangeLastHour+"%</font>"
								 : "<font color='red'>"+mPriceChangeLastHour+"%</font>";
	}

}
