/*
 * Base for score predicates that keeps the split variable and supplies fallbacks: any record
 * evaluates to Unknown and the type reports Unknown unless a subclass overrides them.
 */
package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.record.EncodedRecord;

public abstract class AbstractPredicate  implements ScorePredicate
{
	/**
	 * Stays null until setSplitVar is called.
	 */
	protected Variable splitVar;
	
	//~ Methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////
	public String copyright()
	{
		return "Copyright IBM Corp. 2011";
	}
	
	public PredicateType getPredicateType()
	{
		return PredicateType.Unknown;
	}
	
	/**
	 * Under CompoundPredicate's and/or, this Unknown leaves the result Unknown unless another
	 * child decides it.
	 */
	public PredicateResult evaluate(EncodedRecord record)
	{
		return PredicateResult.Unknown;
	}
	
	public Variable getSplitVar() {
		return (splitVar);
	}
	
	public void setSplitVar(Variable var) {
		splitVar = var;
	}
	
	public String toString() {
		return "AbstractPredicate [splitVar=" + splitVar + "]";
	}
}
