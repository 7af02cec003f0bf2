/*
 * Pulls records from an upstream iterator and passes on only those for which the lambda returns
 * true. The constructor binds two helpers, isUserMissing and random, into the lambda by applying
 * it to a record of those functions, and keeps the resulting function. hasNext looks ahead through
 * fetchNext and caches the match in currentRecord with the hasRecord flag set. next then hands out
 * that record and clears the flag.
 */
package com.qualara.ac.filterRecords;

import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.ae.asl.functions.LambdaFunction;
import com.qualara.ae.asl.values.FieldData;
import com.qualara.ae.asl.values.FieldDataImpl;
import com.qualara.ae.asl.values.RecordDataImpl;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.aslafconversions.AslRecord;
import com.qualara.aslafconversions.DataModelRecordType;
import com.qualara.aslafconversions.IsUserMissing;
import com.qualara.aslafconversions.RandomFunction;
import com.qualara.datarecord.Record;

public class FilterRecordIterator implements RecordIterator{

	protected RecordIterator inIt;
	protected LambdaFunction lambda;
	/**
	 * True while currentRecord holds a matched record that next has not yet returned.
	 */
	private volatile boolean hasRecord = false;
	private Record currentRecord = null;
	protected final DataModelRecordType recordAslType; 
	private final IsUserMissing isUserMissing;
	private final RandomFunction randomFunction;
	
	public FilterRecordIterator(RecordIterator recordIt, LambdaFunction lambda, ComponentContext context, int randomSeed, DataModelRecordType recordAslType){
		this.inIt = recordIt;
		this.recordAslType = recordAslType;
		
		isUserMissing = new IsUserMissing(recordAslType.getFields());
		
		randomFunction = new RandomFunction(context.getRandomizer(randomSeed));
		// helper functions made available to the lambda expression
		RecordDataImpl recordData = new RecordDataImpl(
				new FieldData[] {
						new FieldDataImpl("isUserMissing",  IsUserMissing.umType, isUserMissing),
						new FieldDataImpl("random" , RandomFunction.rndType, randomFunction )});
		// Applying the lambda to the helper record yields the function that is actually called for
		// each record, with the helpers reachable under these field names.
		this.lambda = (LambdaFunction)lambda.apply(recordData);
		
		if((Object)lambda.getType().getArgType() instanceof RecordType){
		    // first argument of function is record - because lambda is function (find logic)
		    // and that record can be some superset of any other record
		    // the most generic record have no field types
		    // this generic record send to every lambda
		    ((RecordType) (Object)lambda.getType().getArgType()).eraseFieldsTypes();
		}
	}
	
	public float getProgress() {
		return inIt.getProgress();
	}

	public boolean hasNext() {
		if (hasRecord == false) {
			hasRecord = fetchNext();
		}
		return hasRecord;
	}

	public Record next() {
		if (hasRecord == false) {
			fetchNext();
		}
		hasRecord = false;
		return currentRecord;
	}

	/**
	 * Skips input until the lambda returns true, leaving that record in currentRecord; a null or
	 * false result drops the record. For example, inputs A (false), B (null), C (true) are all
	 * consumed and it returns true with C. It returns false once the input runs out.
	 */
	private boolean fetchNext() {
		boolean hasNext = inIt.hasNext();
		while (hasNext) {
			Record inRec = inIt.next();
			AslRecord aslRecord = new AslRecord(recordAslType, inRec);
			// isUserMissing must be pointed at the current record before the lambda runs, because
			// the lambda can call it.
			isUserMissing.setRecordData(aslRecord);
			Boolean apply = (Boolean) this.lambda.apply(aslRecord);
			if (apply != null && apply) {
				currentRecord = inRec;
				break;
			}
			hasNext = inIt.hasNext();
		}
		return hasNext;
	}
}
