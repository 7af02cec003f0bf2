package com.qualara.ac.acregres;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.FromCppClass;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Regression ANOVA class.<br>
 * C++ class MCRegANOVA.
 */
@FromCppClass("MCMATH_NAMESPACE::MCRegANOVA")
public class RegANOVA implements ACSerializable, Cloneable {
	public String copyright() {return "Copyright IBM Corp. 2011";}
	
	private static final long serialVersionUID = -7885398399713265958L;
	
	/**
	 * All three rows exist from construction, so the getters never return null. A row whose setter
	 * has not run keeps type Model and missing values.
	 */
	private RegANOVARow model = new RegANOVARow();
	private RegANOVARow error = new RegANOVARow();
	private RegANOVARow total = new RegANOVARow();
	/**
	 * Set anova row of model with all field in regression ANOVA table
	 * @param sumOfSquares Sum of Squares
	 * @param degreeOfFreedom Degree of Freedom
	 * @param meanOfSquares Mean of Squares
	 * @param fValue F-value of certain model
	 * @param pValue P-value of certain model
	 */
	public void setAnovaRowOfModel(double sumOfSquares, double degreeOfFreedom, double meanOfSquares,double fValue,double pValue){
		// Each setter stamps its row's type, because a new row defaults to Model.
		model.setEtype(RegANOVARow.Type.Model);
		model.setSumOfSquares(sumOfSquares);
		model.setDegreeOfFreedom(degreeOfFreedom);
		model.setMeanOfSquares(meanOfSquares);
		model.setfValue(fValue);
		model.setpValue(pValue);
	}
	/**
	 * Get anova row of model 
	 */
	public RegANOVARow getANOVARowOfModel(){
		return model;
	}
	
	/**
	 * Set anova row of certain error with all fields in regression ANOVA table
	 * @param sumOfSquares Sum of Squares
	 * @param degreeOfFreedom Degree of Freedom
	 * @param meanOfSquares Mean of Squares
	 */
	public void setAnovaRowOfError(double sumOfSquares, double degreeOfFreedom, double meanOfSquares){
		// The error row gets no F or p value here; those fields keep whatever they already held.
		error.setEtype(RegANOVARow.Type.Error);
		error.setSumOfSquares(sumOfSquares);
		error.setDegreeOfFreedom(degreeOfFreedom);
		error.setMeanOfSquares(meanOfSquares);
	}
	
	/**
	 * Get anova row of certain error
	 * @return anova row of error
	 */
	public RegANOVARow getANOVARowOfError(){
		return error;
	}
	
	/**
	 * Set anova row of total with all fields in regression ANOVA table
	 * @param sumOfSquares Sum of Squares
	 * @param degreeOfFreedom Degree of Freedom
	 */
	public void setAnovaRowOfTotal(double sumOfSquares, double degreeOfFreedom){
		total.setEtype(RegANOVARow.Type.Total);
		total.setSumOfSquares(sumOfSquares);
		total.setDegreeOfFreedom(degreeOfFreedom);
	}
	
	/**
	 * Get anova row of total
	 * @return anova row of total
	 */
	public RegANOVARow getANOVARowOfTotal(){
		return total;
	}
	
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The rows are written in the order model, error, total, and readObject reads them back in
		// that same order.
		this.model.writeObject(dataOutput);
		this.error.writeObject(dataOutput);
		this.total.writeObject(dataOutput);
	}
	
	public Object readObject(DataInput dataInput) throws IOException {
		// Fresh rows are built on read instead of filling the existing ones.
		this.model = (RegANOVARow)new RegANOVARow().readObject(dataInput);
		this.error = (RegANOVARow)new RegANOVARow().readObject(dataInput);
		this.total = (RegANOVARow)new RegANOVARow().readObject(dataInput);

		return this;
	}
	
	@Override
	public RegANOVA clone() {
		try{
			RegANOVA newObj = (RegANOVA)super.clone();
			newObj.model = this.model!=null ? this.model.clone():null;
			newObj.error = this.error!=null ? this.error.clone():null;
			newObj.total = this.total!=null ? this.total.clone():null;
			return newObj;
		} catch (CloneNotSupportedException e) {
			throw new ACException(e, ACMessages.INTERNAL_ERROR,new Object[0]);
		}
	}

	@Override
	public String toString() {
		return "RegANOVA [model=" + model + ", error=" + error + ", total="
				+ total + "]";
	}
}
