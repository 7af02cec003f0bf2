package com.qualara.ac.stp.mr.results;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.ppm.mr.MultiSortRecord;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.ac.stp.parameters.SettingParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

/**
 * The base class for STP mapper component.
 * All the mapper component should inherit from this base class.
 * 
 * The STP mapper component processes all the records that come into
 * the current mapper and produces sorted records.
 */
public abstract class StpMapResult {
    protected VarList varList;
    
    protected Parameters parameters;
    
    protected DataInput sharedData;
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    /**
     * Subclasses fill this list and return it from getResult.
     */
    protected List<MultiSortRecord> result = new ArrayList<MultiSortRecord>();
    
    protected STPSettings settings;
    protected int[] indexesOfTargetAndPredictors;
    
    /**
     * Initialize all the necessary structure for STP mappers.
     * 
     * @param parameters The parameters
     * @param varList The var list with all the appropriate metadata
     * @param sharedData The shared data
     */
    public void init(Parameters parameters, VarList varList, DataInput sharedData) {
        this.varList = varList;
        this.parameters = parameters;
        this.sharedData = sharedData;
        
        // Settings are parsed first because the target and predictor indexes below are derived
        // from them.
        SettingParser settingParser = new SettingParser(varList, parameters);
        settings = settingParser.parse();
        
        this.indexesOfTargetAndPredictors = STPUtils.createTargetAndPredictorsIndexes(settings);
    }
    
    /**
     * Update the result with the newest record buffer come into the mapper.
     * @param record the data record in <code>double</code> array format 
     */
    public void updateResult(double[] record){
        // Location and time index are read before the missing check, so every configured field
        // must be a valid position in the record array.
        STPoint pt = getLocationValue(record);
    	double timeIndex = this.getTimeIndexValue(record);
    	
    	//clear the last result before we calculate a new one.
    	clearResult();
    	
    	// records with a missing location or time index are skipped
    	if(STPUtils.hasMissingValue(pt) || MissingValue.isMissing(timeIndex))
    	    return;
        
        updateResult(record, pt, timeIndex);
    }
    
    public void clearResult() {
    	
    	//by default does nothing
    }
    
    /**
     * Called only when no location coordinate and not the time index is missing.
     */
    public abstract void updateResult(double[] record, STPoint pt, double timeIndex);
    
    /**
     * Return the result of sorted records.
     * @return the result of sorted records.
     */
    public abstract List<MultiSortRecord> getResult();
    
    protected double getTimeIndexValue(double[] record) {
        // The time index field is a column position in the record array.
        return record[settings.getTimeIndexField()];
    }
    
    protected STPoint getLocationValue(double[] record) {
        List<Integer> indexs = settings.getLocationFieldList();
        // One coordinate per location field, in list order. For example, fields [3, 5] give the
        // point (record[3], record[5]).
        STPoint ret = new STPoint(indexs.size());
        for(int i=0; i<indexs.size(); i++) {
            ret.setCoordinate(i, record[indexs.get(i)]);
        }
        return ret;
    }
}
