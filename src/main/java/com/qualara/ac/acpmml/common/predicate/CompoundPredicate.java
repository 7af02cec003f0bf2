package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acpmml.record.EncodedRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CompoundPredicate class represents inner node of tree structure. compound node may contains compound node or simple
 * node
 */
public class CompoundPredicate extends AbstractPredicate implements ScorePredicate
{
	//~ Instance fields
	// //////////////////////////////////////////////////////////////////////////////////////////////
	
	private CompoundBooleanOperator operator = CompoundBooleanOperator.unknown;
	private ArrayList<ScorePredicate> predicates = new ArrayList<ScorePredicate>();
	
	private PredicateResult[] predicatesResults;
	
	//~ Constructors
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	public CompoundPredicate(CompoundBooleanOperator op)
	{
		operator = op;
	}
	
	//~ Methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	public PredicateType getPredicateType()
	{
		return PredicateType.CompoundPredicate;
	}
	
	// evaluate the child nodes, keeping their true/false/unknown results, and combine them by the operator
	public PredicateResult evaluate(EncodedRecord record)
	{
		PredicateResult result = PredicateResult.Unknown;
		
		// Reuse the per-child result array while the child count is unchanged; children added
		// since the last call force a new array of the current size.
		if (predicatesResults != null &&
				predicatesResults.length == predicates.size()) {
			Arrays.fill(predicatesResults, PredicateResult.Unknown);
		}
		else
			predicatesResults = ArrayUtils.newArray(predicates.size(), PredicateResult.Unknown);
		
		// "and" operator, false or unknown is false/unknown result .
		boolean bUnknown = false;
		switch (operator)
		{
			case or:
				for (int i = 0; i < predicates.size(); i++)
				{
					predicatesResults[i] = predicates.get(i).evaluate(record);
					
					if (predicatesResults[i] == PredicateResult.True)
					{
						result = PredicateResult.True;
						break;
					}
					
					// One Unknown with no True makes the result Unknown, e.g. {False, Unknown}
					// gives Unknown; with no children the result is False.
					if (bUnknown == false && predicatesResults[i] == PredicateResult.Unknown)
						bUnknown = true;
				}
				
				if (result != PredicateResult.True && bUnknown == false)
					result = PredicateResult.False;
				break;
				
			case and:
				
				for (int i = 0; i < predicates.size(); i++)
				{
					predicatesResults[i] = predicates.get(i).evaluate(record);
					if (predicatesResults[i] == PredicateResult.False)
					{
						result = PredicateResult.False;
						break;
					}
					
					// Mirror of or: {True, Unknown} gives Unknown, and an empty child list gives
					// True.
					if (bUnknown == false && predicatesResults[i] == PredicateResult.Unknown)
						bUnknown = true;
				}
				
				if (result != PredicateResult.False && bUnknown == false)
					result = PredicateResult.True;
				break;
				
			case xor:
				
				int nTrue = 0;
				for (int i = 0; i < predicates.size(); i++)
				{
					predicatesResults[i] = predicates.get(i).evaluate(record);
					// Any Unknown child makes the whole xor Unknown; otherwise an odd number of
					// True is True, e.g. True, True, True gives True.
					if (predicatesResults[i] == PredicateResult.Unknown)
					{
						bUnknown = true;
						break;
					}
					
					if (predicatesResults[i] == PredicateResult.True)
						++nTrue;
				}
				
				if (!bUnknown)
					result = (nTrue % 2 == 0) ? PredicateResult.False : PredicateResult.True;
				break;
				
			case surrogate:
				// only eval the 1st node, as surrogate node evaluates after actual split node in tree node
				// e.g. (c=red AND d=6) srrogate (b > 32) --> evaluates (c=red AND d=6) first, if unknown, then use
				// (b > 32) find out TRUE or not
				int nLen = predicates.size();
				if (nLen > 0)
				{
					// The first child's result is not stored, so predicatesResults[0] stays
					// Unknown.
					result = predicates.get(0).evaluate(record);
					
					// Missing value
					if (result == PredicateResult.Unknown && nLen > 1)
						for (int i = 1; i < predicates.size(); i++)
						{
							predicatesResults[i] = predicates.get(i).evaluate(record);
							if (predicatesResults[i] != PredicateResult.Unknown)
							{
								// Only a True from a fallback child is reported as SurrogateTrue;
								// False passes through, and if every child is Unknown the result
								// stays Unknown.
								result = (predicatesResults[i] == PredicateResult.True) ? PredicateResult.SurrogateTrue
										: predicatesResults[i];
								break;
							}
						}
				}
				break;
		}
		
		return result;
	}
	
	
	// return the predicate result of the node at index of surrogate node, falling back to the following nodes when unknown
	public PredicateResult evaluateSurrogate(EncodedRecord record, int index)
	{
		// Returns False, not Unknown, when the operator is not surrogate or index is outside the
		// child list.
		PredicateResult result = PredicateResult.False;
		
		if (operator == CompoundBooleanOperator.surrogate)
		{
			int nLen = predicates.size();
			if (index >= 0 && index < nLen) {
				result = predicates.get(index).evaluate(record);
				
				// Missing value meet
				if (result == PredicateResult.Unknown && nLen > 1)
				{
					// Only children after index are tried, e.g. index 1 of 3 children falls back
					// to child 2 alone.
					for (int i = index + 1; i < nLen; i++) {
						PredicateResult tmp = predicates.get(i).evaluate(record);
						if (tmp != PredicateResult.Unknown) {
							result = (tmp == PredicateResult.True) ?
									PredicateResult.SurrogateTrue : tmp;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	public CompoundBooleanOperator getBooleanOperator()
	{
		return operator;
	}
	
	public void setBooleanOperator(CompoundBooleanOperator booleanOperator)
	{
		operator = booleanOperator;
	}
	
	
	public void addPredicate(ScorePredicate predicate)
	{
		predicates.add(predicate);
	}
	
	public List<ScorePredicate> getPredicates()
	{
		return predicates;
	}

	@Override
	public String toString() {
		return "CompoundPredicate [operator=" + operator + ", predicates="
				+ predicates + "]";
	}
}
