/*
 * Holds one trading post item as it passes between the database, the screens and the saved
 * favourites. The constructor sets the database fields, and setters fill the trading figures after
 * a price request. Other code reads and writes the public flags and chart lists directly. Because
 * the class is Serializable, a saved favourite keeps its last prices, icon bytes and chart data.
 * Equality uses data_id alone, so a freshly built copy finds the saved favourite in a list.
 */
package com.privovo.gw2.tradingpost;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A trading post item: its database fields, its current trading figures (prices in copper), its
 * icon and its chart data. Two items are equal when they have the same data_id.
 */
public class Item implements Serializable {

	/**
	 * Indexed by the rarity code 0 to 7. getRarity_word throws ArrayIndexOutOfBoundsException for
	 * any code outside that range.
	 */
	private static final String[] RARITY_WORDS = { "Junk", "Basic", "Fine", "Masterwork", "Rare",
			"Exotic", "Ascended", "Legendary" };

	private Integer data_id;
	private String name;
	private int rarity;
	private int level;
	private String img;

	private int sale_availability;
	private int offer_availability;
	private int min_sale_unit_price;
	private int max_offer_unit_price;
	/**
	 * Starts false, and only setOK changes it.
	 */
	private boolean ok = false;

	public boolean imgOK = false;
	private byte[] imgBytes;
	public boolean isPriceBeeingUpdated = false;
	public boolean isImgBeeingUpdated = false;

	public List<Date> mSellDates = new ArrayList<Date>();
	public List<Date> mBuyDates = new ArrayList<Date>();
	public List<Double> mSellPrices = new ArrayList<Double>();
	public List<Double> mBuyPrices = new ArrayList<Double>();
	public double mMaxSellPrice = 0;
	public double mMinSellPrice = 0;
	public double mMaxBuyPrice = 0;
	public double mMinBuyPrice = 0;

	public Item(Integer data_id, String name, int rarity, int level, String img) {
		this.data_id = data_id;
		this.name = name;
		this.rarity = rarity;
		this.level = level;
		this.img = img;
	}

	/**
	 * A copper price as HTML with the coin images: 20507 gives 2 gold, 5 silver and 7 copper, and
	 * leading zero units are dropped.
	 */
	public static String priceToImgVisual(int price) {
		int[] gsc = ItemCondition.getGoldSilverCopper(price);
		// Borrows ItemCondition's formatting through a throwaway condition whose item is null. For
		// example, 503 becomes 5 silver and 3 copper.
		return new ItemCondition("", gsc[0], gsc[1], gsc[2], 0, null).getTargetPriceToImgVisual();
	}

	public String getRarity_word() {
		return RARITY_WORDS[rarity];
	}

	public Integer getData_id() {
		return data_id;
	}

	public String getName() {
		return name;
	}

	public int getRarity() {
		return rarity;
	}

	public int getLevel() {
		return level;
	}

	public String getImg() {
		return img;
	}

	public int getSale_availability() {
		return sale_availability;
	}

	public void setSale_availability(int sale_availability) {
		this.sale_availability = sale_availability;
	}

	public int getOffer_availability() {
		return offer_availability;
	}

	public void setOffer_availability(int offer_availability) {
		this.offer_availability = offer_availability;
	}

	public int getMin_sale_unit_price() {
		return min_sale_unit_price;
	}

	public void setMin_sale_unit_price(int min_sale_unit_price) {
		this.min_sale_unit_price = min_sale_unit_price;
	}

	public int getMax_offer_unit_price() {
		return max_offer_unit_price;
	}

	public void setMax_offer_unit_price(int max_offer_unit_price) {
		this.max_offer_unit_price = max_offer_unit_price;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOK(boolean ok) {
		this.ok = ok;
	}

	public void setImgOK(boolean imgOK) {
		this.imgOK = imgOK;
	}

	public byte[] getImgBytes() {
		return imgBytes;
	}

	public void setImgBytes(byte[] imgBytes) {
		this.imgBytes = imgBytes;
	}

	@Override
	public int hashCode() {
		// Must agree with equals: items with equal ids give equal hashes, and a null id gives 0.
		return (data_id == null) ? 0 : data_id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Item))
			return false;
		Item other = (Item) obj;
		// Two items with null ids count as equal.
		return (data_id == null) ? other.data_id == null : data_id.equals(other.data_id);
	}
}
