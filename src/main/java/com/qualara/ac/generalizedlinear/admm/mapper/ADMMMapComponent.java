/*
 * Runs one distributed pass of an ADMM-driven GLM fit and packs the result for the client.
 * getEstimationSharedData must be called first: it decodes the client's request record into
 * parameters, redundancy flags, a direction, a computation indicator and an iteration count.
 * runMapper then builds an ADMMMapper from those values plus serialized ADMMSharedData and feeds
 * it the filtered training records. It reads back the objective, gradient, Hessian or step-halving
 * values that the indicator selects, reorders nominal-target derivatives and flips signs where
 * needed. The values are stored as a one-record RecordChannel that getResults returns.
 */
package com.qualara.ac.generalizedlinear.admm.mapper;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.record.FilterRecordIterator;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.base.GLEDataModelHelper;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.SettingParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ADMMMapComponent {
	
    /**
     * Each field is filled from the same position of the request record and stays null if that
     * position holds a value of another type.
     */
    private ListVal estParams = null; 
    private ListVal nonNegInds = null;
	private ListVal redun = null;
	private Long compIndicator = null;
	private ListVal direction = null;
	private Long nIter = null;
	private RecordChannel recordChannelForADMM = null;
	
	private ADMMMapper estMapper = null;
	/**
	 * Becomes true once a request record has been consumed, so callers can tell whether this
	 * component took part in the ADMM run.
	 */
	private boolean useADMM = false;
	
	public void getEstimationSharedData(RecordChannel recordChannel)
	{
		useADMM = true;
		// Only the first record is read; positions 0 to 5 are estParams, redun, compIndicator,
		// direction, nIter and nonNegInds.
		Record rec = recordChannel.getRecordIterator().next();
		
		DataVal val = rec.getField(0);
		if (val.getDataType() == DataVal.DataType.LIST)
		{
            estParams = (ListVal)val;
		}
		val = rec.getField(1);
		if (val.getDataType() == DataVal.DataType.LIST)
		{
            redun = (ListVal)val;
		}
		val = rec.getField(2);
		if (val.getDataType() == DataVal.DataType.INT)
		{
            compIndicator =  ((IntVal)val).getVal();
		}
		val = rec.getField(3);
		if (val.getDataType() == DataVal.DataType.LIST)
		{
            direction = (ListVal)val;
		}
		val = rec.getField(4);
		if (val.getDataType() == DataVal.DataType.INT)
		{
            nIter = ((IntVal)val).getVal();
		}
		val = rec.getField(5);
		if (val.getDataType() == DataVal.DataType.LIST)
		{
            nonNegInds = (ListVal)val;
		}
		
	}
	
	/**
	 * Accumulates statistics over recIter using the request decoded by getEstimationSharedData and
	 * leaves the packed output in recordChannelForADMM for getResults.
	 */
	public void runMapper(GLESettings settings, DataInput dataInput, VarList varList, Parameters parameters, DataModel dataModel, RecordIterator recIter)
	{
		SettingParser parser = new SettingParser(varList, parameters, dataModel);
		// The incoming settings argument is discarded and replaced by a fresh parse of varList,
		// parameters and dataModel.
		settings = parser.parse();
		GLEDataModelHelper dataModelHelper = new GLEDataModelHelper(settings);
		dataModelHelper.adjustEncodersForVarList(varList);
		ADMMSharedData sharedData = new ADMMSharedData();
		
		try {
			// With no input stream, the mapper works from a default-constructed ADMMSharedData; a
			// read failure is rethrown as a serialization ACException.
			if(dataInput != null) {
				sharedData.readObject(dataInput);
			}
		} catch (IOException e) {
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
	    
		// compIndicator must already be set by getEstimationSharedData, because the checks below
		// unbox it.
		estMapper = new ADMMMapper(settings, varList, sharedData, estParams, redun, compIndicator, direction, nIter, nonNegInds);
        boolean doInnerPart = sharedData.getDoInnerPart();
        double totalFreq = sharedData.getTotalFreq(); 
        double[] tgtCatFreqCounts = sharedData.getTgtCatFreqCounts();
	    boolean getTrainingPart = sharedData.getTrainingPart();
        // The filter iterator receives the shared-data flags and frequencies, so which rows are
        // accumulated depends on what the shared data holds.
        FilterRecordIterator filterRecordIterator = new GLEFilterRecordIterator(recIter, varList, settings, doInnerPart, totalFreq, tgtCatFreqCounts, getTrainingPart);
        
        estMapper.updateForIterator(filterRecordIterator);
        
        double objFun = 0;
        List<DataVal> gradList = new ArrayList<DataVal>();
        List<DataVal> hessList = new ArrayList<DataVal>();
        List<DataVal> objFunSHList = new ArrayList<DataVal>();
        // The accumulated objective is negated before it is sent, and so are the gradient and
        // step-halving values below; the Hessian is not.
        objFun = -estMapper.getOptAccumStats().getObjFun();
        
    	// Indicator 2 requests objective and gradient, 3 adds the Hessian, and 1 requests
    	// step-halving objective values.
    	if(compIndicator == 2 || compIndicator == 3)
    	{
            double[] gradient = estMapper.getOptAccumStats().getGradient();
            if (settings.getDistributionType().equals(DistributionType.NOMINAL)) {
                double[] gradientOrig = estMapper.getOptAccumStats().getGradient();
                gradient = new double[gradientOrig.length];
                int catNum = varList.getNumOfTargetCategories();
                // Derivatives arrive grouped by category: all parameters of category 0, then
                // category 1, and so on, for catNum-1 non-reference categories.
                int nParamInOneCat = gradientOrig.length / (catNum - 1);
    	            //change the order of derivative elements to DataPrep order
                int newPos = 0;
                int oldPos = 0;
                for (int i = 0; i < nParamInOneCat; i++) {
                    for (int j = 0; j < catNum - 1; j++) {
                        // Regroups by parameter, e.g. catNum 3 and four elements give
                        // nParamInOneCat 2 and new order old[0], old[2], old[1], old[3].
                        newPos = i * (catNum - 1) + j;
                        oldPos = j * nParamInOneCat + i;
                        gradient[newPos] = gradientOrig[oldPos];
                    }
                }
            }
            for(double ele : gradient)
    		{
            	gradList.add(new RealVal(-ele));
    		}
    	}
    	if(compIndicator == 3)
    	{
            // The Hessian array is taken as the packed lower triangle, row by row.
            double[] h = estMapper.getOptAccumStats().getHessian().getMatrix();
            if (settings.getDistributionType().equals(DistributionType.NOMINAL)) {
                double[] hessianOrig = estMapper.getOptAccumStats().getHessian().getMatrix();

                int nRow = estMapper.getOptAccumStats().getHessian().getNRows();
                DenseSymMatrix hessianMat = new DenseSymMatrix(nRow);
                h = hessianMat.getMatrix();
                int catNum = varList.getNumOfTargetCategories();
                // As with the gradient, rows and columns are indexed category-major and are
                // remapped to parameter-major.
                int nParamInOneCat = nRow / (catNum - 1);

                //change the order of derivative elements to DataPrep order
                int newRow = 0;
                int newCol = 0;
                int pos = 0; // Original position in 1D array
                for (int row = 0; row < nRow; row++) {
                    // With nParamInOneCat 2 and catNum 3, row 1 maps to (1%2)*2 + 1/2 = 2 and row
                    // 2 maps to 0*2 + 2/2 = 1.
                    newRow = (row % nParamInOneCat) * (catNum - 1) + (row / nParamInOneCat);

                    // pos advances through the packed triangle in the same order that it was
                    // stored, covering columns 0..row of each row.
                    for (int col = 0; col <= row; col++, pos++) {
                        newCol = (col % nParamInOneCat) * (catNum - 1) + (col / nParamInOneCat);

                        // Set the value in the new position
                        hessianMat.setElem(newRow, newCol, hessianOrig[pos]);
                    }
                }
            }
    		for(double ele : h)
    		{
            	hessList.add(new RealVal(ele));
    		}    		
    	}
    	if(compIndicator == 1)
    	{
            // One objective value per step-halving candidate prepared by ADMMMapper, sign-flipped
            // in place before being listed.
            double[] objFunSH = estMapper.getOptAccumStats().getObjFunSHValues();
            for(int i = 0; i < objFunSH.length; i++)
            {
                objFunSH[i] = -objFunSH[i];
            }
            
    		for(double ele : objFunSH)
    		{
            	objFunSHList.add(new RealVal(ele));
    		}
    	}
    	
    	// getProbs fills three slots, sent as obsRespProbMin, obsRespProbMax and compProbMin in
    	// that order.
    	double[] probs = new double[3];
    	estMapper.getOptAccumStats().getProbs(probs);
    	recordChannelForADMM = prepareForClient(objFun,gradList,hessList,objFunSHList,probs[0],probs[1],probs[2]);
	}
	
    public RecordChannel getResults()
    {
    	return recordChannelForADMM;
    }
    
    public boolean getUseADMM() {
        return useADMM;
    }
    
    /**
     * Wraps the computed values in a single-record channel whose data model describes the seven
     * fields in the same order as the record's positions.
     */
    private RecordChannel prepareForClient(final double objFun, final List<DataVal> grad, final List<DataVal> hess,
            final List<DataVal> objFunSH, final double obsRespProbMin, final double obsRespProbMax, final double compProbMin)
    {
        return new RecordChannel()
    	{
            @Override
            public String getName() {
                return "ToADMMRecordChannel";
    		}

            @Override
            public RecordIterator getRecordIterator() {
                // Each call returns a new iterator, so the one record can be read again from a
                // fresh iterator.
                return new RecordIterator() {
                    int index = 0;
                    @Override
                    public float getProgress() {
                        // Progress is 0 before the record is taken and 1 afterwards.
                        return index / 1.0f;
                    }

    				@Override
                    public boolean hasNext() {
                        return index < 1;
    				}

    				@Override
                    public Record next() {
                        // The first call yields the record; hasNext is false from then on.
                        index++;
                        //compose a record with objFun, grad, hess, objFunSH and the probability bounds
                        return new Record()
    					{
        
                            @Override
                            public DataVal getField(int pos) {
                                DataVal result = null;

                                // Each access builds a new DataVal from the captured values; lists
                                // that were not computed for this indicator are sent empty.
                                if(pos == 0) {
                                    result = new RealVal(objFun);
                                } else if(pos == 1) {
                                    result = new ListVal(DataVal.DataType.REAL, grad);
                                } else if(pos == 2) {
                                    result = new ListVal(DataVal.DataType.REAL, hess);
                                } else if(pos == 3) {
                                    result = new ListVal(DataVal.DataType.REAL, objFunSH);
                                } else if(pos == 4) {
                                    result = new RealVal(obsRespProbMin);
                                } else if(pos == 5) {
                                    result = new RealVal(obsRespProbMax);
                                } else if(pos == 6) {
                                    result = new RealVal(compProbMin);
                                }

                                // Any position outside 0 to 6 returns null.
                                return result;
    						}

    						@Override
                            public int getNumFields() {
                                return 7;
    						}
    					};
    				}
    				
    			};
            }
    		
    		@Override
            public DataModel getDataModel() {
                DataModel model = new DataModel() {
                    {
                        // Counts describe the single output record, with weight 1 and nothing
                        // dropped.
                        recordCounts = new RecordCounts(){{
    				        this.unweightedCounts = 1.0;
    				        this.badWeightCount = 0.0;
    				        this.droppedCount = 0.0;
    				        this.weightedCount = 1.0;
    				        this.weightedDroppedCount = 0.0;
    				 }};
                        fields = new Fields()
                        {{                           
                            this.addField(new Field("objFun",Measure.CONTINUOUS, Storage.REAL,Role.NONE));
                            Field.Builder fieldBuilder = new Field.Builder();                            
                            fieldBuilder.setName("gradient");
                            fieldBuilder.setDisplayLabel("gradient");
                            fieldBuilder.setMeasure(Measure.CONTINUOUS);
                            fieldBuilder.setRole(Role.NONE);
                            fieldBuilder.setStorage(Storage.REAL);
                            fieldBuilder.setStructure(Structure.LIST);
                            // Element counts follow the list sizes, e.g. the gradient field has 0
                            // elements when compIndicator is 0 or 1.
                            fieldBuilder.setElementCount(grad.size());
                            this.addField(fieldBuilder.build());
                            
                            fieldBuilder.setName("hessian");
                            fieldBuilder.setDisplayLabel("hessian");
                            fieldBuilder.setMeasure(Measure.CONTINUOUS);
                            fieldBuilder.setRole(Role.NONE);
                            fieldBuilder.setStorage(Storage.REAL);
                            fieldBuilder.setStructure(Structure.LIST);
                            fieldBuilder.setElementCount(hess.size());
                            this.addField(fieldBuilder.build());
                            
                            fieldBuilder.setName("objFunSH");
                            fieldBuilder.setDisplayLabel("objFunSH");
                            fieldBuilder.setMeasure(Measure.CONTINUOUS);
                            fieldBuilder.setRole(Role.NONE);
                            fieldBuilder.setStorage(Storage.REAL);
                            fieldBuilder.setStructure(Structure.LIST);
                            fieldBuilder.setElementCount(objFunSH.size());
                            this.addField(fieldBuilder.build());  
                            
                            this.addField(new Field("obsRespProbMin",Measure.CONTINUOUS, Storage.REAL,Role.NONE));   
                            this.addField(new Field("obsRespProbMax",Measure.CONTINUOUS, Storage.REAL,Role.NONE));   
                            this.addField(new Field("compProbMin",Measure.CONTINUOUS, Storage.REAL,Role.NONE));
                         }};
    				}

    			};
                return model;
    		}
    	};
    }
    
}
