/*
 * Builds display attributes for one regression parameter: a name formatted from its index and a
 * readable label made from its factors and covariates. The constructor drives all of it. It
 * formats the name, then, for a non-intercept parameter, parses factors into name/value pairs and
 * builds the nested factor label. It then parses covariates and joins their label onto the factor
 * label. Parsing also fills the active-name lists, so those getters return null unless a factor or
 * covariate was parsed.
 */
package com.qualara.ac.acregres;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

public class RegParamAttributes
{
	public String copyright() { return "Copyright IBM Corp. 2011"; }
	
	private static final String LEFT_PARENTHESIS = "(";
	private static final String RIGHT_PARENTHESIS  = ")";
	/**
	 * Surrounding spaces make joined terms read as "A * B".
	 */
	private static final String ASTERISK = " * ";
	private static final String EQUALITY_SIGN = "=";
	private static final String LEFT_SQUARE_BRACKETS = "[";
	private static final String RIGHT_SQUARE_BRACKETS = "]";
	
	private RegrParameter regrParameter = null;
	private String name = ""; // The name of this parameter (formatted from the parameter index as "P" + zero-padded, grouped digits)
	private String label = ""; // The label of this parameter (formatted & concatenated factor & covariate names)

	// Factor Attributes & Associated Variable List
	private List<String> activeFactorNames = null;
	/**
	 * One decoded category per nest-level position, kept in nest-level order; null when the
	 * parameter has no factors.
	 */
	private List<Tuple2<String, String>> factorName2ValueList = null;
	
	// Covariate Attributes & Associated Variable List
	private List<String> activeCovariatesNames = null;
	private List<Tuple2<String, String>> covariateName2ValueList = null;
	
	public RegParamAttributes()
	{
		
	}
	
	/**
	 * A negative index or null parameter leaves the defaults: empty name and label, and null
	 * lists. An intercept skips parsing, so its lists stay null. A null varList sets the name but
	 * leaves the label empty.
	 */
	public RegParamAttributes(int indexOfRegParam, RegrParameter regParam, VarList varList)
	{
		if ( indexOfRegParam >= 0 && regParam != null )
		{
			regrParameter = regParam;
			name = formatParameterName(indexOfRegParam);
			
			if ( regParam.isIntercept() )
			{
				label = "Intercept";
			}
			else if ( varList != null )
			{
				factorName2ValueList = parseFactors(regParam, varList);
				label = formatParameterFactorLabel(regParam.getFactorNestLevels(), factorName2ValueList);
				
				// Covariates are formatted after factors because the covariate label either wraps
				// the factor label or is appended to it.
				covariateName2ValueList = parseCovariates(regParam, varList);
				label = formatParameterCovariateLabel(label, regParam.getCovMultiplicities(),
												      regParam.getFactorsInParens(), covariateName2ValueList);
			}
		}
	}
	
	public RegrParameter getRegrParameter() { return regrParameter; }
	
	public String getName() { return name; }
	
	public String getLabel() { return label; }
	
	public List<Tuple2<String, String>> getFactorName2ValueList() { return factorName2ValueList; }
	
	public List<Tuple2<String, String>> getCovariateName2ValueList() { return covariateName2ValueList; }
	
	/**
	 * Position i selects the factor index and category from parallel lists. Positions whose lookup
	 * yields null are skipped, which leaves the list shorter than nestLevels. The label formatter
	 * then returns an empty string. Repeated names are kept once in activeFactorNames, but every
	 * pair is kept in the returned list.
	 */
	protected List<Tuple2<String, String>> parseFactors(RegrParameter regParameter, VarList varList)
	{
		List<Tuple2<String, String>> tuple2_list = null;
		
		if ( regParameter.getNFactors()>0 )
		{
			activeFactorNames = new ArrayList<String>();

			tuple2_list = new ArrayList<Tuple2<String,String>>(regParameter.getNFactors());
			ArrayList<Integer> indexes = regParameter.getFactors();
			ArrayList<Integer> categories = regParameter.getFactorCategories();
			ArrayList<Integer> nestLevels = regParameter.getFactorNestLevels();
			for (int curNestLevel = 0; curNestLevel < nestLevels.size(); curNestLevel++)
			{
				Tuple2<String, String> name2value = parseFactorAttribute(curNestLevel, indexes, categories, varList);
				if ( name2value != null )
				{
					tuple2_list.add(name2value);
					if ( !activeFactorNames.contains(name2value.first) )
						activeFactorNames.add(name2value.first);
				}
			}
		}
		
		return tuple2_list;
	}
	
	protected Tuple2 <String, String> parseFactorAttribute(int curNestLevel, List<Integer> indexes, ArrayList<Integer> categories, VarList varList)
	{
		Tuple2<String, String> name2value = null;
		
		// A position past the end of either parallel list yields null instead of throwing.
		if ( curNestLevel >= 0 && indexes.size()>curNestLevel && categories.size()>curNestLevel )
		{
			int index = indexes.get(curNestLevel);
			
			Variable factorVar = varList.getVar(index);
			if ( factorVar != null )
			{
				// The stored category is an encoded integer; the variable's encoder maps it back
				// to the data value, which is then rendered as text.
				DataVal value = factorVar.getEncoder().decode(categories.get(curNestLevel));
				String category = VarListHelper.getDataVal(value);

				name2value = new Tuple2<String, String>(factorVar.getName(), category);
			}
		}
		
		return name2value;
	}
	
	protected List<Tuple2<String, String>> parseCovariates(RegrParameter regParameter, VarList varList)
	{
		List<Tuple2<String, String>> tuple2_list = null;
		
		if ( regParameter.getNCovariates()>0 )
		{
			activeCovariatesNames = new ArrayList<String>();

			tuple2_list = new ArrayList<Tuple2<String,String>>(regParameter.getNCovariates());
			ArrayList<Integer> indexes = regParameter.getCovariates();
			for (int curCov=0; curCov<indexes.size(); curCov++)
			{
				int index = indexes.get(curCov);
				// Multiplicity is looked up by the variable index, not by the loop position.
				int multiplicity = regParameter.getCovariateMult(index);
				
				Tuple2<String, String> name2value = this.parseCovariateAttribute(index, multiplicity, varList);
				if ( name2value != null )
				{
					tuple2_list.add(name2value);
					if ( !activeCovariatesNames.contains(name2value.first) )
						activeCovariatesNames.add(name2value.first);
				}
			}
		}
		
		return tuple2_list;
	}
	
	protected Tuple2 <String, String> parseCovariateAttribute(int curCovariate, int multiplicity, VarList varList)
	{
		Tuple2<String, String> name2value = null;
		
		if ( varList != null )
		{
			Variable covariateVar = varList.getVar(curCovariate);
			if ( covariateVar != null )
			{
				// The value is the multiplicity as decimal text, e.g. 2 becomes "2".
				String category = Long.toString(multiplicity);
				name2value = new Tuple2<String, String>(covariateVar.getName(), category);
			}
		}
		
		return name2value;
	}
	
	protected String formatParameterName( int indexOfRegParam )
	{
		// Comma grouping uses the default locale, and the separators count toward the width of 7.
		// For example, 1234567 already exceeds the width, so it gets no padding and gives
		// "P1,234,567".
		return String.format("P%1$,07d", indexOfRegParam);
	}
	
	protected int getMaxLevel(ArrayList<Integer> nestLevels)
	{
		// Starts at 0, so an empty list or all-negative levels give 0.
		int maxLevel = 0;
		
		for ( int level : nestLevels )
			if ( level > maxLevel )
				maxLevel = level;
		
		return maxLevel;
	}
	
	/**
	 * Example: levels [0,1] with pairs (A,a1),(B,b1). Level 1 gives "[B=b1]", level 0 adds "(" and
	 * "[A=a1]", and one ")" closes it: "[B=b1]([A=a1])". Factors on the same level are joined with
	 * " * ". A null list or a size mismatch returns "".
	 */
	protected String formatParameterFactorLabel(ArrayList<Integer> nestLevels, List<Tuple2<String, String>> name2valueList)
	{
		String label = "";		
		if ( name2valueList != null && nestLevels.size() == name2valueList.size() )
		{
			int nLevels = nestLevels.size();
			int maxNestLevel = getMaxLevel(nestLevels);
			int parentheses = 0;
			
			for ( int curLevel = maxNestLevel; curLevel > -1; curLevel-- )
			{
				if ( curLevel != maxNestLevel )
				{
					// Each level below the deepest opens a parenthesis, even when no factor sits
					// at that level. All of them are closed together at the end.
					label += LEFT_PARENTHESIS;
					parentheses++;
				}

				String factor = "";
				for ( int curNestLevel = 0; curNestLevel < nLevels; curNestLevel++ )
				{
					if ( curLevel == nestLevels.get(curNestLevel) )
					{
						String predictorName = name2valueList.get(curNestLevel).first;
						String categoryValue = name2valueList.get(curNestLevel).second;
						
						if ( !factor.isEmpty() )
							factor += ASTERISK;

						factor += RegParamAttributes.LEFT_SQUARE_BRACKETS + predictorName + EQUALITY_SIGN + categoryValue + RIGHT_SQUARE_BRACKETS;
					}
				}
				
				label += factor;
			}
			
			for ( int i = 0; i < parentheses; i ++ )
				label += RIGHT_PARENTHESIS;
		}

		return label;
	}
	
	/**
	 * Example: X with multiplicity 2 and Y with 1 give "X * X * Y". With factors in parentheses
	 * the result is "X * X * Y([B=b1])"; without them it is "[B=b1] * X * X * Y". A null list or a
	 * size mismatch returns curLabel unchanged.
	 */
	protected String formatParameterCovariateLabel(String curLabel, ArrayList<Integer> multiplicties, boolean hasFactorsInParens, List<Tuple2<String, String>> name2valueList)
	{
		String label = curLabel;
		
		if ( name2valueList != null && name2valueList.size() == multiplicties.size() )
		{
			String covLabel = "";
			for ( int index=0; index<name2valueList.size(); index++ )
			{
				String predictorName = name2valueList.get(index).first;
				
				if ( !covLabel.isEmpty() )
					covLabel += ASTERISK;

				covLabel += predictorName;
				// A multiplicity of 1 or less still writes the name once.
				for ( int curMulti = 1; curMulti<multiplicties.get(index); curMulti++)
				{
					covLabel += ASTERISK;
					covLabel += predictorName;
				}
			}
			
			if ( label.isEmpty() )
			{
				label = covLabel;
			}
			else
			{
				if ( hasFactorsInParens )
					label = covLabel + LEFT_PARENTHESIS + label + RIGHT_PARENTHESIS;
				else
					label += ASTERISK + covLabel;
			}
		}
		
		return label;
	}
	
	public List<String> getActiveFactorNames() { return activeFactorNames; }

	public List<String> getActiveCovariatesNames() { return activeCovariatesNames; }

	/**
	 * Overwrites the name computed in the constructor.
	 */
	public void setName(String name) { this.name = name; }
	
	public void setLabel(String label) { this.label = label; }

	@Override
	public String toString()
	{
		return "RegParamAttributes [regrParameter=" + regrParameter + ", name="
				+ name + ", label=" + label + ", activeFactorNames="
				+ activeFactorNames + ", factorName2ValueList="
				+ factorName2ValueList + ", activeCovariatesNames="
				+ activeCovariatesNames + ", covariateName2ValueList="
				+ covariateName2ValueList + "]";
	}
}
