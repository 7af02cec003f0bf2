/*
 * Describes the distinct director to the framework: its identity strings and the parameter shape
 * it accepts, which DistinctData later parses.
 */
package com.qualara.ac.distinct.director;

import com.qualara.ac.distinct.common.Constants;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

/**
 * Holds no state; each method returns a constant or a newly built value, so any instance answers
 * the same.
 */
public class DistinctDirectorDescriptor implements DirectorDescriptor {

    /**
     * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getDescription() 
     */
    public String getDescription() {
        return "Distinct Director";
    }

    /**
     * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getVendor() 
     */
    public String getVendor() {
        return "IBM";
    }

    /**
     * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getCopyright() 
     */
    public String getCopyright() {
        return "(c) Copyright IBM Corp. 2012";
    }

    /**
     * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getVersion() 
     */
    public String getVersion() {
        return "1.0.0.0";
    }

    /**
     * Returns the definition of the parameters passed to this distinct director.
     * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getSupportedParameters() 
     */
    public Parameters getSupportedParameters() {

        // groupBy is a list of structs holding only a name, so DistinctData gives a group-by entry
        // ASC unless a direction is supplied. sortBy structs add a direction limited to ascending
        // or descending, with ascending as the default. mode is includeFirst or discardFirst, with
        // includeFirst as the default. The trailing flag is false for groupBy and each name, and
        // true for sortBy, direction, mode and partitionsNumber, the entries DistinctData
        // tolerates being absent.
        return new Parameters(
            new ExpectParam(Constants.GROUP_BY,
                    new ExpectListParam(
                        new ExpectStructParam(
                                new ExpectParam(Constants.NAME, new ExpectStringParam(), false)
                        )
                ), false),
            new ExpectParam(Constants.SORT_BY_FIELDS,
                new ExpectListParam(
                        new ExpectStructParam(
                                new ExpectParam(Constants.NAME, new ExpectStringParam(), false),
                                new ExpectParam(Constants.DIRECTION, new ExpectStringParam(Constants.ASC, new String[]{Constants.ASC, Constants.DES}), true)
                        )),true),
            new ExpectParam(Constants.MODE,
                new ExpectStringParam(Constants.INCLUDE_FIRST, new String[]{Constants.INCLUDE_FIRST, Constants.DISCARD_FIRST}), true),
            new ExpectParam(Constants.PARTITIONS_NUMBER, new ExpectIntParam(), true)
        );
    }

    /**
     * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getDirectorId()
     */
    public String getDirectorId() {
        // This id and the module id below are the strings the framework gets for this director;
        // DistinctPlan reads the same two kinds of ids from the mapper and reducer descriptors to
        // place its components.
        return "director";
    }

    /**
     * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getModuleId()
     */
    public String getModuleId() {
        return "distinct";
    }

}
