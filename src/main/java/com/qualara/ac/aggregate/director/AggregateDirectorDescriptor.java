/*
 * Declares the aggregate module's identity and the parameter schema that both the director and the
 * mapper component accept, since the mapper descriptor returns this same schema. The schema is a
 * list of "output" structs, each with input, function, outName and centile entries, plus top-level
 * frequencyField, poolSize, maxCategories and orderStatisticsNrBins entries. The allowed function
 * names come from FunctionType and are collected once when the class loads.
 */
package com.qualara.ac.aggregate.director;

import com.qualara.ac.aggregate.common.FunctionType;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

import java.util.ArrayList;
import java.util.List;

public class AggregateDirectorDescriptor implements DirectorDescriptor {

    /**
     * Filled by the static block with the name of every FunctionType constant, in declaration
     * order, and passed as the list of allowed values for the "function" entry. The list is
     * static, so all instances share it.
     */
    private static List<String> functionsNames = new ArrayList<String>();

    static {
        for (FunctionType func : FunctionType.values()) {
            functionsNames.add(func.getName());
        }
    }

    @Override
    public String getDescription() {
        return "Aggregate Director";
    }

    @Override
    public String getVendor() {
        return "Example Analytics";
    }

    @Override
    public String getCopyright() {
        return "(c) Copyright Example Analytics 2012";
    }

    @Override
    public String getVersion() {
        return "1.0.0.0";
    }

    /**
     * Builds a new Parameters tree on each call. The third ExpectParam argument is false only for
     * "output" and its "function" entry, and true for all other entries.
     */
    public Parameters getSupportedParameters() {

        return new Parameters(new Parameter[]{
                new ExpectParam(
                        "output",
                        new ExpectListParam(new ParamValue[]{
                                new ExpectStructParam(new Parameter[]{
                                        new ExpectParam(
                                                "input",
                                                new ExpectStringParam(),
                                                true
                                        ),
                                        new ExpectParam(
                                                "function",
                                                new ExpectStringParam(null, functionsNames),
                                                false
                                        ),
                                        new ExpectParam(
                                                "outName",
                                                new ExpectStringParam(),
                                                true
                                        ),
                                        new ExpectParam(
                                                "centile",
                                                new ExpectRealParam() {
                                                    {
                                                        // The instance initializer of this anonymous
                                                        // ExpectRealParam subclass sets inherited fields,
                                                        // bounding centile between 0.0 and 100.0 with the
                                                        // greaterThanOrEquals flag turned off for the lower
                                                        // bound.
                                                        this.minValue = 0.0;
                                                        this.greaterThanOrEquals = false;
                                                        this.maxValue = 100.0;
                                                    }
                                                },
                                                true
                                        )
                                })
                        }),
                        false
                ),

                new ExpectParam(
                        "frequencyField",
                        new ExpectStringParam(),
                        true
                ),

                new ExpectParam(
                        "poolSize",
                        new ExpectIntParam(),
                        true
                ),

                new ExpectParam(
                        "maxCategories",
                        new ExpectIntParam() {
                            {
                                // maxCategories gets a lower bound of 1 and no upper bound.
                                this.minValue = 1L;
                            }
                        },
                        true
                ),

                new ExpectParam(
                        "orderStatisticsNrBins",
                        new ExpectIntParam() {
                            {
                                // orderStatisticsNrBins also has a lower bound of 1.
                                this.minValue = 1L;
                            }
                        },
                        true
                )
        });
    }

    @Override
    public String getDirectorId() {
        // Together with the module id "aggregate", this id names the director. The mapper
        // descriptor reports the same module id.
        return "director";
    }

    @Override
    public String getModuleId() {
        return "aggregate";
    }
}
