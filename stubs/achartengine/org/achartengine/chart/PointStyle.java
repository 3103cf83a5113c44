// Stand-in for AChartEngine, which no registry serves: only the members that the app calls.
package org.achartengine.chart;

/** How a series marks its points. */
public enum PointStyle {
	POINT
}
