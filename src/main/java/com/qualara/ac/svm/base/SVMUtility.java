/*
 * Static helpers for SVM jobs: reading the job type from parameters, converting arrays and ListVal
 * values to and from doubles, and opening the opaque bytes in a record's first field as a
 * DataInput.
 */
package com.qualara.ac.svm.base;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SVMUtility {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Determine job type from parameters
	 * @param parameters
	 * @return the enum of jobType
	 */
	 public static MapReduceJob getJobType(Parameters parameters) {
		 // Stays COMPUTE_INITIAL_VALUE when there is no jobType parameter or when it has no value.
		 MapReduceJob jobType =
			 // default
			 MapReduceJob.COMPUTE_INITIAL_VALUE;

		 String jobName = "";
		 Parameter parameter = parameters
			 .getParameter("jobType");
		 if (parameter != null && parameter.getValue() != null) {
			 // The value must be a StringParamValue, otherwise the cast throws ClassCastException.
			 jobName = ((StringParamValue) parameter
				 .getValue()).getValue();
			 jobType = MapReduceJob.fromString(jobName);
		 }

		 return jobType;
	 }	 
	 
	 /**
	  * Each element must be an Integer or null, otherwise the cast throws ClassCastException.
	  */
	 public static Integer[] ToIntArray(Object[] objects) {
		 Integer[] array = new Integer[objects.length];
		 for (int i = 0; i < objects.length; i++) {
			 array[i] = (Integer) objects[i];
		 }
		 
		 return array;
	 }
	 
	 public static double[] toDoubleArray(ListVal listVal) {
		 double[] result = new double[listVal.size()];
		 for (int i = 0; i < listVal.size(); i++) {
			 // Elements that are not REAL stay 0.0; a list of REAL 1.5, a string and REAL 2.0
			 // gives [1.5, 0.0, 2.0].
			 if (listVal.getElement(i).getDataType() == DataVal.DataType.REAL) {
				 result[i] = ((RealVal)listVal.getElement(i)).getVal(); 
			 }
		 }
		 
		 return result;
	 }

	 public static List<DataVal> toListDataVal(double[] vals) {
		List<DataVal> result = new ArrayList<DataVal>();
		// A null array gives an empty list.
		if (vals != null) {
			for (double val : vals) {
				result.add(new RealVal(val));
			}
		}
		
		return result;
	 }
	 
	 /**
	  * Construct a DataInput object based on the Record that has an OpaqueVal as its first cell
	  * @param record
	  * @return DataInput object
	  */
	 public static DataInput createDataInput(Record record) {
		 // Stays null when the record has no fields or when its first field is not OPAQUE.
		 DataInput result = null;
		 int fields = record.getNumFields();
		 if (fields > 0) {
			 DataVal dataVal = record.getField(0);
			 if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
				 ByteBuffer byteBuff = ((OpaqueVal)dataVal).getVal();
				 result = new DataInputStream(new ByteArrayInputStream(byteBuff.array()));
			 }
		 }
		 
		 return result;
	 }
}
