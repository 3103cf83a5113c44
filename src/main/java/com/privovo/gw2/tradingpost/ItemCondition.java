/*
 * Keeps one alert rule for an item: a target price stored as separate gold, silver and copper
 * parts, an offer or sale count, a check type code and an enabled flag. The price is turned into
 * total copper (1 gold = 100 silver = 10000 copper) by getTargetPrice, and back into parts by the
 * static getGoldSilverCopper. The price is also shown as text or as HTML with coin icons. equals
 * and hashCode use every field except mEnabled, so turning a condition on or off does not change
 * its identity.
 */
package com.privovo.gw2.tradingpost;

import java.io.Serializable;

public class ItemCondition implements Serializable{

	int mGoldTarget;
	int mSilverTarget;
	int mCopperTarget;
	int mOfferOrSaleTarget;
	/**
	 * A null check type passed to the constructor makes getCheckTypeDescription and isPurpuseFull
	 * throw a NullPointerException, because both call equalsIgnoreCase on it.
	 */
	String mCheckType="";
	Item mItem;
	/**
	 * Left out of equals, hashCode and toString.
	 */
	boolean mEnabled;
	
	public ItemCondition(String checkType, int g, int s, int c, int offer, Item item) {
		mGoldTarget = g;
		mSilverTarget = s;
		mCopperTarget = c;
		mOfferOrSaleTarget = offer;
		mCheckType = checkType;
		mItem = item;
		mEnabled=true; // By default enabled.
	}
	
	
	/**
	 * Starts at the largest non-zero unit, and prints every smaller unit even when it is zero. For
	 * example, 0g 5s 0c gives "5" plus the silver icon followed by "0" plus the copper icon.
	 */
	public String getTargetPriceToImgVisual(){
		String visPrice;
		if(mGoldTarget > 0){
			visPrice = mGoldTarget +"<img src=\"gold_icon\"> " +mSilverTarget+"<img src=\"silver_icon\"> " +mCopperTarget+"<img src=\"copper_icon\">";
		}else{
			if(mSilverTarget > 0){
				visPrice = mSilverTarget+"<img src=\"silver_icon\"> " +mCopperTarget+"<img src=\"copper_icon\">";
			}else{
				visPrice = mCopperTarget+"<img src=\"copper_icon\">";
			}
		}
		return visPrice;
	}

	/**
	 * Codes are matched case-insensitively. An unknown code gives an empty string, so the caller's
	 * text has no comparison prefix.
	 */
	public String getCheckTypeDescription(){
		String desc = "";
		if(mCheckType.equalsIgnoreCase("SPLT"))
			desc = "sell price < ";
		if(mCheckType.equalsIgnoreCase("BPGT"))
			desc = "buy price > ";
		if(mCheckType.equalsIgnoreCase("SGT"))
			desc = "supply > ";
		if(mCheckType.equalsIgnoreCase("DGT"))
			desc = "demand > ";
		
		return desc;
	}

	public String getCheckType() {
		return mCheckType;
	}

	@Override
	public String toString() {
		return "ItemCondition [mGoldTarget=" + mGoldTarget + ", mSilverTarget="
				+ mSilverTarget + ", mCopperTarget=" + mCopperTarget
				+ ", mOfferOrSaleTarget=" + mOfferOrSaleTarget
				+ ", mCheckType=" + mCheckType + ", mItem=" + mItem + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mCheckType == null) ? 0 : mCheckType.hashCode());
		result = prime * result + mCopperTarget;
		result = prime * result + mGoldTarget;
		result = prime * result + ((mItem == null) ? 0 : mItem.hashCode());
		result = prime * result + mOfferOrSaleTarget;
		result = prime * result + mSilverTarget;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ItemCondition other = (ItemCondition) obj;
		if (mCheckType == null) {
			if (other.mCheckType != null)
				return false;
		} else if (!mCheckType.equals(other.mCheckType))
			return false;
		if (mCopperTarget != other.mCopperTarget)
			return false;
		if (mGoldTarget != other.mGoldTarget)
			return false;
		if (mItem == null) {
			if (other.mItem != null)
				return false;
		} else if (!mItem.equals(other.mItem))
			return false;
		if (mOfferOrSaleTarget != other.mOfferOrSaleTarget)
			return false;
		if (mSilverTarget != other.mSilverTarget)
			return false;
		return true;
	}

	/**
	 * Returns true if the condition has a target to check: a non-zero price,
	 * or a non-zero offer/sale count for checks that are not price checks.
	 */
	public boolean isPurpuseFull(){
		// Price checks (SPLT, BPGT) count only when some price part is non-zero. Any other code
		// also counts when the offer or sale target is non-zero.
		return (mGoldTarget != 0) || (mSilverTarget !=0) || (mCopperTarget != 0) ||
				(!mCheckType.equalsIgnoreCase("SPLT") && !mCheckType.equalsIgnoreCase("BPGT") && mOfferOrSaleTarget != 0);
	}
	
	public void toggleEnabled(){
		if(mEnabled){
			mEnabled = false;
		}else{
			mEnabled = true;
		}
	}
	
	public int getTargetPrice(){
		// Total in copper, for example 2g 3s 4c gives 20000 + 300 + 4 = 20304.
		return mGoldTarget*10000 +mSilverTarget*100 + mCopperTarget;
	}
	
	public String getTargetPriceTxt(){
		return mGoldTarget+"g"+ mSilverTarget+"s"+mCopperTarget+"c";
	}
	
	/**
	 * Inverse of getTargetPrice: 20304 gives {2, 3, 4}, 450 gives {0, 4, 50} and 0 gives {0, 0,
	 * 0}. A negative price falls into the price < 100 branch and comes back as negative copper.
	 */
	public static int[] getGoldSilverCopper(int price){
		int[] gsc = {0,0,0};
		if(price != 0){
			if(price >= 10000){
				int gold = price/10000;
				int silverAndCopper = price%10000;
				int silver = (silverAndCopper)/100;
				int copper = (silverAndCopper)%100;
				gsc[0] = gold;
				gsc[1] = silver;
				gsc[2] = copper;
			}else if (price < 10000 && price >=100) {
				int silver = price/100;
				int copper = price%100;
				gsc[1] = silver;
				gsc[2] = copper;
			}else if(price < 100){
				gsc[2] = price;
			}
		}

		
		return gsc;
		
	}

}
