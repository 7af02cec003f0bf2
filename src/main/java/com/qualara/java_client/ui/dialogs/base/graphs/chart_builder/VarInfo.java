package com.qualara.java_client.ui.dialogs.base.graphs.chart_builder;

import com.qualara.vis.specification.Attribute;
import com.qualara.vis.specification.ExtensionSpecification;
import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.aesthetic.ColorAestheticSpecification;
import com.qualara.vis.specification.data.SourceVariableSpecification;
import com.qualara.vis.specification.element.ElementSpecification;
import com.qualara.vis.specification.facet.CrossSpecification;
import com.qualara.vis.specification.facet.FacetingSpecification;
import com.qualara.vis.specification.facet.VariableReferenceSpecification;
import com.qualara.vis.specification.format.RelabelSpecification;

import java.util.Vector;

//================================================================================================
/**
 * Class to handle or keep information about a variable needed in the UI in a central location
 *
 */
public class VarInfo
{
	/**
	 * Pairs a category's original data value with its relabeled value. It is non-static, so each
	 * instance belongs to an enclosing VarInfo.
	 */
	class CatInfo
	{
		String mValue; // Relabeled Value
		String mOrgValue; // Orginal data Value
		
		public CatInfo()
		{			
		}
	}
	
	//------------------------------------------------------------------------------------------------
	
	private SourceVariableSpecification mVarSpec;
	private boolean mCategorical;
	private boolean mEmptyVariable;
	/**
	 * Filled only for categorical variables that carry relabels; otherwise it stays empty.
	 */
	private Vector<CatInfo> mCategories = new Vector<CatInfo>();
	
	//------------------------------------------------------------------------------------------------
	
	/** Constructor */
	public VarInfo(SourceVariableSpecification varSpec, int nCategories)
	{
		// varSpec must be non-null, because it is dereferenced on the next line.
		mVarSpec = varSpec;
		mCategorical = mVarSpec.getCategorical();
		
		// Determine if we have an "empty variable"
		Attribute shortLabel = (Attribute)mVarSpec.getAttribute("shortLabel");
		// A missing or zero-length short label marks the variable as empty or dummy.
		mEmptyVariable = (shortLabel == null || shortLabel.toString().length() == 0);
		
		if (mCategorical)
			acquireCategories(nCategories);
	}
	
	//------------------------------------------------------------------------------------------------

	public int categoryCount() { return mCategories.size(); }

	//------------------------------------------------------------------------------------------------
	
	/** @return Spec for this variable */
	public SourceVariableSpecification getVarSpec() { return mVarSpec; }
	
	//------------------------------------------------------------------------------------------------
	
	/** @return Is the variable categorical? */
	public boolean isCategorical() { return mCategorical; }
	
	//------------------------------------------------------------------------------------------------
	
	/** @return List of categories. (Empty if the var is continuous). */
	public Vector<CatInfo> getCategories() { return mCategories; }
	
	//------------------------------------------------------------------------------------------------
	
	/** Is this an empty (or dummy) variable? */
	public boolean isEmptyVariable() { return mEmptyVariable; }
	
	//------------------------------------------------------------------------------------------------
	
	/** @return Does this variable represent the low end of a range? */
	public boolean isRangeLow()
	{
		ExtensionSpecification[] extSpecs = mVarSpec.getExtensionSpecifications();

		for (ExtensionSpecification extSpec : extSpecs)
		{
			// Only the exact, case-sensitive value "low" counts, and one matching extension is
			// enough.
			String key = extSpec.get("low_range_key");

			if (key != null && key.equals("low"))
				return true;
		}

		return false;
	}
	
	//------------------------------------------------------------------------------------------------
	
	/** @return Does this variable represent the high end of a range? */
	public boolean isRangeHigh()
	{
		ExtensionSpecification[] extSpecs = mVarSpec.getExtensionSpecifications();

		for (ExtensionSpecification extSpec : extSpecs)
		{
			String key = extSpec.get("high_range_key");

			// Only the exact value "high" under "high_range_key" counts, as in isRangeLow.
			if (key != null && key.equals("high"))
				return true;
		}

		return false;
	}
	
	//------------------------------------------------------------------------------------------------
	
	/** Will this variable be used for the x axis? */
	public boolean isXVar()
	{
		// Get all references to the variable
		Specification[] refs = mVarSpec.getTop().getReferencesTo(mVarSpec.getId());
		
		// Look for element specifications
		for (int i = 0; i < refs.length; i++)
		{
			Specification ref = refs[i];
			
			if (ref instanceof ElementSpecification)
			{
				// Compared with equals, so a reference in any other slot of the element does not
				// count as X.
				if (mVarSpec.equals(((ElementSpecification)ref).getX()))
					return true;
			}
		}
		
		return false;
	}
	
	//------------------------------------------------------------------------------------------------
	
	/** Will this variable be used for the y axis? */
	public boolean isYVar()
	{
		// Get all references to the variable
		Specification[] refs = mVarSpec.getTop().getReferencesTo(mVarSpec.getId());
		
		// Look for element specifications
		for (int i = 0; i < refs.length; i++)
		{
			Specification ref = refs[i];
			
			if (ref instanceof ElementSpecification)
			{
				// Only an element whose Y equals this spec counts.
				if (mVarSpec.equals(((ElementSpecification)ref).getY()))
					return true;
			}
		}
		
		return false;
	}
	
	//------------------------------------------------------------------------------------------------
	
	/** @return Is this a panel variable? */
	public boolean isPanelVar()
	{
		// Get all references to the variable
		Specification[] refs = mVarSpec.getTop().getReferencesTo(mVarSpec.getId());
		
		// Look for variable reference specifications
		for (int i = 0; i < refs.length; i++)
		{
			Specification ref = refs[i];
			
			if (ref instanceof VariableReferenceSpecification)
			{
				// Only a reference inside a cross that sits directly under faceting counts. Other
				// nestings return false.
				Specification parent = ref.getParent();
				if (parent instanceof CrossSpecification)
				{
					parent = parent.getParent();
					
					if (parent instanceof FacetingSpecification)
						return true;
				}
			}
		}
		
		return false;
	}
	
	//------------------------------------------------------------------------------------------------
	
	/** @return Is this a color split variable? */
	public boolean isColorSplitVar()
	{
		// Get all references to the variable
		Specification[] refs = mVarSpec.getTop().getReferencesTo(mVarSpec.getId());
		
		// Look for color aesthetic specifications
		for (int i = 0; i < refs.length; i++)
		{
			Specification ref = refs[i];
			
			// Any color aesthetic that references the variable counts, whatever element owns it.
			if (ref instanceof ColorAestheticSpecification)
				return true;
		}
		
		return false;
	}
	
	//------------------------------------------------------------------------------------------------
	
	private void acquireCategories(int nCategories)
	{
		// Read the variable's categories (via relabels spec)
		@SuppressWarnings("rawtypes")
		Specification[] relabels =
			mVarSpec.findDescendantsOfType(RelabelSpecification.class);
		
		// Relabeled?
		if (relabels != null && relabels.length > 0)
		{
			// Caps the list at nCategories entries, so 5 relabels with nCategories 3 give 3
			// categories. The count is at least 1 after the increment, so zero or a negative
			// nCategories never matches and every relabel is taken.
			int count = 0;
			for (RelabelSpecification relabel : (RelabelSpecification[])relabels)
			{
				CatInfo catInfo = new CatInfo();
				catInfo.mOrgValue = relabel.getFrom();
				catInfo.mValue = relabel.getTo();
				
				mCategories.add(catInfo);
				
				if (++count == nCategories)
					break;
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------
}
