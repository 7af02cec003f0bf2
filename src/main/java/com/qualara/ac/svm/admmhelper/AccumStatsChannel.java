/*
 * Presents one SVMAccumStats object as a record channel with a single record of seven fields:
 * objective value, gradient, Hessian matrix entries, objFunSH values and three probability bounds.
 * getRecordIterator yields that record, and getDataModel describes the same seven fields in the
 * same order, with list lengths taken from the stats. The positions in getField must match the
 * order in which getDataModel adds fields. Values are read from the stats when a field is
 * requested, not when the channel is built.
 */
package com.qualara.ac.svm.admmhelper;

import com.qualara.ac.svm.base.SVMUtility;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

public class AccumStatsChannel implements RecordChannel {

    /**
     * Shared by the records and the data model; must be non-null before either is used.
     */
    private SVMAccumStats toADMMMapper = null;

    public AccumStatsChannel(SVMAccumStats toADMMMapper) {
        this.toADMMMapper = toADMMMapper;
    }

    public String getName() {
        return "ToADMMRecordChannel";
    }

    public RecordIterator getRecordIterator() {
        return new RecordIterator() {
            // Counts records handed out, so hasNext is true only before the first next.
            int index = 0;

            public boolean hasNext() {
                return index < 1;
            }

            // next does not check hasNext; a further call still increments index and returns
            // another record with the same content.
            public Record next() {
                index = index + 1;
                return new Record() {
                    // Each call builds a new value from the current stats; positions outside 0 to
                    // 6 return null.
                    public DataVal getField(int pos) {
                        DataVal o = null;

                        if (pos == 0) {
                            o = new RealVal(toADMMMapper.getObjFun());
                        } else if ( pos == 1) {
                            o = new ListVal(DataVal.DataType.REAL, SVMUtility.toListDataVal(toADMMMapper.getGradient()));
                        } else if ( pos == 2) {
                            o = new ListVal(DataVal.DataType.REAL, SVMUtility.toListDataVal(toADMMMapper.getHessian().getMatrix()));
                        }else if ( pos == 3) {
                            o = new ListVal(DataVal.DataType.REAL, SVMUtility.toListDataVal(toADMMMapper.getObjectFunctionSHResult()));
                        }else if ( pos == 4) {
                            o = new RealVal(toADMMMapper.getObsRespProbMin());
                        }else if ( pos == 5) {
                            o = new RealVal(toADMMMapper.getObsRespProbMax());
                        }else if ( pos == 6) {
                            o = new RealVal(toADMMMapper.getCompProbMin());
                        }
                        return o;
                    }

                    public int getNumFields() {
                        return 7;
                    }
                };
            }

            // Reports 0 before the record is taken and 1 after.
            public float getProgress() {
                return (index / 1f);
            }
        };
    }

    public DataModel getDataModel() {
        DataModel model = new DataModel() {

            {
                // Counts describe exactly one record, none dropped, matching the single record the
                // iterator yields.
                recordCounts = new RecordCounts() {

                    {
                        unweightedCounts = 1;
                        badWeightCount = 0;
                        droppedCount = 0;
                        weightedCount = 1;
                        weightedDroppedCount = 0;
                    }
                };
                fields = new Fields() {

                    {
                        Field field = new Field("objFun", Measure.CONTINUOUS, Storage.REAL, Role.NONE);
                        addField(field);
                        // One builder is reused for the three list fields; every property,
                        // including the element count, is set again before each build.
                        Field.Builder fieldBuilder = new Field.Builder();
                        fieldBuilder.setName("gradient");
                        fieldBuilder.setDisplayLabel("gradient");
                        fieldBuilder.setMeasure(Measure.CONTINUOUS);
                        fieldBuilder.setRole(Role.NONE);
                        fieldBuilder.setStorage(Storage.REAL);
                        fieldBuilder.setStructure(Structure.LIST);
                        // getGradient must be non-null here, since its length is read directly.
                        fieldBuilder.setElementCount(toADMMMapper.getGradient().length);
                        addField(fieldBuilder.build());
                        fieldBuilder.setName("hessian");
                        fieldBuilder.setDisplayLabel("hessian");
                        fieldBuilder.setMeasure(Measure.CONTINUOUS);
                        fieldBuilder.setRole(Role.NONE);
                        fieldBuilder.setStorage(Storage.REAL);
                        fieldBuilder.setStructure(Structure.LIST);
                        fieldBuilder.setElementCount(toADMMMapper.getHessian().getMatrix().length);
                        addField(fieldBuilder.build());
                        fieldBuilder.setName("objFunSH");
                        fieldBuilder.setDisplayLabel("objFunSH");
                        fieldBuilder.setMeasure(Measure.CONTINUOUS);
                        fieldBuilder.setRole(Role.NONE);
                        fieldBuilder.setStorage(Storage.REAL);
                        fieldBuilder.setStructure(Structure.LIST);
                        // A null objFunSH array is described as having zero elements.
                        fieldBuilder.setElementCount(((toADMMMapper.getObjectFunctionSHResult() == null)? 0 : toADMMMapper.getObjectFunctionSHResult().length));
                        addField(fieldBuilder.build());
                        // The three scalar fields occupy positions 4 to 6, as in getField.
                        Field field2 = new Field("obsRespProbMin", Measure.CONTINUOUS, Storage.REAL, Role.NONE);
                        addField(field2);
                        Field field3 = new Field("obsRespProbMax", Measure.CONTINUOUS, Storage.REAL, Role.NONE);
                        addField(field3);
                        Field field4 = new Field("compProbMin", Measure.CONTINUOUS, Storage.REAL, Role.NONE);
                        addField(field4);                        
                    }
                };
            }
        };
        return model;
    }
}
