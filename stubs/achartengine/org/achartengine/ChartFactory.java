// Stand-in for AChartEngine, which no registry serves: only the members that the app calls.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Makes time charts, as a view or as an intent that opens GraphicalActivity. */
public class ChartFactory {
	static final String DATASET = "dataset";
	static final String RENDERER = "renderer";

	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, dataset, renderer);
	}

	public static Intent getTimeChartIntent(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new Intent(context, GraphicalActivity.class).putExtra(DATASET, dataset).putExtra(RENDERER, renderer);
	}
}
