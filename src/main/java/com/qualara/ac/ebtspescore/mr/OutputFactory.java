/*
 * Builds record channels for the score job. buildMapperOutput wraps the mapper input in a lazily
 * pulled channel that skips each record with a null in any field from setting.getAllFieldInds.
 * buildReducerOutput hands the work to ReducerProcess. The two sorting helpers each return a
 * single ascending key, the id field or the time field, looked up by name in varList.
 */
package com.qualara.ac.ebtspescore.mr;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

import java.util.LinkedHashSet;
import java.util.Set;

public class OutputFactory {




    public static Set<Tuple2<String, SortSpec.Direction>> getSortingFields(VarList varList, Setting setting) {
        // A LinkedHashSet keeps sort keys in insertion order, which matters if more keys are
        // added.
        Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
        String idFieldName = varList.getVar(setting.getIdInd()).getName();
        result.add(new Tuple2<String, SortSpec.Direction>(idFieldName, SortSpec.Direction.ASC));
        return result;
    }

    public static Set<Tuple2<String, SortSpec.Direction>> getSecondSortingFields(VarList varList, Setting setting) {
        Set<Tuple2<String, SortSpec.Direction>> result = new LinkedHashSet<Tuple2<String, SortSpec.Direction>>();
        String tiFieldName = varList.getVar(setting.getTimeInd()).getName();
        result.add(new Tuple2<String, SortSpec.Direction>(tiFieldName, SortSpec.Direction.ASC));
        return result;
    }

    public static RecordChannel buildMapperOutput(final RecordChannel input, final VarList varList, final Setting setting) {
    	final int[] useful = setting.getAllFieldInds();
        return new RecordChannel() {
        	// rec and it belong to the channel rather than to each iterator, so every iterator
        	// from getRecordIterator shares one input cursor and one look-ahead record.
        	Record rec = null;
        	RecordIterator it = input.getRecordIterator();
            @Override
            public String getName() {
                return "mapResultsChannel";
            }

            @Override
            public RecordIterator getRecordIterator() {
                return new RecordIterator() {
					@Override
					public float getProgress() {
						return 0.1f;
					}

					@Override
					public boolean hasNext() {
						// Prefetches the next valid record into rec; repeated hasNext calls do not
						// advance, because only next clears rec, and next without a prior hasNext
						// returns null.
						if (rec == null) {
							rec = precessRecord(it,varList,useful);
						}
						if (rec != null) {
							return true;
						}
						return false;
					}

					@Override
					public Record next() {
						Record res = rec;
						rec = null;
						return res;
					}
                };
            }

            @Override
            public DataModel getDataModel() {
                return input.getDataModel();
            }
        };
    }
    
    /**
     * Consumes input until the first record whose fields at inds are all non-null and returns it,
     * or returns null when the input runs out or the iterator is null. Example: with inds {0, 2},
     * a record whose field 2 is null is skipped; with empty inds, the first record is accepted.
     */
    static Record precessRecord(RecordIterator it, VarList varList, final int[] inds) {
    	Record res = null;
    	while (it != null && it.hasNext()) {
    		boolean flag = true;
        	Record one = it.next();
        	for (int ind:inds) {
        		if (one.getField(ind).isNull()) {
        			flag = false;
        			break;
        		}
        	}

        	if (flag) {  //all fields are not null;
        		res = one;
        		return res;
        	}
        }
    	return res;
    }


    public static RecordChannel buildReducerOutput(Setting setting, RecordChannel inputChannel, VarList varList, PatternXMLParse xmlParser) {
        // A new ReducerProcess is made per call, and init must run before getResultChannel because
        // the channel reads the fields init sets.
        final ReducerProcess res = new ReducerProcess();
        res.init(inputChannel, varList, setting, xmlParser);
        return res.getResultChannel();
    }

}
