// Stand-in for AChartEngine, which no registry serves: only the members that the app calls.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A titled series of (date, value) points, kept in the order they are added. */
public class TimeSeries implements Serializable {
	private final String mTitle;
	private final List<Date> mX = new ArrayList<Date>();
	private final List<Double> mY = new ArrayList<Double>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public void add(Date x, double y) {
		mX.add(x);
		mY.add(y);
	}

	public int getItemCount() {
		return mX.size();
	}

	public double getX(int index) {
		return mX.get(index).getTime();
	}

	public double getY(int index) {
		return mY.get(index);
	}
}
