/*
 * Filters a pulled record stream lazily: each input record is wrapped as an AslRecord, shown to
 * the isUserMissing helper, then passed to the lambda, and only records it answers true for are
 * handed on. hasNext and next share hasRecord and currentRecord, so one looked-ahead match waits
 * until next returns it.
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

public class FilterRecordIterator implements RecordIterator  {
	protected RecordIterator inIt;
	protected LambdaFunction lambda;
	/**
	 * True while currentRecord holds a match that next has not yet returned.
	 */
	private volatile boolean hasRecord = false;
	private Record currentRecord = null;
	protected final DataModelRecordType recordAslType;
	private final IsUserMissing isUserMissing;
	private final RandomFunction randomFunction;	
	
	public FilterRecordIterator(
			RecordIterator recordIt, 
			LambdaFunction lambda, 
			ComponentContext context, 
			int randomSeed, 
			DataModelRecordType recordAslType) {
		inIt = recordIt;
		isUserMissing = new IsUserMissing(recordAslType.getFields());
		randomFunction = new RandomFunction(context.getRandomizer(randomSeed));
		this.recordAslType = recordAslType;
		// The lambda is first applied to a record of the two helpers, and the function that call
		// returns is kept and later applied to each data record.
		this.lambda = (LambdaFunction) lambda.apply(
			new RecordDataImpl(
				new FieldData[] {
						new FieldDataImpl("isUserMissing", IsUserMissing.umType, isUserMissing),
						new FieldDataImpl("random", RandomFunction.rndType, randomFunction) }
			));
		if ((Object)lambda.getType().getArgType() instanceof RecordType){
			((RecordType)(Object)lambda.getType().getArgType()).eraseFieldsTypes();
		}
	}
	

	@Override
	public float getProgress() {
		return inIt.getProgress();
	}

	@Override
	public boolean hasNext() {
		if (!hasRecord){
			hasRecord = fetchNext();
		}
		return hasRecord;
	}

	@Override
	public Record next() {
		if (!hasRecord){
			fetchNext();
		}
		hasRecord = false;
		return currentRecord;
	}

	private boolean fetchNext() {
		boolean hasNext = inIt.hasNext();
		// if there is next record from parent iterator 
		while (hasNext){
			Record inRec = (Record) inIt.next();
			AslRecord aslRecord = new AslRecord(recordAslType, inRec);
			// Set before the lambda runs so isUserMissing reads this record's fields.
			isUserMissing.setRecordData(aslRecord);
			Boolean apply = (Boolean)lambda.apply(aslRecord);
			// A null result counts as a rejection, like false; with inputs answering false, null
			// and true, the third becomes currentRecord after three reads.
			if (apply != null && apply){
				//found matched one
				currentRecord = inRec;
				break;
			}
			hasNext = inIt.hasNext();
		}
		return hasNext;
	}

	

}
