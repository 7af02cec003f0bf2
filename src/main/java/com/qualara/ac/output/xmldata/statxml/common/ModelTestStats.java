package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * contains the Tests Statistic that used by one data group
 * including TTest, FTest, ZTest and ChiTest. 
 * contains the details of the relative test, user should get the concrete test by check the test type.
 * following APIs are used to get the data for one test of one data group
 */
@Copyright
public class ModelTestStats {
	
	/**
	 * the type of the test 
	 *
	 */
	public enum TestType {
		ChiSquareTest, TTest, FTest, ZTest
	}
	
	/**
	 * Filled only by the ChiTest attribute setters. The ChiTest getters read chiTest instead, so
	 * values here and there are not kept in step.
	 */
	private Map<StatisticName, Double> statMap =  new HashMap<StatisticName, Double>();
	private List<Statistic> statistics;
	private String description;
	private String testID;
	/**
	 * type follows the last test setter called and is what getTestType returns. testType is a
	 * separate string, kept by setTestType and returned by getTypeOfModelTest.
	 */
	private TestType type;
	private TTest tTest;
	private FTest fTest;
	private ZTest zTest;
	private ChiTest chiTest;
	private String testType;
	
	/**
	 * setter, set the description of the ModelTestStats
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * setter, set the type of the ModelTestStats
	 */
	public void setTestType(String testType) {
		this.testType = testType;
	}
	
	/**
	 * get the type of the ModelTestStats as set by setTestType
	 * @return the type of the ModelTestStats
	 */
	public String getTypeOfModelTest() {
		return this.testType;
	}

	/**
	 * get the Chi-Square test values collected from the ChiTest attributes
	 * @return the map of statistic names to values
	 */
	public Map<StatisticName, Double> getStatMap() {
		return this.statMap;
	}
	
	/**
	 * setter, set the statistics List of the ModelTestStats
	 */
	public void setStatistic(List<Statistic> statistics){
		this.statistics = statistics;
	}
	
	/**
	 * getter, get the statistics List of the ModelTestStats
	 * @return the statistics List of the ModelTestStats
	 */
	public List<Statistic> getStatistic(){
		return this.statistics;
	}
	
	/**
	 * utility method to support getting statistic for one Data group
	 * @param name the name of the statistic
	 * @return Statistic which contain the value for one test
	 */
	public Statistic getStat(String name){
		if(statistics == null)
			return null;
		for(Statistic stat : statistics){
			// Every statistic must have a non-null name. Matching is case sensitive and the first
			// match wins.
			if(stat.getName().equals(name))
				return stat;
		}
		return null;
	}
	
	/**
	 * get the description of the ModelTestStats
	 * @return the description of the ModelTestStats
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * get the test ID of the ModelTest
	 * @return test ID of the ModelTest
	 */
	public String getTestID() {
		return testID;
	}
	
	/**
	 * set the test ID of the ModelTest
	 * @param testID test ID of the ModelTest
	 */
	public void setTestID(String testID) {
		this.testID = testID;
	}

	/**
	 * set the degrees of freedom for the Chi-Square test. This method is called by the XML parser
	 * when the attribute df of the ChiTest element is parsed.
	 * @param df the degrees of freedom for the Chi-Square test
	 */
	@Path(xpath="ChiTest/@df")
	public void setChiTestDF(double df) {
		// The type is set even when the value below is dropped.
		type = TestType.ChiSquareTest;
		try {
			// The key is the description plus a suffix, so description "X" gives "X_df". The
			// description must be set before the attribute is parsed, or the key starts with
			// "null". Any exception from the lookup, such as an unknown name, drops the value
			// without notice.
			statMap.put(StatisticName.valueOf(this.description+"_df"), df);
		} catch (Exception e) {
			// no statistic name for this description, ignore the value
        }
	}

	/**
	 * set the significance value for the Chi-Square test. This method is called by the XML parser
	 * when the attribute sig of the ChiTest element is parsed.
	 * @param sig the significance value for the Chi-Square test
	 */
	@Path(xpath="ChiTest/@sig")
	public void setChiTestSig(double sig) {
		type = TestType.ChiSquareTest;
		try {
			// Same key rule as setChiTestDF, with the suffix _sig.
			statMap.put(StatisticName.valueOf(this.description+"_sig"), sig);
		} catch (Exception e) {
			// no statistic name for this description, ignore the value
        }
	}

	/**
	 * set the Chi-Square test statistic. This method is called by the XML parser
	 * when the attribute chiSquare of the ChiTest element is parsed.
	 * @param chiSquare the Chi-Square test statistic
	 */
	@Path(xpath="ChiTest/@chiSquare")
	public void setChiTestChiSquare(double chiSquare) {
		type = TestType.ChiSquareTest;
		try {
			// Same key rule as setChiTestDF, with the suffix _chiSquare.
			statMap.put(StatisticName.valueOf(this.description+"_chiSquare"), chiSquare);
		} catch (Exception e) {
			// no statistic name for this description, ignore the value
        }
	}

	/**
	 * set the ChiTest object. This method is called by the parser when the ChiTest element has been parsed.
	 * A previously set ChiTest is replaced.
	 * 
	 * @param test the ChiTest element that has been parsed
	 */
	public void setChiTest(ChiTest test) {
		type = TestType.ChiSquareTest;
		// Only this setter fills chiTest. The attribute setters above write to statMap alone, so
		// the ChiTest getters return null until a ChiTest object is given.
		chiTest = test;
	}

	/**
	 * set the TTest object. This method is called by the XML parser
	 * when a TTest element is parsed.
	 * @param tTest the TTest object
	 */
	public void setTTest(TTest tTest) {
		this.tTest = tTest;
		// Earlier test objects are kept, so getters for other test kinds may still return values
		// after type changes.
		type = TestType.TTest;
	}

	/**
	 * set the FTest object. This method is called by the XML parser
	 * when a FTest element is parsed.
	 * @param fTest the FTest object
	 */
	public void setFTest(FTest fTest) {
		this.fTest = fTest;
		type = TestType.FTest;
	}

	/**
	 * get the test type for the ModelTest. It can be Chi-Square Test, T-Test, F-Test or Z-Test
	 * @return the test type for the ModelTest
	 */
	public TestType getTestType() {
		return type;
	}

	/**
	 * set the ZTest object. This method is called by the XML parser
	 * when a ZTest element is parsed.
	 * @param zTest the ZTest object
	 */
	public void setZTest(ZTest zTest) {
		this.zTest = zTest;
		type = TestType.ZTest;
	}

	/**
	 * get the Chi-Square test statistic
	 * @return the Chi-Square test statistic
	 */
	public Double getChiTestChiSquare() {
		// null only means no ChiTest was set. A ChiTest whose fields were never set gives 0.0
		// here, since its fields default to zero.
		if (null == chiTest) {
			return null;
		}
		return chiTest.getChiSquare();
	}

	/**
	 * get the degrees of freedom for the Chi-Square test
	 * @return the degrees of freedom for the Chi-Square test
	 */
	public Integer getChiTestDF() {
		if (null == chiTest) {
			return null;
		}
		return chiTest.getDf();
	}

	/**
	 * get the significance value for the Chi-Square test
	 * @return the significance value for the Chi-Square test
	 */
	public Double getChiTestSig() {
		if (null == chiTest) {
			return null;
		}
		return chiTest.getSig();
	}

	/**
	 * get the T statistic for the T-Test
	 * @return the T statistic for the T-Test
	 */
	public Double getTTestTStatistic() {
		if (null == tTest) {
			return null;
		}
		// A TTest whose statistic was never set returns NaN here rather than null.
		return tTest.getTStatistic();
	}

	/**
	 * get the significance value for the T-Test
	 * @return the significance value for the T-Test
	 */
	public Double getTTestSig() {
		if (null == tTest) {
			return null;
		}
		return tTest.getSig();
	}

	/**
	 * get the degrees of freedom for the T-Test
	 * @return the degrees of freedom for the T-Test
	 */
	public Integer getTTestDF() {
		if (null == tTest) {
			return null;
		}
		return tTest.getDf();
	}

	/**
	 * get the F statistic for the F-Test
	 * @return the F statistic for the F-Test
	 */
	public Double getFTestFStatistic() {
		if (null == fTest) {
			return null;
		}
		return fTest.getFStatistic();
	}

	/**
	 * get the Z statistic for the Z-Test
	 * @return the Z statistic for the Z-Test
	 */
	public Double getZTestZStatistic() {
		if (null == zTest) {
			return null;
		}
		return zTest.getZStatistic();
	}
	
	/**
	 * get the significance value for the Z-Test
	 * @return the significance value for the Z-Test
	 */
	public Double getZTestSig() {
		if (null == zTest) {
			return null;
		}
		return zTest.getSig();
	}
	
	/**
	 * get the significance value for the F-Test
	 * @return the significance value for the F-Test
	 */
	public Double getFTestSig() {
		if (null == fTest) {
			return null;
		}
		return fTest.getSig();
	}

	/**
	 * get the numerator degrees of freedom for the F-Test
	 * @return the numerator degrees of freedom for the F-Test
	 */
	public Integer getFTestDF1() {
		if (null == fTest) {
			return null;
		}
		return fTest.getDf1();
	}

	/**
	 * get the denominator degrees of freedom for the F-Test
	 * @return the denominator degrees of freedom for the F-Test
	 */
	public Integer getFTestDF2() {
		if (null == fTest) {
			return null;
		}
		return fTest.getDf2();
	}
	
	/**
	 * class to hold information for chi-square tests
	 */
	public static class ChiTest {

		private double chiSquare;
		private int df;
		private double sig;
		
		/**
		 * get the Chi-Square test statistic
		 * @return the Chi-Square test statistic
		 */
		public double getChiSquare() {
			return chiSquare;
		}

		/**
		 * set the Chi-Square test statistic
		 * @param chiSquare the Chi-Square test statistic
		 */
		public void setChiSquare(double chiSquare) {
			this.chiSquare = chiSquare;
		}

		/**
		 * get the degrees of freedom for the Chi-Square test
		 * @return the degrees of freedom for the Chi-Square test
		 */
		public int getDf() {
			return df;
		}

		/**
		 * set the degrees of freedom for the Chi-Square test
		 * @param df the degrees of freedom for the Chi-Square test
		 */
		public void setDf(int df) {
			this.df = df;
		}

		/**
		 * set the degrees of freedom for the Chi-Square test
		 * @param df the degrees of freedom for the Chi-Square test
		 */
		public void setDf(double df) {
			// The fractional part is cut toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
			this.df = (int)df;
		}

		/**
		 * get the significance value for the Chi-Square test
		 * @return the significance value for the Chi-Square test
		 */
		public double getSig() {
			return sig;
		}

		/**
		 * set the significance value for the Chi-Square test
		 * @param sig the significance value for the Chi-Square test
		 */
		public void setSig(double sig) {
			this.sig = sig;
		}
	}

	/**
	 * class to hold information for the T-Test
	 *
	 */
	public static class TTest {

		/**
		 * The statistic and sig start as NaN so that an unset value differs from zero. df has no
		 * such marker and stays 0.
		 */
		private double tStatistic = Double.NaN;
		private int df;
		private double sig = Double.NaN;

		/**
		 * get the T statistic for the T-Test
		 * @return the T statistic for the T-Test
		 */
		public double getTStatistic() {
			return tStatistic;
		}

		/**
		 * set the T statistic for the T-Test
		 * @param tStatistic the T statistic for the T-Test
		 */
		public void setTStatistic(double tStatistic) {
			this.tStatistic = tStatistic;
		}

		/**
		 * get the degrees of freedom for the T-Test
		 * @return the degrees of freedom for the T-Test
		 */
		public int getDf() {
			return df;
		}

		/**
		 * set the degrees of freedom for the T-Test
		 * @param df the degrees of freedom for the T-Test
		 */
		public void setDf(int df) {
			this.df = df;
		}

		/**
		 * set the degrees of freedom for the T-Test
		 * @param df the degrees of freedom for the T-Test
		 */
		public void setDf(double df) {
			// Truncates toward zero like ChiTest.setDf(double): 3.9 becomes 3.
			this.df = (int)df;
		}
		
		
		/**
		 * get the significance value for the T-Test
		 * @return the significance value for the T-Test
		 */
		public double getSig() {
			return sig;
		}
		
		/**
		 * set the significance value for the T-Test
		 * @param sig the significance value for the T-Test
		 */
		public void setSig(double sig) {
			this.sig = sig;
		}

	}

	/**
	 * class to hold information for the F-Test
	 *
	 */
	public static class FTest {

		/**
		 * Unlike TTest, all fields start at zero, so an unset F statistic reads as 0.0.
		 */
		private double fStatistic;
		private int df1;
		private int df2;
		private double sig;

		/**
		 * get the F statistic for the F-Test
		 * @return the F statistic for the F-Test
		 */
		public double getFStatistic() {
			return fStatistic;
		}
		
		/**
		 * set the F statistic for the F-Test
		 * @param fStatistic the F statistic for the F-Test
		 */
		public void setFStatistic(double fStatistic) {
			this.fStatistic = fStatistic;
		}

		/**
		 * get the numerator degrees of freedom for the F-Test
		 * @return the numerator degrees of freedom for the F-Test
		 */
		public int getDf1() {
			return df1;
		}
		
		/**
		 * set the numerator degrees of freedom for the F-Test
		 * @param df1 the numerator degrees of freedom for the F-Test
		 */
		public void setDf1(int df1) {
			this.df1 = df1;
		}

		/**
		 * set the numerator degrees of freedom for the F-Test
		 * @param df1 the numerator degrees of freedom for the F-Test
		 */
		public void setDf1(double df1) {
			// Truncates toward zero: 1.5 becomes 1.
			this.df1 = (int)df1;
		}
		
		/**
		 * get the denominator degrees of freedom for the F-Test
		 * @return the denominator degrees of freedom for the F-Test
		 */
		public int getDf2() {
			return df2;
		}

		/**
		 * set the denominator degrees of freedom for the F-Test
		 * @param df2 the denominator degrees of freedom for the F-Test
		 */
		public void setDf2(int df2) {
			this.df2 = df2;
		}

		/**
		 * set the denominator degrees of freedom for the F-Test
		 * @param df2 the denominator degrees of freedom for the F-Test
		 */
		public void setDf2(double df2) {
			this.df2 = (int)df2;
		}
		
		/**
		 * get the significance value for the F-Test
		 * @return the significance value for the F-Test
		 */
		public double getSig() {
			return sig;
		}
		
		/**
		 * set the significance value for the F-Test
		 * @param sig the significance value for the F-Test
		 */
		public void setSig(double sig) {
			this.sig = sig;
		}
	}

	/**
	 * class to hold information for the Z-Test
	 *
	 */
	public static class ZTest {

		/**
		 * Both fields start at zero, so an unset value reads as 0.0 rather than NaN.
		 */
		private double zStatistic;
		private double sig;

		/**
		 * get the Z statistic for the Z-Test
		 * @return the Z statistic for the Z-Test
		 */
		public double getZStatistic() {
			return zStatistic;
		}
		
		/**
		 * set the Z statistic for the Z-Test
		 * @param zStatistic the Z statistic for the Z-Test
		 */
		public void setZStatistic(double zStatistic) {
			this.zStatistic = zStatistic;
		}
		
		/**
		 * get the significance value for the Z-Test
		 * @return the significance value for the Z-Test
		 */
		public double getSig() {
			return sig;
		}
		
		/**
		 * set the significance value for the Z-Test
		 * @param sig the significance value for the Z-Test
		 */
		public void setSig(double sig) {
			this.sig = sig;
		}
	}


}
