// Stand-in for AChartEngine, which no registry serves: only the members that the app calls.
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: its colour and point style. */
public class XYSeriesRenderer implements Serializable {
	private int mColor;
	private PointStyle mPointStyle;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}
}
