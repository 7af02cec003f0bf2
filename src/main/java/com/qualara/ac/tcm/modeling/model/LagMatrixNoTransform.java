package com.qualara.ac.tcm.modeling.model;

/**
 * Lag matrix that has no transformation.
 *
 */
public class LagMatrixNoTransform extends LagMatrix
{
    @Override
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}
	
	public LagMatrixNoTransform(LagMatrix lagMatrix)
	{
		super(lagMatrix);
	}
	
    @Override
	public void getRow(int rowIndex, double[] row)
	{
		int j = 0;
		for (TimeSeriesData d : this.data)
		{
			// original index sequence is from the most recently lagged index
			// to the least recently lagged index
			double[] t = d.toArray();
			// Raw values are written in reverse within each series block. For lag 3,
			// row[j+2]=t[r], row[j+1]=t[r+1] and row[j]=t[r+2].
			int idx = j + lag - 1;
			for (int i = 0; i < lag; i++)
			{
				row[idx - i] = t[rowIndex + i];
			}
			j += lag;
		}
	}
	
}
