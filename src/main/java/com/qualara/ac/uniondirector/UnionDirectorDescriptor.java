package com.qualara.ac.uniondirector;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;

/**
 * The union director (module "union", director "director"). Both parameters are optional flags:
 * matchByPosition (false: fields of the inputs are matched by name) and matchCase (false: names
 * match regardless of case).
 */
public class UnionDirectorDescriptor implements DirectorDescriptor {

    @Override
    public String getDescription() {
        return "Union Director";
    }

    @Override
    public String getVendor() {
        return "examplecorp";
    }

    @Override
    public String getCopyright() {
        return null;
    }

    @Override
    public String getVersion() {
        return "1.0.0.0";
    }

    @Override
    public Parameters getSupportedParameters() {
        return new Parameters(
                new ExpectParam("matchByPosition", new ExpectBoolParam(false), true),
                new ExpectParam("matchCase", new ExpectBoolParam(false), true));
    }

    @Override
    public String getDirectorId() {
        return "director";
    }

    @Override
    public String getModuleId() {
        return "union";
    }
}
