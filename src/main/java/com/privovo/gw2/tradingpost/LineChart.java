/*
 * Builds an AChartEngine time chart of an item's sell and buy price history. createView returns an
 * embeddable view and execute returns an intent that opens the chart; the two differ only in text
 * size. Both reuse the same dataset and renderer fields, so each call first removes the two series
 * and two renderers left by the previous call. The Y range comes from the combined minimum and
 * maximum prices. The X range and pan limits come from the first and last sell dates only.
 */
package com.privovo.gw2.tradingpost;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart{

  protected static final String TAG = "LineChart";

  /**
   * Shared by createView and execute and kept across calls, so series and renderers must be added
   * and removed in pairs.
   */
  XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

  XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

 

  /**
   * Padding in milliseconds, because it is added to Date.getTime values, placed before the first
   * and after the last sell date in the pan limits.
   */
  private  static final double THREEDAYS = 2.439E08;

  public String getName(){
	  return "Sales growth";
  }
  
  public String getDesc() {
    return "The sales growth across several years (time chart)";
  }

  public GraphicalView createView(Context context,Item theItem) {
	  
      String[] titles = new String[] { "Sell listings", "Buy listings"};
      
      TimeSeries seriesSell = new TimeSeries(titles[0]);
      TimeSeries seriesBuy = new TimeSeries(titles[1]);

      // Uses index k in both the date list and the price list, so mSellPrices must be at least as
      // long as mSellDates or get throws.
      for(int k=0;k<theItem.mSellDates.size();k++){
	      seriesSell.add(theItem.mSellDates.get(k), theItem.mSellPrices.get(k));
      }
      
      for(int k=0;k<theItem.mBuyDates.size();k++){
	      seriesBuy.add(theItem.mBuyDates.get(k), theItem.mBuyPrices.get(k));
      }
      
      // Drop the series and renderers left over from a previous call.
      if(mDataset!=null && mDataset.getSeriesCount()==2){
    	  // Removing index 0 twice clears both series because the list shifts down. Each renderer
    	  // is removed along with its series so that renderer i still matches series i.
    	  mDataset.removeSeries(0);
    	  mRenderer.removeSeriesRenderer(mRenderer.getSeriesRendererAt(0));
    	  mDataset.removeSeries(0);
    	  mRenderer.removeSeriesRenderer(mRenderer.getSeriesRendererAt(0));
      }

      // Sell is added first, so it takes the first renderer added below (red) and buy takes
      // yellow.
      mDataset.addSeries(seriesSell);
      mDataset.addSeries(seriesBuy);
      
      int[] colors = new int[] { Color.RED, Color.YELLOW };
      PointStyle[] styles = new PointStyle[] { PointStyle.POINT,PointStyle.POINT };
      
      // Text sizes are 15 here and 12 in execute.
      mRenderer.setAxisTitleTextSize(15);
      mRenderer.setShowGrid(true);
      mRenderer.setLegendTextSize(15);
      mRenderer.setLegendHeight(40);
      mRenderer.setPointSize(5);
      // Kept only when there are no sell dates; otherwise the block below sets the margins to
      // zero.
      mRenderer.setMargins(new int[] { 20, 15, 0, 10});

      int length = colors.length;
      for (int i = 0; i < length; i++) {
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(colors[i]);
        r.setPointStyle(styles[i]);
        mRenderer.addSeriesRenderer(r);
      }
      
      // Example: max sell 500, max buy 450, min sell 300, min buy 320 give maxY 500 and minY 300.
      // The axis then runs from 210 (0.7 × 300) to 550 (1.1 × 500).
      double maxY=0,minY=0;
      if(theItem.mMaxSellPrice >= theItem.mMaxBuyPrice)
    	  maxY = theItem.mMaxSellPrice;
      else
    	  maxY = theItem.mMaxBuyPrice;
      
      if(theItem.mMinSellPrice <= theItem.mMinBuyPrice)
    	  minY = theItem.mMinSellPrice;
      else
    	  minY = theItem.mMinBuyPrice;
      
      // With no sell dates, no axis range or pan limits are set, even when buy data exists, and
      // the chart library picks the ranges.
      if(theItem.mSellDates.size()>0){
	      mRenderer.setXAxisMin(theItem.mSellDates.get(0).getTime());
	      mRenderer.setXAxisMax(theItem.mSellDates.get(theItem.mSellDates.size()-1).getTime());
	      mRenderer.setYAxisMin(minY*0.7d);
	      mRenderer.setYAxisMax(maxY*1.1d);
	      
	      mRenderer.setAxesColor(Color.GRAY);
	      mRenderer.setLabelsColor(Color.LTGRAY);
	      mRenderer.setYLabelsAlign(Paint.Align.LEFT);
	      
	      mRenderer.setZoomEnabled(true);
	      
	      // Pan limits are ordered x-min, x-max, y-min, y-max. Y runs from 0 to 1.2 times the
	      // maximum sell price, and the buy maximum is ignored here.
	      double[] limits = new double[] { theItem.mSellDates.get(0).getTime()-THREEDAYS,
	    		  									theItem.mSellDates.get(theItem.mSellDates.size()-1).getTime()+THREEDAYS,
	    		  									0d, theItem.mMaxSellPrice*1.2d};
	      mRenderer.setPanLimits(limits);
	     
	      mRenderer.setZoomEnabled(true);
	      mRenderer.setApplyBackgroundColor(true);
	      mRenderer.setMarginsColor(Color.TRANSPARENT);
	      mRenderer.setBackgroundColor(Color.TRANSPARENT);
	      mRenderer.setMargins(new int[] {0,0,0,0});
      }
      Locale currentLocale = Locale.getDefault();
      String country = currentLocale.getCountry();
      // Date pattern for the X labels: hour on a 12-hour clock with AM/PM, then day/month. When
      // the default locale's country is US, the order becomes month/day.
      String format ="ha d/M";
      if(country.equalsIgnoreCase("US")){
    	  format="ha M/d";
      }
      return ChartFactory.getTimeChartView(context, mDataset, mRenderer,format);
  }

  /**
   * Same steps as createView, with smaller text. It returns an Intent for the library's chart
   * activity instead of a view.
   */
  public  Intent execute(Context context,Item theItem) {
	  
      String[] titles = new String[] { "Sell listings", "Buy listings"};
      
      TimeSeries seriesSell = new TimeSeries(titles[0]);
      TimeSeries seriesBuy = new TimeSeries(titles[1]);

      for(int k=0;k<theItem.mSellDates.size();k++){
	      seriesSell.add(theItem.mSellDates.get(k), theItem.mSellPrices.get(k));
      }
      
      for(int k=0;k<theItem.mBuyDates.size();k++){
	      seriesBuy.add(theItem.mBuyDates.get(k), theItem.mBuyPrices.get(k));
      }
      
      // Drop the series and renderers left over from a previous call.
      if(mDataset!=null && mDataset.getSeriesCount()==2){
    	  mDataset.removeSeries(0);
    	  mRenderer.removeSeriesRenderer(mRenderer.getSeriesRendererAt(0));
    	  mDataset.removeSeries(0);
    	  mRenderer.removeSeriesRenderer(mRenderer.getSeriesRendererAt(0));
      }

      mDataset.addSeries(seriesSell);
      mDataset.addSeries(seriesBuy);
      
      int[] colors = new int[] { Color.RED, Color.YELLOW };
      PointStyle[] styles = new PointStyle[] { PointStyle.POINT,PointStyle.POINT };
      
      mRenderer.setAxisTitleTextSize(12);
      mRenderer.setShowGrid(true);
      mRenderer.setLegendTextSize(12);
      mRenderer.setLegendHeight(40);
      mRenderer.setPointSize(5);
      mRenderer.setMargins(new int[] { 20, 15, 0, 10});

      int length = colors.length;
      for (int i = 0; i < length; i++) {
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(colors[i]);
        r.setPointStyle(styles[i]);
        mRenderer.addSeriesRenderer(r);
      }
      
      double maxY=0,minY=0;
      if(theItem.mMaxSellPrice >= theItem.mMaxBuyPrice)
    	  maxY = theItem.mMaxSellPrice;
      else
    	  maxY = theItem.mMaxBuyPrice;
      
      if(theItem.mMinSellPrice <= theItem.mMinBuyPrice)
    	  minY = theItem.mMinSellPrice;
      else
    	  minY = theItem.mMinBuyPrice;
      
      if(theItem.mSellDates.size()>0){
	      mRenderer.setXAxisMin(theItem.mSellDates.get(0).getTime());
	      mRenderer.setXAxisMax(theItem.mSellDates.get(theItem.mSellDates.size()-1).getTime());
	      mRenderer.setYAxisMin(minY*0.7d);
	      mRenderer.setYAxisMax(maxY*1.1d);
	      
	      mRenderer.setAxesColor(Color.GRAY);
	      mRenderer.setLabelsColor(Color.LTGRAY);
	      mRenderer.setYLabelsAlign(Paint.Align.LEFT);
	      
	      mRenderer.setZoomEnabled(true);
	      
	      double[] limits = new double[] { theItem.mSellDates.get(0).getTime()-THREEDAYS,
	    		  									theItem.mSellDates.get(theItem.mSellDates.size()-1).getTime()+THREEDAYS,
	    		  									0d, theItem.mMaxSellPrice*1.2d};
	      mRenderer.setPanLimits(limits);
	     
	      mRenderer.setZoomEnabled(true);
	      mRenderer.setApplyBackgroundColor(true);
	      mRenderer.setMarginsColor(Color.TRANSPARENT);
	      mRenderer.setBackgroundColor(Color.TRANSPARENT);
	      mRenderer.setMargins(new int[] {0,0,0,0});
      }
      Locale currentLocale = Locale.getDefault();
      String country = currentLocale.getCountry();
      String format ="ha d/M";
      if(country.equalsIgnoreCase("US")){
    	  format="ha M/d";
      }
      return ChartFactory.getTimeChartIntent(context, mDataset, mRenderer,format);
  }
}
