/*
 * Turns reducer input into pattern result records. init builds a PatternMatch over the channel's
 * record iterator. The result channel's iterator calls findPatterns whenever its current batch is
 * used up and serves records from the returned list. The output data model has three columns: the
 * input id variable, an integer pattern ID, and a real value named for confidence or vertical
 * support depending on the compare method.
 */
package com.qualara.ac.ebtspescore.mr;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.ebtspescore.algorithm.PatternMatch;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.setting.CompareMethod;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * find patterns in the reducer input and expose them as records
 */
public class ReducerProcess  {
	
	private static final Logger log = Logger.getLogger(ReducerProcess.class);
    protected VarList varList;
    protected PatternXMLParse xmlParser = null;
    private PatternMatch pm = null;
    protected Setting setting;

    public void init(RecordChannel recordChannel, VarList varList, final Setting setting, final PatternXMLParse xmlParser) {
        this.varList = varList;
        this.setting = setting;
        this.xmlParser = xmlParser;

        pm = new PatternMatch(setting, varList, recordChannel.getRecordIterator(), xmlParser);
    }

    public List<Record> processData() {
    	return pm.findPatterns();
    }

    public RecordChannel getResultChannel() {
        return new RecordChannel() {
        	// Held by the channel, so all iterators it returns share one batch cursor.
        	Iterator<Record> recRes = null;
            @Override
            public String getName() {
                return "redResultsChannel";
            }

            @Override
            public RecordIterator getRecordIterator() {
                return new RecordIterator() {
                	
					@Override
					public boolean hasNext() {
						// findPatterns is called again each time the batch is used up; a null or
						// empty list leaves recRes exhausted or null, so iteration ends at the
						// first empty batch.
						if ((recRes == null) || (!recRes.hasNext())) {
							List<Record> tmpRes = processData();
							if ((tmpRes != null) && (tmpRes.size()>0)) {
								recRes = tmpRes.iterator();
							}
		            	}
						
						if ((recRes != null) && (recRes.hasNext())) {
							return true;
						} else {
							return false;
						}
					}

					@Override
					public Record next() {
						// Returns null instead of throwing when no record is left.
						if ((recRes != null) && (recRes.hasNext())) {
							return recRes.next();
						} else {
							return null;
						}
					}

					@Override
					public float getProgress() {
						return 0.1f;
					}
                };
            }

            @Override
            public DataModel getDataModel() {
                // A new data model is built on every call.
                return createOutputDataModel();
            }
        };
    }


    private DataModel createOutputDataModel() {
        List<Variable> outVar = new ArrayList<Variable>();
        outVar.add(varList.getVar(setting.getIdInd())); //id
        // Anonymous subclasses with instance initialisers set Variable's fields directly.
        outVar.add(new Variable() {{
        	name = generateUniqueVarName(ReducerProcess.this.varList, "patternID");
            label = name;
            storage = VariableStorage.Integer;
            mLevel = MeasureLevel.Continuous;
        }});

        outVar.add(new Variable() {{
        	// The CONFIDENCE method gives the name "confidence"; any other method gives
        	// "verticalSupport".
        	name = generateUniqueVarName(ReducerProcess.this.varList, ReducerProcess.this.setting.getMethod().equals(CompareMethod.CONFIDENCE)?"confidence" : "verticalSupport");
            label = name;
            storage = VariableStorage.Real;
            mLevel = MeasureLevel.Continuous;
        }});

        return VarListHelper.createDataModel(new VarList(outVar));
    }

    /**
     * Appends "_$" until the name is free in the given varList. Example: if patternID and
     * patternID_$ both exist, the result is patternID_$_$.
     */
    private String generateUniqueVarName(VarList varList, String name){
        String res = name;
        while (varList.getVar(res) != null) {
            res = res + "_$";
        }
        return res;
    }



}
