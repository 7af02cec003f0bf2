/*
 * Builds a replacement data model whose field summaries come from the computed whole-data
 * statistics instead of the original summaries. createDataModel, createDatasetSummaries and
 * createFieldSummaries nest, each using an anonymous subclass whose instance initializer fills
 * fields through the create methods below. For each variable, a continuous summary is used if the
 * name matches a continuous field of the first model, else a discrete summary if it matches a
 * categorical field. Otherwise the original summary of the same name is kept. Missing statistics
 * become null fields or absent parts rather than placeholder values.
 */
package com.qualara.ac.cme.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.cme.mapreduce.DataSummaryResult;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.MeanVariance;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.dataSummaries.Category;
import com.qualara.datamodel.dataSummaries.Cluster;
import com.qualara.datamodel.dataSummaries.ContinuousStat;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.DiscreteStat;
import com.qualara.datamodel.dataSummaries.DistributionSummary;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.datamodel.dataSummaries.Percentile;
import com.qualara.datamodel.dataSummaries.Percentiles;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DataModelHelper {
    private final static Logger log = Logger.getLogger(DataModelHelper.class);

    private VarList varList = null;
    private Settings settings = null;
    /**
     * Holds every computed statistic; field summaries read its arrays and lists by position.
     */
    private WholeDataStats dataStats = null;
    
    public DataModelHelper(VarList varList, Settings settings, WholeDataStats dataStats) {
        this.varList = varList;
        this.settings = settings;
        this.dataStats = dataStats;
        
    }
    
    /**
     * Create new data model with summary replaced.
     * 
     * @param inDataModel original data model before apply Cluster model export
     */
    public DataModel createDataModel(final DataModel inDataModel) {
        // The initializer takes formats, groups, record counts and fields from the input's getters
        // and rebuilds only the data summaries.
        return new DataModel() {
            {
                fieldFormats = inDataModel.getFieldFormats();
                fieldGroups = inDataModel.getFieldGroups();
                recordCounts = inDataModel.getRecordCounts();
                fields = inDataModel.getFields();
                dataSummaries = createDatasetSummaries(inDataModel.getDataSummaries());
            }
        };
    }

    /**
     * create new dataset summary from input value and dataStats.
     * 
     * @param inSummaries
     */
    public DatasetSummaries createDatasetSummaries(final DatasetSummaries inSummaries) {
        return new DatasetSummaries() {
            {
                if (log.isDebugEnabled()) {
                    log.debug("createDatasetSummaries ");
                }
                
                // A null input still yields summaries for the computed fields; only the copying of
                // other fields' original summaries is lost.
                if (inSummaries != null) {
                    this.fieldSummaries = createFieldSummaries(inSummaries.getFieldSummaries(), dataStats);
                }
                else
                    this.fieldSummaries = createFieldSummaries(null, dataStats);
            }
        };
    }

    public FieldSummaries createFieldSummaries(final FieldSummaries inFieldSums,  WholeDataStats wholeDataStats) {
        return new FieldSummaries() {
            {
                if (log.isDebugEnabled()) {
                    log.debug("createFieldSummaries ");
                }
                
                // Only the first model's settings are read, so only its continuous and categorical
                // fields get computed summaries here.
                int[] contVarIndex = settings.getModelSetting().get(0).getContVarIndex();  //modelIndex = 0, just process for one model. 
                int[] catVarIndex = settings.getModelSetting().get(0).getCatVarIndex();
                
                //measure level for inputs, and computed clusters field
                for (int k = 0; k < varList.size(); k++) {
                    boolean updated = false;
                    Variable variable = varList.getVar(k);
                    String name = variable.getName();
                    
                    if(null!=contVarIndex){
	                    //For input continuous variables and computed clusters field
                        MeanVariance[] meanVariances = wholeDataStats.getMeanVariance(); // mean and variance
                        // These three are parallel to contVarIndex: position i selects
                        // meanVariances[i], distributionSummary[i] and medianQuart.get(i).
                        DataSummaryResult[][] distributionSummary = wholeDataStats.getContDstributionSummary(); // distribution summary
                        List<double[]> medianQuart = wholeDataStats.getMedianQuarCutPoints();


	                    // Matching is by name. With contVarIndex {3, 5} and variable k named like
	                    // variable 5, i is 1, so entry 1 of each of the three is used.
	                    for (int i = 0; i < contVarIndex.length; i++) {
	                        Variable computedVar = varList.getVar(contVarIndex[i]);
	                        if ( null!=computedVar&&name.equals(computedVar.getName())) {  
	                            fieldSummaries.add(createFieldSummary(variable, meanVariances[i], distributionSummary[i],
	                                    medianQuart.get(i)));
	                            updated = true;
	                            break;
	                        }
	                    }
                    }
                    
                    //For input discrete variables
                    if (!updated)
                    {
                    	 // Reached only when no continuous match was found; catFreq is parallel to
                    	 // catVarIndex in the same way.
                    	 List<int[]> catFreq = wholeDataStats.getCatFrequency();
                    	 if(null!=catVarIndex&&null!=catFreq) {
            	             for (int j = 0; j < catVarIndex.length; j++) {
            	            	Variable computedVar =varList.getVar(catVarIndex[j]);
            	            	if(null!= computedVar && name.equals(computedVar.getName())){
            	            		fieldSummaries.add(createFieldSummary(variable, catFreq.get(j)));
            	            		updated = true;
            	            		break;
            	            	}
            	               
            	             }
                    	}
                    }
                   
                    
                    // copy other original statistics
                    if (!updated && inFieldSums != null) {
                    	// A variable with no computed statistics keeps the input summary of the
                    	// same name, and gets no summary if none exists.
                    	FieldSummary sum = inFieldSums.getFieldSummary(name);
                    	if(sum!=null)
                    		fieldSummaries.add(sum);
                    }
                }
            }
        };
    }
    

    
    
    /**
     * A field summary.
     *
     * @param var               measurement level, name
     * @param meanVariance        mean, variance
     * @param dataSummaries            summary
     * @param quarterMedian     quarter cut-point
     */
    public FieldSummary createFieldSummary(final Variable var, final MeanVariance meanVariance, final DataSummaryResult[] dataSummaries, 
    		                               final double[] quarterMedian) {
        if (log.isDebugEnabled()) {
            log.debug("create cont createFieldSummary ");
        }
    	
        return new FieldSummary() {
            {
                this.fieldName = var.getName();
                
                double quarter = Double.NaN;
                double median = Double.NaN;
                double thirdQuarter = Double.NaN;
                // Cut-points are used only when exactly three are given, read as first quartile,
                // median and third quartile; otherwise all three stay NaN.
                if (null!=quarterMedian&&quarterMedian.length == 3) {
                    quarter = quarterMedian[0];
                    median = quarterMedian[1];
                    thirdQuarter = quarterMedian[2];
                }
                this.continuousStatisticsExt = createContinuousStatEx(meanVariance, dataSummaries, quarter, median, thirdQuarter);
            }
        };
    }
    
    /**
     * 
     * @param var
     * @param count
     */
    public FieldSummary createFieldSummary(final Variable var, final int[] count) {
        if (log.isDebugEnabled()) {
            log.debug("create cat createFieldSummary ");
        }
    	
        return new FieldSummary() {
            {
                this.fieldName = var.getName();
                this.discreteStatisticsExt = createDiscreteStat(var, count);
            }
        };
    }
    

    
    
    /**
     * Continuous statistics.
     * 
     * @param meanVariance mean, variance
     * @param dataSummaries
     * @param quarter first quartile cut-point
     * @param median median cut-point
     * @param thirdQuarter third quartile cut-point
     */
    public ContinuousStat createContinuousStatEx(final MeanVariance meanVariance, final DataSummaryResult[] dataSummaries, 
    		                                     final double quarter, final double median, final double thirdQuarter) {
        if (log.isDebugEnabled()) {
            log.debug("createContinuousStatEx ");
        }
       
        return new ContinuousStat() {
            {

            	if(null!=meanVariance){
					this.mean = toDouble(meanVariance.getfMean());
					this.variance = toDouble(meanVariance.getfVariance());
            	}
				
                // A null or empty bin array produces no distribution summary rather than an empty
                // one.
                if (null!=dataSummaries&&dataSummaries.length>0) {
                    this.distributionSummary = createDistributionSummary(dataSummaries);
                }
                // Percentiles are attached when at least one of the three values is not missing,
                // and then all three are written, missing ones included.
                if (!MissingValue.isMissing(quarter) || !MissingValue.isMissing(median) || !MissingValue.isMissing(thirdQuarter))
                    this.percentiles = createPercentiles(quarter, median, thirdQuarter);
                
            }
        };
    }
    
    public DistributionSummary createDistributionSummary(final DataSummaryResult[] dataSummaries) {
        
    	if (log.isDebugEnabled()) {
            log.debug("createDistributionSummary ");
        }
    	
        return new DistributionSummary() {
            {
                int size = dataSummaries.length;
                clusters = new ArrayList<Cluster>( size );
               
                for (int i = 0; i < size; i++) {
                    final DataSummaryResult bin = dataSummaries[i];
                    // Null bins and bins with no records are dropped, so the cluster list can be
                    // shorter than the bin array, while the remaining bins keep their order.
                    if (null!=bin&&bin.getCount()>0) {
                        clusters.add(new Cluster() {
                            {
                                count = bin.getCount();
                                lower = bin.getMin();
                                upper = bin.getMax();
                                mean = bin.getMean();
                                variance = bin.getStdDev();
                            }
                        });
                    }
                }
            }
        };
    }
    

    
    public Percentiles createPercentiles(final double quarter, final double median, final double thirdQuarter) {
        if (log.isDebugEnabled()) {
            log.debug("createPercentiles ");
        }
      
        return new Percentiles() {
            {
                // Ranks are fixed at 0.25, 0.5 and 0.75, added in that order.
                percentiles.add(new Percentile() {
                    {
                        this.rank = 0.25;
                        this.score = quarter;
                    }
                });
                percentiles.add(new Percentile() {
                    {
                        this.rank = 0.5;
                        this.score = median;
                    }
                });
                percentiles.add(new Percentile() {
                    {
                        this.rank = 0.75;
                        this.score = thirdQuarter;
                    }
                });
            }
        };
    }

    /**
     * Discrete statistics.
     * 
     */
    public DiscreteStat createDiscreteStat(final Variable var, final int[] counts) {
    	
    	 if (log.isDebugEnabled()) {
             log.debug("createDiscreteStat ");
         }
    	 
        // Returns null when either argument is null or the encoder has no categories, so the field
        // summary then carries no discrete statistics.
        if (null==var || null==counts) return null;
        
        final Encoder encoder = var.getEncoder();
        if (encoder == null || encoder.getNumOfCategories() <= 0)
            return null;

        return new DiscreteStat() {
            {
                distributionSummary = createDistributionSummary(encoder, counts);
            }
        };
    }
    
    /**
     * Category data. The whole variable's frequency.
     * 
     * @param encoder
     * @param counts
     */
    public DistributionSummary createDistributionSummary(final Encoder encoder, final int[] counts) {
    	if (log.isDebugEnabled()) {
            log.debug("createDistributionSummary ");
        }
        DistributionSummary result = null;
    	if (counts != null && encoder != null && encoder.getNumOfCategories() > 0)
    	{
    		final int numCats =counts.length;
    		// Counts must align one-to-one with encoder codes; a length mismatch returns null, and
    		// the DiscreteStat is then built with no distribution.
    		if (numCats == encoder.getNumOfCategories()) {
    			
    			result = new DistributionSummary() {
    				{
    					discrete = true;
    					//map counts to categories
    					categories = new ArrayList<Category>(numCats);
    					for (int i = 0; i < numCats; i++) {
    						// Code i is decoded to its category value, so counts {4, 0, 7} for a
    						// three-category encoder give three categories with counts 4, 0 and 7;
    						// zero counts are kept, unlike empty continuous bins.
    						final String catName = VarListHelper.getDataVal(encoder.decode(i));  // get category value for encoded value
    						final int weight = counts[i];
    						categories.add(new Category() {
    							{
    								value = catName;
    								count = weight;
    							}
    						});
    					}
    				}
    			};
    		
    		}
    	
    	}
    
        return result;
    }

    
    /**
     * mode value for one category.
     * 
     * @param modeIndexList  could be more than one mode,  use the first one.
     * @param encoder
     * @return the most frequent adopted category.
     */
    public String createMode(List<Integer> modeIndexList, Encoder encoder) {
    	
    	String result = null;
    	if(log.isDebugEnabled()) {
    		log.debug("createMode ");
    	}
    	
    	// A null or empty list returns null; otherwise the encoder must be non-null, and only the
    	// first mode index is decoded.
    	if(null!=modeIndexList && modeIndexList.size()>0) { 
        	Integer modeIndex = modeIndexList.get(0);
            result = VarListHelper.getDataVal(encoder.decode(modeIndex));
    	}
    	return result;
    }
    
    
    
    
    
    private Double toDouble( double value) {
    	
		// Boxing lets a missing value come back as null, so the mean or variance field is null
		// instead of holding the raw value.
		if( MissingValue.isMissing( value)) {
			return null;
		}
		
		return value;
    }
}
