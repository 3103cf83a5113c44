// Stand-in for AChartEngine, which no registry serves: only the members that the app calls.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The renderers of a chart's series, with the axis bounds and the look of the whole chart. */
public class XYMultipleSeriesRenderer implements Serializable {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	/**
	 * Bounds default to 0 here; AChartEngine fits an unset bound to the data.
	 */
	private double mXMin, mXMax, mYMin, mYMax;
	private double[] mPanLimits;
	private int[] mMargins = { 20, 30, 10, 20 };
	private float mAxisTitleTextSize, mLegendTextSize, mPointSize;
	private int mLegendHeight, mAxesColor, mLabelsColor, mMarginsColor, mBackgroundColor;
	private boolean mShowGrid, mZoomEnabled, mApplyBackgroundColor;
	private Paint.Align mYLabelsAlign;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public void removeSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.remove(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public double getXAxisMin() { return mXMin; }
	public void setXAxisMin(double min) { mXMin = min; }
	public double getXAxisMax() { return mXMax; }
	public void setXAxisMax(double max) { mXMax = max; }
	public double getYAxisMin() { return mYMin; }
	public void setYAxisMin(double min) { mYMin = min; }
	public double getYAxisMax() { return mYMax; }
	public void setYAxisMax(double max) { mYMax = max; }
	public int[] getMargins() { return mMargins; }
	public void setMargins(int[] margins) { mMargins = margins; }
	/**
	 * These values are stored but never read here; AChartEngine uses them for panning, zoom, text,
	 * colours and labels.
	 */
	public void setPanLimits(double[] limits) { mPanLimits = limits; }
	public void setAxisTitleTextSize(float size) { mAxisTitleTextSize = size; }
	public void setLegendTextSize(float size) { mLegendTextSize = size; }
	public void setLegendHeight(int height) { mLegendHeight = height; }
	public void setPointSize(float size) { mPointSize = size; }
	public void setAxesColor(int color) { mAxesColor = color; }
	public void setLabelsColor(int color) { mLabelsColor = color; }
	public void setMarginsColor(int color) { mMarginsColor = color; }
	public void setBackgroundColor(int color) { mBackgroundColor = color; }
	public void setShowGrid(boolean showGrid) { mShowGrid = showGrid; }
	public void setZoomEnabled(boolean enabled) { mZoomEnabled = enabled; }
	public void setApplyBackgroundColor(boolean apply) { mApplyBackgroundColor = apply; }
	public void setYLabelsAlign(Paint.Align align) { mYLabelsAlign = align; }
}
