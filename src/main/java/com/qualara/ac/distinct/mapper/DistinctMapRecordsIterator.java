package com.qualara.ac.distinct.mapper;

import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;

/**
 * A wrapper that iterates over the underlying input to build the output's records.
 * Used by the getRecordChannels implementation of DistinctMapComponent.
 *
 */
public class DistinctMapRecordsIterator implements RecordIterator, Cancelable
{
	private RecordIterator inputRecordIterator;
	/**
	 * Once set, iteration ends at once: hasNext reports false and next returns null without
	 * reading the input.
	 */
	private boolean cancel=false;

	/**
	 * @param recordIterator
	 */
	public DistinctMapRecordsIterator(
			RecordIterator recordIterator ) 
	{
		this.inputRecordIterator = recordIterator;
	}
	
	public boolean hasNext()
	{
		if (cancel)
		{
			return false;
		}
		return this.inputRecordIterator.hasNext();
	}
	
	public Record next()
	{
		if (cancel)
		{
			return null;
		}
        Record inputRecord = this.inputRecordIterator.next();
		return inputRecord;
	}
	
    /**
     * Progress is always the input's progress, even after cancellation.
     */
    public float getProgress() {return this.inputRecordIterator.getProgress();}


	public void cancel()
    {
	    cancel=true;
    }
}
