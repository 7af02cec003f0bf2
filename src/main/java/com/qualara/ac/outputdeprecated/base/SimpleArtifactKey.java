/*
 * Builds an expected struct holding only the "name" string entry, keyed on the artifact name.
 * Unlike MultipleArtifactKey, it accepts no extra entries, and each call builds a new
 * ExpectStructParam.
 */
package com.qualara.ac.outputdeprecated.base;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class SimpleArtifactKey extends ArtifactKey
{
    public SimpleArtifactKey(String artifactName, String modelName)
    {
        super(artifactName, modelName);
    }
    
    @Override
    public ExpectStructParam toExpectStructParam()
    {
        // This is the same name entry MultipleArtifactKey seeds its list with.
        return new ExpectStructParam(new Parameter[] { new ExpectParam("name", new ExpectStringParam(mName, new String[0]), false) });
    }
}
