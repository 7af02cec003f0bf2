package com.qualara.ac.distinct.common;

import com.qualara.ac.distinct.i18n.Messages;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Distinct module data holder. Built from the parameters and the input DataModel
 * when the director's {@code getExecutionPlan} method is called.
 */
public class DistinctData {

    /**
     * Passed unchanged by DistinctPlan to both the map and reduce components.
     */
    public Parameters params;

    /**
     * List of sort fields
     */
    Set<Tuple2<String, Direction>> sortFields = new LinkedHashSet<Tuple2<String, Direction>>();
    
    /**
     * List of secondary sort fields
     */
    Set<Tuple2<String, Direction>> secondarySortFields = new LinkedHashSet<Tuple2<String, Direction>>();


   /**
     * PartitionsNo value
     */
     Integer partitionsNo = null;

    /**
     * Keys' field indexes
     */
    private int[] keysIndexes = null;

    /**
     * Sort directions
     */
    private Direction[] directions;

    /**
     * True when mode is absent or equals includeFirst, false for any other string. It is never
     * null after construction.
     */
    private Boolean mode;

    /**
     * The input data model the sort-by fields are resolved against (may be null).
     */
    private DataModel dataModel;

    /**
     * Sort-by field indexes and directions, resolved on first use.
     */
    private int[] sortByIndexes = null;
    private Direction[] sortByDirections = null;

    public DistinctData(Parameters params, DataModel dm ){

        this.params = params;
        this.dataModel = dm;
        sortFields = setSortFields(params.getParameter(Constants.GROUP_BY));
        // Without a data model, keysIndexes and directions stay null.
        if(dm != null)
            setKeyIndexes(sortFields, dm);
        // Only group-by fields get key indexes; secondary sort fields are parsed but not resolved.
        secondarySortFields = setSortFields(params.getParameter(Constants.SORT_BY_FIELDS));

        Parameter partitionsNumberParam = params.getParameter(Constants.PARTITIONS_NUMBER);
        if(partitionsNumberParam != null){
           // The long value is narrowed to int, so values outside int range wrap. For example,
           // 4294967298 becomes 2.
           partitionsNo =  (int) (long) partitionsNumberParam.getValueAs(IntParamValue.class).getValue();
        }

        Parameter modeParam = params.getParameter(Constants.MODE);
        String modeStr = null;
        if(modeParam != null){
            modeStr = modeParam.getValueAs(StringParamValue.class).getValue();
        }

        // A null mode string, from an absent parameter, falls through to the include-first
        // default.
        if (modeStr != null && !modeStr.equals(Constants.INCLUDE_FIRST)) {
            mode = false;
        } else
            mode = true;

    }



   /**
    * Retrieve keys indexes based on key names from the received data model
    * @param fieldsToSort
    * @param dm
    */
   private void setKeyIndexes(Set<Tuple2<String, Direction>> fieldsToSort, DataModel dm) {
       // Fails with ComponentException at the first name that is null or gets no position from the
       // data model. Entries follow the set's iteration order, so keysIndexes[i] and directions[i]
       // describe the same field.
       List<Integer> keysListIndexes = new ArrayList<>();
       List<Direction> dirList = new ArrayList<>();

       Fields dmFields = dm.getFields();
       for(Tuple2<String, SortSpec.Direction> field : fieldsToSort){
           String fieldName = field._1();
           Integer fieldIndex = (fieldName != null && dmFields != null) ? dmFields.getFieldPos(fieldName) : null;
           if(fieldIndex == null)
               throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_FIELD_NAME, new Object[]{ fieldName }));

           keysListIndexes.add(fieldIndex);
           dirList.add(field._2() );
       }

       keysIndexes = new int[keysListIndexes.size()];
       directions = new Direction[keysListIndexes.size()];
       for (int i = 0; i < keysIndexes.length; i++){
           keysIndexes[i] = keysListIndexes.get(i);
           directions[i] = dirList.get(i);
       }

   }

    /**
     * Retrieve Boolean mode value
     * @return
     */
    public Boolean getMode() {
        return mode;
    }

    /**
     * Retrieve List for sort fields
     * @return
     */
    public Set<Tuple2<String, Direction>> getSortFields() {
        return sortFields;
    }

    /**
     * Retrieve List for secondary sort fields
     * @return
     */
    public Set<Tuple2<String, Direction>> getSecondarySortFields() {
        return secondarySortFields;
    }

    /**
     * Retrieve partitions no
     * @return
     */
    public Integer getPartitionsNo(){return partitionsNo;}

    /**
     * Retrieve keys' indexes
     * @return
     */
    public int[] getKeysIndexes() {
        return keysIndexes;
    }

    /**
     * Retrieve keys' sort directions
     * @return
     */
    public Direction[] getDirections() {
        return directions;
    }

    /**
     * True when the first record of each group (the one ranking lowest on the sort-by fields) is
     * kept, false when it is the one discarded.
     */
    public boolean includeFirst() {
        return mode;
    }

    /**
     * Positions of the group-by fields in the input data model, in group-by order.
     */
    public int[] getGroupByIndexes() {
        return keysIndexes;
    }

    /**
     * Directions of the group-by fields, parallel to getGroupByIndexes().
     */
    public Direction[] getGroupByDirections() {
        return directions;
    }

    /**
     * Positions of the sort-by fields in the input data model, in sort-by order; empty without
     * sortBy. A name the data model lacks throws ComponentException.
     */
    public int[] getSortByIndexes() {
        resolveSortBy();
        return sortByIndexes;
    }

    /**
     * Directions of the sort-by fields, parallel to getSortByIndexes().
     */
    public Direction[] getSortByDirections() {
        resolveSortBy();
        return sortByDirections;
    }

    private void resolveSortBy() {
        if (sortByIndexes != null)
            return;
        List<Tuple2<String, Direction>> fields = new ArrayList<>();
        if (secondarySortFields != null)
            fields.addAll(secondarySortFields);
        int[] indexes = new int[fields.size()];
        Direction[] dirs = new Direction[fields.size()];
        Fields dmFields = dataModel == null ? null : dataModel.getFields();
        for (int i = 0; i < indexes.length; i++) {
            String fieldName = fields.get(i)._1();
            Integer fieldIndex = (fieldName != null && dmFields != null) ? dmFields.getFieldPos(fieldName) : null;
            if (fieldIndex == null)
                throw new ComponentException(new LocMsg(Messages.INVALID_INPUT_FIELD_NAME, new Object[]{ fieldName }));
            indexes[i] = fieldIndex;
            dirs[i] = fields.get(i)._2();
        }
        sortByDirections = dirs;
        sortByIndexes = indexes;
    }

    /**
     * Returns null, not an empty set, when the parameter is absent. List entries that are not
     * structs are skipped. A missing name gives a null field name, and a missing direction
     * defaults to ASC. The LinkedHashSet keeps list order.
     */
    private Set<Tuple2<String, Direction>> setSortFields(Parameter sortingFieldsParam){

        Set<Tuple2<String, Direction>> sortFieldSet = null;

        if(sortingFieldsParam != null){
            sortFieldSet = new LinkedHashSet<>();

            //loop through parameter list
            ListParamValue lpv = sortingFieldsParam.getValueAs(ListParamValue.class);
            for(ParamValue pv : lpv) {
                if (pv instanceof StructParamValue) {

                    StructParamValue structPv = ((StructParamValue) pv);
                    String fieldName = null;
                    Direction direction = Direction.ASC;

                    //get field name & sort order from struct
                    Parameter nameParam =structPv.get(Constants.NAME);
                    Parameter directionParam = structPv.get(Constants.DIRECTION);

                    if(nameParam != null)
                        fieldName = nameParam.getValueAs(StringParamValue.class).getValue();

                    if(directionParam != null){
                        // Any value other than ascending, compared case-insensitively, becomes
                        // DESC. So "Ascending" gives ASC and "desc" gives DESC.
                        direction =  Constants.ASC.equalsIgnoreCase(directionParam.getValueAs(StringParamValue.class).getValue()) ? Direction.ASC : Direction.DESC;
                    }

                    sortFieldSet.add(new Tuple2<>(fieldName, direction ));
                }
            }
        }

        return  sortFieldSet;
    }


}
