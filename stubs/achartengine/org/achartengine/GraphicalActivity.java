// Stand-in for AChartEngine, which no registry serves: only the members that the app calls.
package org.achartengine;

import android.app.Activity;
import android.os.Bundle;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Shows the chart that ChartFactory.getTimeChartIntent was given. */
public class GraphicalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new GraphicalView(this,
				(XYMultipleSeriesDataset) getIntent().getSerializableExtra(ChartFactory.DATASET),
				(XYMultipleSeriesRenderer) getIntent().getSerializableExtra(ChartFactory.RENDERER)));
	}
}
