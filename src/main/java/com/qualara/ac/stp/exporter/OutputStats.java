/*
 * Gathers the fitted model's outputs (estimates with redundancy flags, fit statistics, tests and
 * covariance matrix holders) from callers and writes them as two containers. The constructor
 * creates the holders for the training instances and five covariance matrices, so export only
 * checks whether each holder has data. exportSTP writes STPXML through an exporter that reads this
 * object, then the training data and the matrices, closes that container and adds it. It then does
 * the same for a StatXML container with the correlation and AR covariance matrices.
 * processParameterStats reads beta or alpha and the design matrix, so those must be set before it
 * runs.
 */
package com.qualara.ac.stp.exporter;

import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acregres.RegrParameterStats;
import com.qualara.ac.acstem.base.LocationCluster;
import com.qualara.ac.acstem.base.ModelTestIIIStats;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.output.Timer;
import com.qualara.ac.ppm.output.CovarianceMatrix;
import com.qualara.ac.ppm.output.TrainingInstances;
import com.qualara.ac.stp.base.ZTestStats;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds the fitted STP model's estimates, statistics and matrices, and writes the model
 * container scoring reads.
 */
public class OutputStats
{
	private static final Logger log = Logger.getLogger(OutputStats.class);
	
	/**
	 * processParameterStats reads this matrix to map each beta position to its model effect, so it
	 * must be set before the beta statistics are built.
	 */
	private LiteDesignMatrix 			designMatrix = null;	
	private int 						modelID = 0;
	private double[] 					beta = null;				// estimates for parameters
	/**
	 * This is set only together with beta, through setBeta.
	 */
	private CCBitSet					betaOfRedundancyIndicator = null;
	private List<RegParamAttributes> 	betaOfRegParamAttributes = null;
	private double[]                    alpha = null;                 // the estimate for AR fields
	private CCBitSet					alphaOfRedundancyIndicator = null;
	private STLocations                locations = null;	
	private Timer 						timer = null;
	private int							numOfMissingRecords = 0;
	private int							numOfExcludeLocations = 0;
	private TrainingInstances			trainData = null;     // training data for STPXML
	/**
	 * This starts true and changes only through setEOF.
	 */
	private boolean					    isEOF = true;
	private double[]					covarParams = null;		// parameters of the variogram
	private ZTestStats					testOfDecayOverSpace = null;
	private ZTestStats					testOfHomogeneityOfVariances = null;
	
	private CovarianceMatrix			spaCovMatData = null;  // spatial covariance matrix
	private CovarianceMatrix            invCovMatData = null;  // inverse of spatial covariance matrix
	private CovarianceMatrix            betaCovMatData = null; // regression covariance matrix
	
	/**
	 * These statistics stay at the missing value until their setters run.
	 */
	private double 						dMSE = MissingValue.getMissing();
	
	private double 						rSquare = MissingValue.getMissing();
	private double						adjustRSquare = MissingValue.getMissing();
	private CovarianceMatrix			correlationCovMat = null;
	private CovarianceMatrix			alphaCovMat = null;
	private List<ModelEffect>			regrModelEffects = null;
	private List<RegrParameterStats>	regrCoefficients = null;
	private List<RegrParameterStats>	arCoefficients = null;
	private List<LocationCluster>		locationClusters=null;
	private List<ModelTestIIIStats>		testIII=null;
	
	/**
	 * These stay -1 until setMaxValueInfo finds a row. With a one-row matrix the value row and
	 * column stay unchanged, because there is no strictly lower entry.
	 */
	private int							maxSumValueRow = -1;
	private int							maxValueRow = -1;
	private int							maxValueColumn = -1;
	
	public OutputStats(){
		
		initData();
	}
	
	/**
	 * Default holders are created here, so exportSTP's object null checks pass. Whether each part
	 * is written then depends on its data being non-null. A setter may still replace a holder with
	 * null, and that part is then skipped.
	 */
	private void initData(){
		//init training data
		trainData = new TrainingInstances("TrainingInstances", "TrainingInstances.csv" , "TrainingInstances.xml");
		//init covariance matrix 
		spaCovMatData = new CovarianceMatrix("SpatialCovarianceMatrix", "SpatialCovarianceMatrix.csv", "SpatialCovarianceMatrix.xml");
		// This holder receives the inverse Cholesky factor. exportSTP writes the inverse derived
		// from it, not this holder's own data.
		invCovMatData = new CovarianceMatrix("InverseOfSpatialCovarianceMatrix", "InverseOfSpatialCovarianceMatrix.csv", "InverseOfSpatialCovarianceMatrix.xml");
		betaCovMatData = new CovarianceMatrix("BetaCovarianceMatrix", "BetaCovarianceMatrix.csv", "BetaCovarianceMatrix.xml");
		
		// These two holders go to the StatXML container, not the PMML one.
		correlationCovMat = new CovarianceMatrix("CorrelationCovarianceMatrix", "CorrelationCovarianceMatrix.csv", "CorrelationCovarianceMatrix.xml");
		alphaCovMat = new CovarianceMatrix("AlphaCovarianceMatrix", "AlphaCovarianceMatrix.csv", "AlphaCovarianceMatrix.xml");
	}
	
	/**
	 * The substring of name picks the container's mime type: "PMML", then "StatXML". Any other
	 * name passes null metadata to buildContainer.
	 */
	private WritableContainer createWritableContainer(String name, ContainerService service)
	{
		MetaData meta = null;
        WritableContainer writer = null;
        if (name.contains("PMML"))
        {
        meta = new MetaData(new Tuple2<String,String>("mime-type", MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType() )); 
        }
        else if(name.contains("StatXML"))
        {
        	meta = new MetaData(new Tuple2<String,String>("mime-type",MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType())); 
        }
        
            writer = service.buildContainer(name, meta);
 
       // The container is opened before it is returned so entries can be created at once. The
       // caller must close it before calling asReadableContainer.
       writer.open();
       return writer;
	}
	/**
	 * Picks the entry name and metadata from the substrings of name. CSV and XML entries keep
	 * their own name and are keyed by index.
	 */
	private OutputStream createOutputStream(int index, String name, WritableContainer writer)
	{
		MetaData meta = null;
		// Tested before the generic ".xml" branch, because "STPXML.xml" also contains ".xml". The
		// entry name is fixed whatever name holds, and index is not used here.
		if (name.contains("STPXML.xml"))
		{
			meta = new MetaData(new Tuple2<String,String> (name,MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType()));
			return writer.createEntry(new ContainerEntry("STPXML.xml", meta));
		}
		else if(name.contains("StatXML"))
		{
			meta = new MetaData(new Tuple2<String,String> (name,MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType()));
			return writer.createEntry(new ContainerEntry("StatXML.xml", meta));
		}
		else if(name.contains(".csv"))
		{
			// For example, index 3 with "SpatialCovarianceMatrix.csv" gives the metadata pair
			// ("m3_csv", "m3").
			String indexOfMeta= "m" + index;
			String indexOfType= indexOfMeta + "_csv";
			meta = new MetaData(new Tuple2<String,String>(indexOfType, indexOfMeta));
			return writer.createEntry(new ContainerEntry(name,meta));
		}
		else if(name.contains(".xml"))
		{
			String indexOfMeta= "m" + index;
			String indexOfType= indexOfMeta + "_xml";
			meta = new MetaData(new Tuple2<String,String>(indexOfType, indexOfMeta));
			return writer.createEntry(new ContainerEntry(name,meta));
		}
		else
		{
			// An unmatched name is only logged at debug level, and null is returned.
			log.debug("ERROR: createOutputStream() " + name);
		}
			
		return null;
	}
	
	/**
	 * Appends the model container (STPXML with its training instances and matrices) to containers,
	 * then the StatXML container (StatXML.xml with the correlation and AR covariance matrices).
	 */
	public void exportSTP(VarList varList, STPSettings settings, ApplicationInfo appInfo, DataModel dataModel, MutableParameters parameters,  ContainerService service , List<ReadableContainer> containers) throws IOException
	{
		// The container is added only after its close succeeds.
		WritableContainer pmmlWriter = createWritableContainer("PMML", service);
		// Each later entry increments this counter before use, so keys run on across both
		// containers. With every part present, the training data takes 1 and 2, the spatial matrix
		// 3 and 4, the inverse 5 and 6, and the beta matrix 7 and 8.
		int indexOfFile = 0;
		OutputStream outPMML = createOutputStream(indexOfFile,"STPXML.xml",pmmlWriter);
		//Export STPXML.xml
		STPXMLExporter pmml = new STPXMLExporter(varList, settings, appInfo, this);
		// The exporter reads this object's fields, so every setter has to run before exportSTP.
		pmml.exportSTPXML(outPMML);
		try{
			// An IOException while closing the STPXML entry is rethrown as an ACException with
			// XML_EXPORT_ERROR.
			outPMML.close();
		}catch (IOException e)
		{
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
		// The builder keeps the inverse Cholesky factor of the spatial covariance; the container
		// holds the inverse itself and the training instances as they are, as scoring reads them.
		CovarianceMatrix invCovMat = TrainingInstances.inverseOf(invCovMatData);
		// Export TrainingInstances
		if(trainData!=null&&trainData.getTrainDataMatries()!=null&&trainData.getTrainFields()!=null)
		{
			// This runs before both writes, so the CSV and XML entries are built from the same
			// untransformed instances.
			trainData.untransform(invCovMatData, 1 + settings.getLocationFieldList().size());
			indexOfFile++;
			OutputStream outTrain = createOutputStream(indexOfFile, trainData.getCsvFile(), pmmlWriter);
			trainData.exportTrainDataCsv(outTrain);
			indexOfFile++;
			outTrain = createOutputStream(indexOfFile,  trainData.getXmlFile(), pmmlWriter);
			trainData.exportTrainDataXML(outTrain);
		}
		//Export spatial Covariance
		if (spaCovMatData!=null&&spaCovMatData.getCovMatData()!=null)
		{
			indexOfFile++;
			OutputStream outCov = createOutputStream(indexOfFile, spaCovMatData.getCsvFile(), pmmlWriter);
			spaCovMatData.exportCovMatCsv(outCov);
			indexOfFile++;
			outCov = createOutputStream(indexOfFile, spaCovMatData.getXmlFile(), pmmlWriter);
			
			spaCovMatData.exportCovMatXML(outCov);
		}
		//Export inverse spatial Covariance
		if (invCovMat!=null&&invCovMat.getCovMatData()!=null)
		{
			indexOfFile++;
			OutputStream outCov = createOutputStream(indexOfFile, invCovMat.getCsvFile(), pmmlWriter);
			invCovMat.exportCovMatCsv(outCov);
			indexOfFile++;
			outCov = createOutputStream(indexOfFile, invCovMat.getXmlFile(), pmmlWriter);
			invCovMat.exportCovMatXML(outCov);
		}
		//Export beta Covariance
		if (betaCovMatData!=null&&betaCovMatData.getCovMatData()!=null)
		{
			indexOfFile++;
			OutputStream outCov = createOutputStream(indexOfFile, betaCovMatData.getCsvFile(), pmmlWriter);
			betaCovMatData.exportCovMatCsv(outCov);
			indexOfFile++;
			outCov = createOutputStream(indexOfFile, betaCovMatData.getXmlFile(), pmmlWriter);
			betaCovMatData.exportCovMatXML(outCov);
		}
		//Close PMMLWriter and ready to return
		pmmlWriter.close();
		containers.add(pmmlWriter.asReadableContainer());

		//  Export STATXML.xml, with the m-keys going on from the PMML container's
		WritableContainer statxmlWriter = createWritableContainer("StatXML", service);
		// StatXML.xml is given 9 in the full example, and the post-increment leaves 10. The
		// correlation matrix therefore starts at 11, and StatXML.xml's own entry ignores the
		// index.
		indexOfFile++;
		OutputStream outStatXML = createOutputStream(indexOfFile++, "StatXML.xml", statxmlWriter);
		new StatXMLExporter(dataModel, parameters, this).exportStatXML(outStatXML);
		try{
			outStatXML.close();
		}catch (IOException e)
		{
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
		// Each matrix that has data gets a CSV and an XML entry. A null holder or null data skips
		// that matrix.
		for (CovarianceMatrix mat : new CovarianceMatrix[] { correlationCovMat, alphaCovMat })
		{
			if (mat!=null&&mat.getCovMatData()!=null)
			{
				indexOfFile++;
				mat.exportCovMatCsv(createOutputStream(indexOfFile, mat.getCsvFile(), statxmlWriter));
				indexOfFile++;
				mat.exportCovMatXML(createOutputStream(indexOfFile, mat.getXmlFile(), statxmlWriter));
			}
		}
		statxmlWriter.close();
		// As with the PMML container, it is added only after its close returns.
		containers.add(statxmlWriter.asReadableContainer());
	}

	public void setDesignMatrix(LiteDesignMatrix designMatrix){
		this.designMatrix = designMatrix;
	}
	
	public LiteDesignMatrix getDesignMatrix(){
		return designMatrix;
	}
	
	/**
	 * There is no setter here, so this stays 0.
	 */
	public int getModelID() {
		return modelID;
	}


	public double[] getBeta() {
		return beta;
	}

	/**
	 * Keeps the estimates paired with their redundancy flags. processParameterStats loops over
	 * beta.length.
	 */
	public void setBeta(double[] beta, CCBitSet redundancyIndicator)
	{
		this.beta = beta;
		this.betaOfRedundancyIndicator = redundancyIndicator;
	}
	

	public CCBitSet getBetaOfRedundancyIndicator()
	{
		return betaOfRedundancyIndicator;
	}
	
	public List<RegParamAttributes> getBetaOfRegParamAttributes() {
		return betaOfRegParamAttributes;
	}

	public void setBetaOfRegParamAttributes(List<RegParamAttributes> regParamAttributes) {
		this.betaOfRegParamAttributes = regParamAttributes;
	}

	public double[] getAlpha() {
		return alpha;
	}

	
	public CCBitSet getAlphaOfRedundancyIndicator()
	{
		return alphaOfRedundancyIndicator;
	}
	
	/**
	 * Same pairing as setBeta, for the AR estimates that processParameterStats uses when isBeta is
	 * false.
	 */
	public void setAlpha(double[] alpha, CCBitSet redundancyIndicator)
	{
		this.alpha = alpha;
		this.alphaOfRedundancyIndicator = redundancyIndicator;
	}
	
	


	public STLocations getLocations() {
		return locations;
	}

	public void setLocations(STLocations locations) {
		this.locations = locations;
	}

	public void setTimer(Timer timer){
		this.timer = timer;
	}
	
	public Timer getTimer(){
		return timer;
	}

	public int getNumOfMissingRecords() {
		return numOfMissingRecords;
	}

	public void setNumOfMissingRecords(int numOfMissingRecords) {
		this.numOfMissingRecords = numOfMissingRecords;
	}

	/**
	 * No setter replaces this holder, so the object created in initData is the one exportSTP
	 * writes.
	 */
	public TrainingInstances getTrainData() {
		return trainData;
	}


	
	/**
	 * The same holds for the matrix holders: exportSTP writes the objects returned here unless
	 * their data is null.
	 */
	public CovarianceMatrix getSpaCovMatData() {
		return spaCovMatData;
	}


	public CovarianceMatrix getInvCovMatData() {
		return invCovMatData;
	}


	public CovarianceMatrix getBetaCovMatData() {
		return betaCovMatData;
	}


	public double getMSE() {
		return dMSE;
	}

	public void setMSE(double dMSE) {
		this.dMSE = dMSE;
	}

	public double getRSquare() {
		return rSquare;
	}

	public void setRSquare(double rSquare) {
		this.rSquare = rSquare;
	}

	public double getAdjustRSquare() {
		return adjustRSquare;
	}

	public void setAdjustRSquare(double adjustRSquare) {
		this.adjustRSquare = adjustRSquare;
	}

	public CovarianceMatrix getCorrelationCovMat()
	{
		return correlationCovMat;
	}
	
	public CovarianceMatrix getAlphaCovMat()
	{
		return alphaCovMat;
	}
	

	public void setRegrModelEffects(List<ModelEffect> regrModelEffects) {
		this.regrModelEffects = regrModelEffects;
	}

	public boolean isEOF() {
		return isEOF;
	}
	
	/**
	 * Builds the coefficient statistics for beta or alpha.
	 * @param isBeta true - beta, false - alpha
	 * @param stdErrMat variances of the estimates
	 * @param tTest t statistics
	 * @param pValue significances
	 * @param df degrees of freedom
	 * @param sigLevel significance level for the confidence interval
	 */
	public void processParameterStats(boolean isBeta, double[] stdErrMat, double[] tTest, double[] pValue, int df, double sigLevel)
	{
		// This is the two-sided t quantile. sigLevel 0.05 with df 20 gives idfT(0.975, 20), about
		// 2.086, and that multiplies each standard error for the interval.
		double pValueHalfAlpha = DistributionFunctions.idfT(1-sigLevel/2,df);
		if (isBeta)
		{
			// The list is created on first use and then only appended to, so a second call adds a
			// second set of rows.
			if (this.regrCoefficients==null)
			{
				this.regrCoefficients = new ArrayList<RegrParameterStats>();
			}
			
			if (this.beta==null||this.beta.length==0)
			{
				log.error("Beta should not be zero");
			}
			
			// designMatrix.getParameters(), tTest, pValue and stdErrMat are all indexed in step
			// with beta.
			for (int i=0;i<beta.length;i++){
				RegrParameterStats curStats = new RegrParameterStats();
				int modelEffInd = designMatrix.getParameters().get(i).getEffectIndex();
				if (designMatrix.hasIntercept())
				{
					// With an intercept, effect index 0 becomes 1, 1 becomes 2, and so on.
					modelEffInd ++;
				}
				curStats.setIndexOfModelEffect(modelEffInd);
				
				curStats.setTTest(tTest[i]);
				curStats.setParameterEstimate(beta[i]);
				// stdErrMat holds variances, so the square root gives the standard error used in
				// both interval bounds.
				curStats.setStandardError(Math.sqrt(stdErrMat[i]));
				curStats.setSignificance(pValue[i]);
				curStats.setDegreeFreedom(df);
				
				// For example, estimate 1.0 with variance 0.25 and quantile 2.086 gives 1.0 ± 0.5
				// × 2.086, which is the interval from -0.043 to 2.043.
				curStats.setConfIntervalUpper(beta[i]+Math.sqrt(stdErrMat[i])*pValueHalfAlpha);
				curStats.setConfIntervalLower(beta[i]-Math.sqrt(stdErrMat[i])*pValueHalfAlpha);	
				
				this.regrCoefficients.add(curStats);
			}
		}
		else // This is alpha
		{
			if (this.arCoefficients==null)
			{
				this.arCoefficients = new ArrayList<RegrParameterStats>();
			}
			
			if (this.alpha==null||this.alpha.length==0)
			{
				log.error("alpha should not be zero");
			}
			
			for (int i=0;i<alpha.length;i++){
				RegrParameterStats curStats = new RegrParameterStats();
				// AR parameters have no design effect, so the index is just the position in alpha.
				curStats.setIndexOfModelEffect(i);
				curStats.setTTest(tTest[i]);
				curStats.setParameterEstimate(alpha[i]);
				curStats.setStandardError(Math.sqrt(stdErrMat[i]));
				curStats.setSignificance(pValue[i]);
				curStats.setDegreeFreedom(df);
				curStats.setConfIntervalUpper(alpha[i]+Math.sqrt(stdErrMat[i])*pValueHalfAlpha);
				curStats.setConfIntervalLower(alpha[i]-Math.sqrt(stdErrMat[i])*pValueHalfAlpha);	

				this.arCoefficients.add(curStats);
			}
		}
	}
	
	/**
	 * Attribute indexes are 1-based, so three parameters get 1, 2 and 3. A null list returns null,
	 * and an empty one returns an empty list.
	 */
	public List<RegParamAttributes> createRegParamAttributes(VarList varList, List<RegrParameter> regrParameters) {
		
		List<RegParamAttributes> regParamAttributes = null;
		if(regrParameters != null){
			
			int count = regrParameters.size();
			regParamAttributes = new ArrayList<RegParamAttributes>(count);
			
			for (int index = 0; index < count; index++) {
				
				RegParamAttributes curParam = new RegParamAttributes(index + 1, regrParameters.get(index), varList );
				regParamAttributes.add(curParam);
			}
			
			return regParamAttributes;
		}
		
		return regParamAttributes;
	}

	public int getNumOfExcludeLocations() {
		return numOfExcludeLocations;
	}
	public void setNumOfExcludeLocations(int numOfExcludeLocations) {
		this.numOfExcludeLocations = numOfExcludeLocations;
	}
	
	/**
	 * For each row, this adds up all numRow entries to find maxSumValueRow, and tracks the largest
	 * strictly-lower entry for maxValueRow and maxValueColumn. Because the comparisons are strict,
	 * ties keep the first row or entry found. For [[1, 0.5], [0.5, 2]], the row sums are 1.5 and
	 * 2.5, so maxSumValueRow is 1, and the lower entry 0.5 gives row 1, column 0. The fields are
	 * not reset, so a null matrix keeps earlier results.
	 */
	public void setMaxValueInfo(DenseSymMatrix mat)
	{
		if (mat!=null)
		{
			int numRow = mat.getNRows();
			double row[];
			// Starting at -Double.MAX_VALUE lets any finite value win the first comparison. A NaN
			// never wins.
			double maxSum = -Double.MAX_VALUE;
			double maxValue = -Double.MAX_VALUE;
			double rowSum;
			for (int ir=0;ir<numRow;ir++)
			{
				row = mat.getRow(ir);
				rowSum = 0d;
				for (int ic=0;ic<numRow;ic++)
				{
					// only the strictly lower triangle is searched for the maximum entry
					if (ic<ir&&(row[ic] > maxValue))
					{
						maxValue = row[ic];
						maxValueRow = ir;
						maxValueColumn = ic;
					}
					rowSum += row[ic];
				}
				if (rowSum>maxSum)
				{
					maxSum = rowSum;
					
					maxSumValueRow = ir;
				}
			}
		}
	}


	/**
	 * This is null until processParameterStats runs with isBeta true.
	 */
	public List<RegrParameterStats> getRegrCoefficients() {
		return regrCoefficients;
	}

	/**
	 * This is null until processParameterStats runs with isBeta false.
	 */
	public List<RegrParameterStats> getArCoefficients() {
		return arCoefficients;
	}

	public List<ModelTestIIIStats> getTestIII() {
		return testIII;
	}

	public void setLocationClusters(List<LocationCluster> locationClusters) {
		this.locationClusters = locationClusters;
	}


	public void setTestIII(List<ModelTestIIIStats> testIII) {
		this.testIII = testIII;
	}

	public void setEOF(boolean isEOF) {
		this.isEOF = isEOF;
	}

	/**
	 * These variogram parameters are only held here, for readers such as the exporters that
	 * receive this object.
	 */
	public double[] getCovarParams() {
		return covarParams;
	}

	public void setCovarParams(double[] covarParams) {
		this.covarParams = covarParams;
	}

	public ZTestStats getTestOfDecayOverSpace() {
		return testOfDecayOverSpace;
	}

	public void setTestOfDecayOverSpace(ZTestStats testOfDecayOverSpace) {
		this.testOfDecayOverSpace = testOfDecayOverSpace;
	}

	public ZTestStats getTestOfHomogeneityOfVariances() {
		return testOfHomogeneityOfVariances;
	}

	public void setTestOfHomogeneityOfVariances(ZTestStats testOfHomogeneityOfVariances) {
		this.testOfHomogeneityOfVariances = testOfHomogeneityOfVariances;
	}
}
