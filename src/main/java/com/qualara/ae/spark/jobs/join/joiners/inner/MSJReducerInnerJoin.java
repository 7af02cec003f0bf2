/*
 * Joins each large-branch record with the broadcast small-branch records that share its key. One
 * output record is emitted per combination produced by CartesianProduct, with the large record
 * added to each combination under its data set name. A large record with no matching combinations
 * produces nothing, and iteration moves on to the next record.
 */
package com.qualara.ae.spark.jobs.join.joiners.inner;

import com.qualara.ae.mapreduce.common.input.Text;
import com.qualara.ae.mapreduce.common.join.JoinBinRecord;
import com.qualara.ae.spark.jobs.join.KeyedBranch;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.job.JobProperties;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/**
 * Inner join reducer that matches the records of the large branch against
 * the broadcast small branch.
 * 
 */
public class MSJReducerInnerJoin extends ReducerInnerJoin {

    private static final long serialVersionUID = 1L;
    private KeyedBranch smallBranch;

    public MSJReducerInnerJoin(Broadcast<JobProperties> props, Broadcast<KeyedBranch> smallBranch,
            Accumulator<Map<String, Integer>> accumulator) {
        super(props, accumulator);

        // The broadcast value is read once at construction and kept in this field for use by every
        // iterator this function creates.
        this.smallBranch = smallBranch.getValue();
    }
    @Override
    protected Iterator<com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>> scalaToAS(final Tuple2<Tuple2<Integer, Binary>, Binary> first,
	    final Iterator<Tuple2<Tuple2<Integer, Binary>,Binary>> it) {

	return new Iterator<com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>>() {

	    // consumed true means no joined record is waiting. hasNext fills joinedRecord and clears
	    // the flag, and next sets it again.
	    boolean consumed = true;
	    JoinBinRecord joinedRecord;
	    Tuple2<Tuple2<Integer, Binary>,Binary> itRecord = first;

	    CartesianProduct product;
	    {
		//take values that corresponds to this record
		String key = itRecord._1()._2().toString();
		// Keys are looked up by the string form of the Binary half of each record's key.
		Map<String, List<Binary>> others = smallBranch.keySet(key);
		product = new CartesianProduct(others);
	    }

	    @Override
	    public boolean hasNext() {
		if (!consumed) {
		    return true;
		}
		joinedRecord = null;
		boolean foundMatch;
		// A large record whose key has two small-branch combinations yields two joined records on
		// successive calls. Then the loop advances to the next large record and rebuilds product
		// for its key.
		while (itRecord != null) {
		    foundMatch = product.hasNext();
		    if (!foundMatch) {
			itRecord = it .hasNext()? it.next(): null;
			if(itRecord != null){
			    //take values that corresponds to this record
			    String key = itRecord._1()._2().toString();
			    Map<String, List<Binary>> others = smallBranch.keySet(key);
			    product = new CartesianProduct(others);
			}
		    } else {
			Map<String, JoinBinRecord> recs = product.next();
			JoinBinRecord largeRec = (JoinBinRecord) itRecord._2();
			// The large record is added into the map returned for this combination before the
			// records are merged into one.
			recs.put(largeRec.getRecordDataSet(), largeRec);
			joinedRecord = new JoinBinRecord(new BinRecord( join(recs)));
			break;
		    }
		}

		consumed = joinedRecord == null;
		return joinedRecord != null;
	    }

	    @Override
	    public com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord> next() {
		// Calling next without hasNext still works, because hasNext runs here. Once the input is
		// exhausted, null is returned instead of an exception.
		if (consumed && !hasNext()) {
		    return null;
		}
		consumed = true;
		return new com.qualara.utilities.functional.Tuple2(null, joinedRecord);
	    }

	    @Override
	    public void remove() {
	    }
	};
    }


}
