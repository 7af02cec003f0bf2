/*
 * Holds the outcome of one split: a p-value and the summary statistics whose predictor category
 * info supplies the merged categories. Serialization goes through ACSerializationUtils.
 * writeObject writes the p-value, then a flag saying whether the target is categorical, then the
 * statistics. readObject reads the same three items in that order and uses the flag to choose
 * which statistics class to rebuild.
 */
package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.tree.chaid.statistics.CatTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.ContTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * a split rule
 */
public class SplitRule implements ACSerializable{
	private static final long serialVersionUID = 7940238911591513826L;

	public String copyright(){ return "Copyright IBM Corp. 2011"; }

	private PValue pValue = new PValue();
	/**
	 * Stays null after the no-argument constructor until readObject fills it, and both
	 * getMergedCategoryInfo and writeObject dereference it.
	 */
	private SummaryStatistics summaryStatistics = null;
	
	public SplitRule() {
    }
	
	public SplitRule(SummaryStatistics summaryStatistics, PValue pValue) {
		this.summaryStatistics = summaryStatistics;
		this.pValue = pValue;
    }

	public PValue getPValue(){
		return pValue;
	}

	public SummaryStatistics getSummaryStatistics() {
		return summaryStatistics;
    }
	
	public List<MergedCategoryInfo> getMergedCategoryInfo() {
		return summaryStatistics.getPredictorCategoryInfo();
    }

    public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(PValue.class, pValue, dataOutput);	
		// readObject reads this flag to decide whether the next item is read as categorical-target
		// or continuous-target statistics.
		dataOutput.writeBoolean(summaryStatistics.isCategoricalTarget());
		ACSerializationUtils.writeObject(summaryStatistics.getClass(), summaryStatistics, dataOutput);	
    }

	@Override
    public Object readObject(DataInput dataInput) throws IOException {
		pValue = ACSerializationUtils.readObject(PValue.class, dataInput);
		boolean isCategoricalTarget = dataInput.readBoolean();
		if(isCategoricalTarget) {
			summaryStatistics = 
				(SummaryStatistics)ACSerializationUtils.readObject(CatTargetSummaryStatistics.class, dataInput);
		} else {
			summaryStatistics = 
				(SummaryStatistics)ACSerializationUtils.readObject(ContTargetSummaryStatistics.class, dataInput);
		}
	    // Returns this same instance, now refilled from the stream.
	    return this;
    }
	
	@Override
	public String toString() {
		return "SplitRule [pValue=" + pValue + ", summaryStatistics=" + summaryStatistics + "]";
	}
}
