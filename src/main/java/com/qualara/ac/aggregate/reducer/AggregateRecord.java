/*
 * Presents one reduced group as a Record whose fields are computed on demand from the accumulators
 * passed in. Field position pos maps to entry pos of the functions list, where the tuple holds an
 * input field index, a function kind and a parameter used by percentiles. getField dispatches on
 * the kind. Key values are looked up through indexesMapping, counts become integer values, mode
 * comes from the frequency accumulator, and percentiles come from the order statistics calculator.
 * Every other kind is read from the record accumulator.
 */
package com.qualara.ac.aggregate.reducer;

import com.qualara.ac.aggregate.common.FrequencyAccumulator;
import com.qualara.ac.aggregate.common.FunctionType;
import com.qualara.ac.aggregate.common.RecordAccumulator;
import com.qualara.ac.aggregate.i18n.AggregateMessages;
import com.qualara.ac.aggregate.orderstatistics.OrderStatisticsCalculator;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple3;

import java.util.List;

public class AggregateRecord implements Record {
	
	private RecordAccumulator accumulator;
	private List<Tuple3<Integer, FunctionType, Double>> functions;
	private int[] indexesMapping = null;
	private final FrequencyAccumulator frequencyAccumulator;
	private OrderStatisticsCalculator orderStatisticsCalculator;

	public AggregateRecord(final RecordAccumulator accumulator, final FrequencyAccumulator modeAccumulator,
			final OrderStatisticsCalculator orderStatisticsCalculator,
			final List<Tuple3<Integer, FunctionType, Double>> functions, final int[] indexesMapping) {
		this.accumulator = accumulator;
		this.frequencyAccumulator = modeAccumulator;
		this.orderStatisticsCalculator = orderStatisticsCalculator;
		this.functions = functions;
		this.indexesMapping = indexesMapping;
	}
	
	@Override
	public DataVal getField(final int pos) {
		// Only positions below the function count are valid; this also bounds what getNumFields
		// reports.
		if (pos >= functions.size()) {
			throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);
		}
		DataVal val = null;
		RealVal realVal = null;
		Tuple3<Integer, FunctionType, Double> function = functions.get(pos);
		
		switch (function._2()) {
		case KEY:
			// indexesMapping turns an input field index into its position among the key fields.
			// For example, with keys on fields {3,1}, field 1 reads key value 1.
			val = accumulator.getKeyValue(indexesMapping[function._1()]);
			break;
		case COUNT:
			// The count is held as a RealVal and truncated to a long so the field is an integer; a
			// null count stays null, as a null IntVal.
			realVal = (RealVal) accumulator.getCount();
			val = realVal.isNull() ? IntVal.makeNull() : new IntVal((long) realVal.getVal());
			break;
		case COUNTNONNULL:
			realVal = (RealVal) accumulator.getFunctionValue(function._1(), function._2()
					.getAggregationFunction());
			val = realVal.isNull() ? IntVal.makeNull() : new IntVal((long) realVal.getVal());
			break;
		case MODE:
			val = frequencyAccumulator.calculateMode(accumulator.getKey(), function._1());
			break;
		case PERCENTILE:
			// With no calculator for this group, the percentile field is a null real value.
			if (orderStatisticsCalculator == null) {
				val = RealVal.makeNull();
				break;
			}
			// The tuple's third element is the requested percentile; a null answer is also
			// reported as a null real value.
			Double percentile = orderStatisticsCalculator.getPercentile(function._1(), function._3());
			if (percentile == null) {
				val = RealVal.makeNull();
				break;
			}
			val = new RealVal(percentile);
			break;
		default:
			val = accumulator.getFunctionValue(function._1(), function._2().getAggregationFunction());
		}
		return val;
	}

	@Override
	public int getNumFields() {
		return functions.size();
	}
}
