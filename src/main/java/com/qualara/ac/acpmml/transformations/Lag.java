/*
 * Produces, for each record in turn, the value a variable had N records earlier. The value is
 * returned only when every block-indicator variable still equals its value from N records earlier;
 * otherwise the variable's null value is returned. getValue keeps FIFO windows across calls, one
 * for the variable and one per indicator, so it must see each record once and in stream order.
 */
package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Vector;

public class Lag extends BaseExpression implements Expression {

	protected int N = 1;
	
	protected Deque<DataVal> previousValues = new ArrayDeque<DataVal>();

	protected Vector<Variable> blockIndicatorVars = null;
	
	protected Vector<Deque<DataVal>> blockIndicatorValues = new Vector<Deque<DataVal>>();
	
	protected Variable var = null;
	
	/**
	 * v2 must be non-null because its size is read; one empty window is created per indicator, at
	 * the same index as that indicator.
	 */
	public Lag(Variable v, int n, Vector<Variable> v2) {
		var = v;
		N = n;
		blockIndicatorVars = v2;
		if ( blockIndicatorValues.size() < blockIndicatorVars.size() ) {
			for ( int i=0 ; i < blockIndicatorVars.size() ; i++ ) {
				blockIndicatorValues.add(new ArrayDeque<DataVal> () );
			}
		}
	}
		
	@Override
	public ExpressionType getType() {
		return ExpressionType.Lag;
	}
	
	@Override
	public DataVal getValue(Record r) {
		DataVal retVal = null;
		DataVal dataVal = null;
		if ( null != var ) {
			int valIndex = var.getValueIndex();
			if ( var.isDerived() ) {
				dataVal = ((TransformVar)var).getValue(r);		
			} else if ( 0 <= valIndex ) {
				dataVal = r.getField(var.getValueIndex());			
			}
			boolean isBlockIndicator = true;
			for ( int i=0 ; i < blockIndicatorVars.size() ; i++ ) {
				DataVal tempValue = null;
				// This local shadows the field var only inside the loop; after the loop the field
				// is in scope again.
				Variable var = blockIndicatorVars.get(i);
				Deque<DataVal> oneBlockIndicatorValues = blockIndicatorValues.get(i);
				if ( null != var ) {
					if ( var.isDerived() ) {
						tempValue = ((TransformVar)var).getValue(r);
					} else {
						tempValue = r.getField(var.getValueIndex());
					}
					// A full window's head is this indicator's value from N records back. A
					// mismatch marks a block change and suppresses the lagged result, and the head
					// is dropped to make room.
					if ( oneBlockIndicatorValues.size()==N ) {
						DataVal previousValue = oneBlockIndicatorValues.getFirst();
						if ( ! previousValue.equals(tempValue) ) {
							isBlockIndicator = false;
						}
						oneBlockIndicatorValues.removeFirst();
					}
					if ( null != tempValue ) {
						oneBlockIndicatorValues.addLast(tempValue);					
					}
				}	
			}			
			// Example with N=2 and values a, b, c: the first two calls find fewer than two entries
			// and return null; the third returns a and leaves b, c in the window.
			if ( previousValues.size() == N ) {
				if ( isBlockIndicator ) {
					DataVal previousValue = previousValues.getFirst();
					retVal = previousValue;
				}
				previousValues.removeFirst();
			}
			if ( null != dataVal ) {
				previousValues.addLast(dataVal);
			}
			if ( null == retVal ) {
				retVal = var.makeNull();
			}
		}
		return retVal;
	}
}
