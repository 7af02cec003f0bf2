package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * represent for derived variable
 */
public class TransformVar extends Variable {
	/**
	 * Changing this id makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -6427677594064691118L;

	/**
	 * @return the copyright
	 */
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Constructor of this TransformVar
	 * @param vName
	 * @param vLabel
	 * @param vMLevel
	 */
	public TransformVar(String vName, String vLabel, MeasureLevel vMLevel) {
		super(vName, vLabel, vMLevel);
	}

	/**
	 * Null until setExpression is called. Until then getValue returns null instead of evaluating.
	 */
	private Expression expression;

	/**
	 * @return Returns the expression.
	 */
	public Expression getExpression() {
		return expression;
	}

	/**
	 * @param expression The expression to set.
	 */
	public void setExpression(Expression expression) {
		this.expression = expression;
	}
	
	/**
	 * A TransformVar is a derived field: its value is computed by its expression.
	 */
	@Override
	public boolean isDerived() {
		return true;
	}

	/**
	 * Get derived value
	 * @param record the record the expression is evaluated on
	 * @return the derived value, or null if no expression is set
	 */
	public DataVal getValue(Record record){
		if( null != this.expression ){
			return this.expression.getValue(record);
		}else{
			return null;
		}
	}

}
