package com.privovo.gw2.tradingpost;

/**
 * An item with the percentage change in its offer price over the last hour.
 */
public class ItemWithTrend extends Item{
	
	private int mOfferPriceChangeLastHour=0;

	public ItemWithTrend(Integer id, String name, int rarity, int level, String img,int offerChange) {
		super(id, name, rarity, level, img);
		mOfferPriceChangeLastHour=offerChange;
	}

	public int getmOfferPriceChangeLastHour() {
		return mOfferPriceChangeLastHour;
	}

	public void setmOfferPriceChangeLastHour(int mOfferPriceChangeLastHour) {
		this.mOfferPriceChangeLastHour = mOfferPriceChangeLastHour;
	}
	
	/**
	 * Zero counts as a rise and is shown in green; negative values are shown in red, with the
	 * minus sign left in.
	 */
	public String getStyledPriceChangeLastHour(){
		String res = mOfferPriceChangeLastHour >= 0? "<font color='green'>"+mOfferPriceChangeLastHour+"%</font>"
								 : "<font color='red'>"+mOfferPriceChangeLastHour+"%</font>";
		return res;
	}

}
