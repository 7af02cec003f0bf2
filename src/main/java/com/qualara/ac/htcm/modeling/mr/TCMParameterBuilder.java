package com.qualara.ac.htcm.modeling.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.htcm.hierarchy.DimensionHierarchy;
import com.qualara.ac.htcm.hierarchy.Hierarchy;
import com.qualara.ac.htcm.modeling.setting.ParameterName;
import com.qualara.ac.htcm.modeling.setting.Setting;
import com.qualara.ac.htcm.modeling.setting.TargetPredictorMetric;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.List;

/** 
 * Convert metric name list to field list 
 * Build MutableParameters for TCMModelingAPI 
 */
 
public class TCMParameterBuilder {
	public String copyright(){
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}
	private List<MutableParameters> TCMParameter=null;
	private Parameters parameters=null;
	/** the segments, one value of each dimension ("" for a dimension not segmented) */
	private List<List<String>> segments = null;

	/** 
	 * Construction method 
	 *
	 */
	public TCMParameterBuilder(Setting setting,Parameters parameters) {
		this.parameters = parameters;
		TCMParameter = new ArrayList<MutableParameters>();
		
		Hierarchy hierarchy = setting.getHierarchy();
		
		List<String> dimNames = setting.getDimensionFieldNameList();		
		segments = new ArrayList<List<String>>();
				
		String [] frontier = setting.getFrontier();

		// Segmenting builds one segment per combination of frontier-level values across
		// dimensions. frontier[i] must name a level of dimNames.get(i).
		if(setting.isDoSegment()){//do segment	
			ArrayList<List<String>> vs = new ArrayList<List<String>>();	
			int [] sizeOfEachDim = new int[frontier.length];
			for(int i=0;i<dimNames.size();i++){
				DimensionHierarchy hi = hierarchy.getDimensionHierarchy(dimNames.get(i));							
				List<String> values = hi.getValuesofLevel(frontier[i]);
				vs.add(values);
				sizeOfEachDim[i]= values.size();
			}
		
			// 0-based index
			List<int[]> combins = getAllCombins(sizeOfEachDim); 
			for(int i=0;i<combins.size();i++){
				int[] cmb = combins.get(i);
				List<String> s = new ArrayList<String>();
				for(int v=0;v<cmb.length;v++){
					// Position v of the segment holds a value of dimension v, so the dimension
					// order is kept.
					s.add(vs.get(v).get(cmb[v]));
				}
				segments.add(s);
			}
		}else{//do not segment
			// A single segment of empty strings, one per dimension, so each field path still has
			// one entry per dimension before the metric name.
			List<String> s = new ArrayList<String>();
			for(int i=0;i<dimNames.size();i++){
				s.add("");
			}
			segments.add(s);
		}
		
		
		List<TCMTargetPredictor> tcmtpList= new ArrayList<TCMTargetPredictor>();
		List<TargetPredictorMetric> targetPredictorMetricList = setting.getTargetPredictorMetricList();
		// Parameter sets are ordered by segment first, then by metric. Their count is segments
		// times metrics.
		for(List<String> seg:segments){
			for(TargetPredictorMetric tpMetric:targetPredictorMetricList){
				TCMTargetPredictor tcmtp = new TCMTargetPredictor(seg,tpMetric);
				tcmtpList.add(tcmtp);				
				buildTCMParameter(tcmtp);
			}
		}
	}

	public List<List<String>> getSegments(){
		return segments;
	}
	public List<MutableParameters> getParameters(){
		return TCMParameter;
	}
	
	private void buildTCMParameter(TCMTargetPredictor tcmtp) {		
		//copy 	
		MutableParameters mp = new MutableParameters(this.parameters);
		// the hierarchy settings are HTCM's own, the TCM director takes none of them
		for (String name : new String[] { ParameterName.targetPredictor, ParameterName.LEARN_FRONTIER,
				ParameterName.FRONTIER, ParameterName.TO_SEGMENT, ParameterName.TO_AGGREGATE, ParameterName.LEAF_LEVEL }) {
			mp.removeParameter(name);
		}
		// HTCM has no lag or predictor limit of its own: the TCM director takes its defaults
		mp.setParameter(new Parameter("maxLag", new StructParamValue(Parameter.makeStringParam("source", "USE_DEFAULT"))));
		mp.setParameter(new Parameter("maxNumberOfPredictor", new StructParamValue(Parameter.makeBoolParam("useDefault", true))));
		// Each set starts from the shared input parameters and gets its own targetPredictorList.
		TCMParameter.add(mp);		
		// set param value 
		mp.setParameter(buildTCMFieldSetting(tcmtp.getTargetList(),
				tcmtp.getPredictorList()));		
	}
	
	/**
	 * The result is a list holding one struct with targetList and predictorCandidateList. Each
	 * field inside them is a list of strings.
	 */
	private Parameter buildTCMFieldSetting(List<ArrayList<String>> targetList, List<ArrayList<String>> predictorList) {
		List<Parameter> params = new ArrayList<Parameter>(2);
		params.add(buildFieldList("targetList", targetList)); //$NON-NLS-1$
		params.add(buildFieldList("predictorCandidateList", predictorList)); //$NON-NLS-1$
		StructParamValue[] lspv = new StructParamValue[] { new StructParamValue(params) };
		return new Parameter("targetPredictorList", new ListParamValue(lspv)); //$NON-NLS-1$
	}
	
	private static Parameter buildFieldList(String paramName, List<ArrayList<String>> field) {
		int n = field.size();
		ParamValue[] paramValue = new ParamValue[n];
		for (int i = 0; i < n; ++i) {
			paramValue[i] = buildFieldValue(field.get(i));
		}
		return new Parameter(paramName, new ListParamValue(paramValue));
	}
	
	private static ListParamValue buildFieldValue(List<String> fieldName) {
		List<ParamValue> values = new ArrayList<ParamValue>();
		for (final String s : fieldName) {
			values.add(new StringParamValue(s));
		}
		return new ListParamValue(values);
	}
	
	/**
	 * 
	 * @return all the combinations in the hierarchy partition defined by the frontier
	 * One combination is represented by an array of int, the length of the array equals to number of dimensions, 
	 * each int represents the value on the frontier of the corresponding dimension in the array "frontier".
	 */
	private List<int[]> getAllCombins(int[] sizeOfEachDim) {

		int size = sizeOfEachDim.length;
		int[] maxValues = new int[sizeOfEachDim.length];
		final int[] c = new int[sizeOfEachDim.length];

		for (int i = 0; i < size; i++) {
			maxValues[i] = sizeOfEachDim[i] - 1;
			c[i] = maxValues[i];
		}

		List<int[]> allCombins = new ArrayList<int[]>();
		boolean done = false;
		// Counts c down like an odometer from all maxima to all zeros, with the last index
		// changing fastest. Inserting each copy at the front leaves the list in ascending order:
		// sizes {2,3} give [0,0],[0,1],[0,2],[1,0],[1,1],[1,2].
		while (!done) {
			// A fresh array is needed per combination because c keeps changing.
			int[] b = new int[maxValues.length];
			for (int i = 0; i < size; i++) {
				b[i] = c[i];
			}
			allCombins.add(0, b);
			int i = c.length - 1;
			if (c[i] != 0)
				c[i]--;
			else {
				int j = i - 1;
				for (; j >= 0; j--)
					if(c[j] > 0)
						break;
				// Every index is zero, so the last combination has already been recorded.
				if(j < 0) {
					done = true;
					break;
				}
				c[j]--;
				// Borrow from position j and reset every later position to its maximum.
				for (int k = j + 1; k < c.length; k++)
					c[k] = maxValues[k];
			}
		}

		return allCombins;
	}
	
}
