/*
 * Holds the metadata found by time-interval detection: whether the data is column based, several
 * named field lists, and whether there are enough dimensions. Getters are public but setters are
 * protected, so only code in this package or a subclass fills an instance, which is then read
 * through the getters.
 */
package com.qualara.ac.actimeseries.datetime.detect;

import java.util.List;

public class TIDMetaInfo {
	
	private boolean isColumnBased;
	/**
	 * Each list field stays null and each boolean stays false until its setter is called. The
	 * setters store the caller's own list reference, so later changes to that list show through
	 * the getter.
	 */
	private List<String> metricFields;
	private List<String> numCatFields;
	private List<String> dimFields;
	private boolean isDimEnough;
	private List<String> candDimFields;
	private List<String> suggestedDimOrder;

	public String copyright() {
		return "Copyright Example Software 2011"; //$NON-NLS-1$
	}

	public boolean isColumnBased() {
		return isColumnBased;
	}

	public List<String> getMetricFields() {
		return metricFields;
	}

	public List<String> getNumCatFields() {
		return numCatFields;
	}

	public List<String> getDimFields() {
	  return dimFields;
	}
	
	public boolean isDimEnough() {
	  return isDimEnough;
	}
	
	public List<String> getCandDimFields() {
	  return candDimFields;
	}

	protected void setColumnBased(boolean isColumnBased) {
		this.isColumnBased = isColumnBased;
	}

	protected void setMetricFields(List<String> metricFields) {
		this.metricFields = metricFields;
	}

	protected void setNumCatFields(List<String> numCatFields) {
		this.numCatFields = numCatFields;
	}

	protected void setDimFields(List<String> dimFields) {
	  this.dimFields = dimFields;
  }

  protected void setDimEnough(boolean isDimEnough) {
    this.isDimEnough = isDimEnough;
  }

  protected void setCandDimFields(List<String> candDimFields) {
    this.candDimFields = candDimFields;
  }

  /**
   * The dimension fields in the order suggested for the time series: string fields first, then
   * numeric categorical ones, each by ascending number of categories.
   */
  public List<String> getSuggestedDimOrder() {
    return suggestedDimOrder;
  }

  protected void setSuggestedDimOrder(List<String> suggestedDimOrder) {
    this.suggestedDimOrder = suggestedDimOrder;
  }
}
