/*
 * Presents one or more time series as a lagged predictor matrix. Series are added with addSeries,
 * which recomputes the column count. getRow then fills a caller-supplied array by asking each
 * series, in insertion order, for its lag mean-centered normalized values at that row.
 */
package com.qualara.ac.tcm.modeling.model;

import java.util.ArrayList;
import java.util.List;

public class LagMatrix
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}

	protected List<TimeSeriesData> data = new ArrayList<TimeSeriesData>();
	protected int lag = -1;
	protected int rows = -1;
	protected int columns = -1;
	
	public LagMatrix(int lag, int numberOfTimePoints)
	{
		this.lag = lag;
		// The first lag time points have no full history, so 100 time points with lag 3 give 97
		// rows.
		this.rows = numberOfTimePoints - this.lag;
	}
	
	/** shallow copy; the series list is shared */
	public LagMatrix(LagMatrix other)
	{
		this.data = other.data;
		this.lag = other.lag;
		this.rows = other.rows;
		this.columns = other.columns;
	}
	
	public void addSeries(TimeSeriesData timeSeriesData)
	{
		this.data.add(timeSeriesData);
		// Columns grow by lag per series, so two series with lag 3 give 6 columns.
		this.columns = lag * data.size();
	}
	
	public TimeSeriesData getSeries(int idx)
	{
		return this.data.get(idx);
	}
	
	public int getNumberOfRows()
	{
		return this.rows;
	}
	
	public int getNumberOfColumns()
	{
		return this.columns;
	}
	
	/**
	 * The row array must hold at least getNumberOfColumns values; series k fills positions k*lag
	 * through k*lag+lag-1.
	 */
	public void getRow(int rowIndex, double[] row)
	{
		int j = 0;
		for (TimeSeriesData d : this.data)
		{
			// each series has (lag) columns
			for (int i =  0 ; i < lag ; i++)
			{
				row[j++] = d.getMeanCenteredNormalizedValue(rowIndex, i, this.lag);
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("varID=[");
		for (TimeSeriesData d : this.data)
		{
			sb.append(d.getFieldID()).append(",");
		}
		
		return "LagMatrix [" + sb.toString() + "], lag=" + lag + ", rows=" + rows
				+ ", columns=" + columns + "]";
	}
	
}
