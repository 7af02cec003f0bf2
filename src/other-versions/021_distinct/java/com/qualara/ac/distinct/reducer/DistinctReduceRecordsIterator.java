package com.qualara.ac.distinct.reducer;

import com.qualara.ac.distinct.common.DistinctData;
import com.qualara.ae.mapreduce.common.sort.SortableBinRecord;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;

import org.apache.log4j.Logger;

/**
 * A wrapper that iterates over the underlying input to build the output's records.
 * Used by the getRecordChannels implementation of DistinctReduceComponent.
 *
 */
public class DistinctReduceRecordsIterator implements RecordIterator, Cancelable
{
	private static final Logger log = Logger.getLogger(DistinctReduceRecordsIterator.class);
	/**
	 * Chosen once at construction from data.getMode(), and every call delegates to it.
	 */
	private DistinctIterator realIterator;
	private DistinctData data;
	
	
	/**
	 * Constructor
	 * @param recordIterator
	 */
	public DistinctReduceRecordsIterator(RecordIterator recordIterator, DistinctData data)
	{
		this.data=data;
		if (this.data.getMode())
			// Keep the first rows of each group of duplicates
			realIterator = new KeepFirstIterator(recordIterator, data);
		else
			// Discard the first rows of each group of duplicates
			realIterator = new DiscardFirstIterator(recordIterator, data);
	}
	
	public boolean hasNext() {return realIterator.hasNext();}
	public Record next()
	{
        Record ret = realIterator.next();
		return ret;
	}
    public float getProgress() {return realIterator.getProgress();}
	/**
     * Cancel the iteration
     */
	public void cancel() { realIterator.cancel(); }
	/**
	 * Base for both modes. Records are compared only with the ones that follow, using the key
	 * indexes and directions, so only adjacent duplicates form a group. nextRec and nextValRec
	 * hold the look-ahead record in comparable and raw form.
	 */
	abstract class DistinctIterator implements RecordIterator, Cancelable
	{
		RecordIterator recordIterator;
		DistinctData data;
		SortableBinRecord nextRec=null;
		Record nextValRec = null;
		boolean cancel = false;
		
		public DistinctIterator(RecordIterator inputIterator, DistinctData distinctData)
		{
			recordIterator=inputIterator;
			data=distinctData;
		}
		
		public float getProgress() {return this.recordIterator.getProgress();}

		@Override
		public void cancel() { cancel = true; }
	}
	class KeepFirstIterator extends DistinctIterator
	{
		private boolean hasNext = true;
		/**
		 * Constructor
		 * @param recordIterator
		 * @param distinctData
		 */
		public KeepFirstIterator(RecordIterator recordIterator, DistinctData distinctData)
		{
			super(recordIterator, distinctData);
			
			// Peeks at the input during construction so that an empty input gives hasNext false
			// straight away.
			hasNext = recordIterator.hasNext();
		}
		
		public boolean hasNext()
		{
			return !cancel && hasNext;
		}
		
		public Record next()
		{
			if (cancel)
				return null;
			if (!hasNext)
				return null;
			Record rec = null;
			SortableBinRecord curRec = null;
	    	if ( nextRec == null ) 
	    	{
	    		// Starting the iterator?
	    		rec = recordIterator.next();
	    		curRec = new SortableBinRecord(data.getKeysIndexes(), data.getDirections(), rec);
	    	}
	    	else
	    	{
	    		rec = nextValRec;
	    		curRec = nextRec;
	    	}
	    	// At this point rec is the current record that is returned by this call.
	    	// curRec is rec converted to a SortableBinRecord format for comparison functions.
	    	
	    	// Look forwards for a group end
    		boolean nextFound = false;
    		nextRec = null;
    		// Consumes every following record equal to the current one. For keys A,A,B, the first
    		// call returns the first A, skips the second and keeps B as look-ahead. The second
    		// call returns B and ends the iteration.
    		while (recordIterator.hasNext() && !nextFound)
    		{
                nextValRec = recordIterator.next();
                SortableBinRecord lookRec=new SortableBinRecord(data.getKeysIndexes(), data.getDirections(), nextValRec);
                
                // Is there a group change?
    			if (curRec.compareTo(lookRec) != 0)
    			{
    				// Group end find
    		    	nextRec = lookRec;
    		    	nextFound = true;
    			}
    		}

    		// Group end not found?
	    	if( !nextFound )
	    	{
	    		// Not found, this is the last data row to return.
	    		hasNext = false;
	    	}
			return rec;
		}
	}
	class DiscardFirstIterator extends DistinctIterator
	{
		public DiscardFirstIterator(RecordIterator recordIterator, DistinctData distinctData)
		{
			super(recordIterator, distinctData);
			
			// Reads ahead during construction so hasNext is accurate before the first next(). With
			// fewer than two records, nothing is ever returned.
			findFirstRec();
		}
		/**
		 * A non-null nextRec means a duplicate is waiting in nextValRec.
		 */
		public boolean hasNext() { return !cancel && nextRec != null;	}	
		public Record next()
		{
			if (cancel)
				return null;
			if (nextRec == null)
				return null;
			Record rec = null;
	    	
    		rec = nextValRec;
    		findNextRec();

	    	return rec;
		}
	    private void findFirstRec()
	    {
			Record rec = null;
			
    		// Starting the iterator?
    		if( recordIterator.hasNext() )
    		{
    			rec = recordIterator.next();
    			nextRec = new SortableBinRecord(data.getKeysIndexes(), data.getDirections(), rec);
    	    	// At this point, nextRec is rec converted to a SortableBinRecord format for comparison functions.
    			findNextRec();
    		}
	    }
		/**
		 * Scans until a record equals the comparison base, advancing the base on each mismatch.
		 * For keys A,A,A,B,C,C this yields the second A, the third A and the second C. Each
		 * returned record becomes the base for the next scan.
		 */
		private void findNextRec()
	    {
			Record rec = null;
			SortableBinRecord curRec = null;
			SortableBinRecord potentialNextRec = null;

	    	// curRec is the record to compare the following ones against.
			curRec = nextRec;
			nextRec = null;
	    	while( recordIterator.hasNext() && (nextRec == null) )
        	{
                rec = recordIterator.next();
                potentialNextRec = new SortableBinRecord(data.getKeysIndexes(), data.getDirections(), rec);
    			int recCompare = curRec.compareTo(potentialNextRec);

    			if (recCompare == 0)
    			{
	            	// Duplicate of the current record: it is the next record to return.
    				nextValRec = rec;
    				nextRec = potentialNextRec;
    			}
    			else
    			{
    				// Else, potentialNextRec becomes the new analysis record.
		        	curRec = potentialNextRec;
    			}
        	}
	    }
	}
}
