// Stand-in for AChartEngine, which no registry serves: only the members that the app calls.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A time chart: each series drawn as a line in its renderer's colour, scaled to the renderer's
 * axis bounds inside its margins (top, left, bottom, right).
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mPaint.setStrokeWidth(2);
	}

	public void repaint() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] margins = mRenderer.getMargins();
		float left = margins[1], top = margins[0];
		float width = getWidth() - margins[1] - margins[3], height = getHeight() - margins[0] - margins[2];
		double xSpan = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
		double ySpan = mRenderer.getYAxisMax() - mRenderer.getYAxisMin();
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			mPaint.setColor(mRenderer.getSeriesRendererAt(s).getColor());
			for (int i = 1; i < series.getItemCount(); i++) {
				canvas.drawLine(left + (float) ((series.getX(i - 1) - mRenderer.getXAxisMin()) / xSpan * width),
						top + height - (float) ((series.getY(i - 1) - mRenderer.getYAxisMin()) / ySpan * height),
						left + (float) ((series.getX(i) - mRenderer.getXAxisMin()) / xSpan * width),
						top + height - (float) ((series.getY(i) - mRenderer.getYAxisMin()) / ySpan * height), mPaint);
			}
		}
	}
}
