/*
 * Holds an artifact's name and the name of the model it belongs to. Subclasses build from these
 * the ExpectStructParam that describes the artifact.
 */
package com.qualara.ac.outputdeprecated.base;

import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

// Key info of returned artifacts in an output component
public abstract class ArtifactKey
{
    protected String mName;
    protected String modelName;

    public ArtifactKey(String artifactName, String modelName)
    {
        mName = artifactName;
        this.modelName = modelName;
    }

    /**
     * Each subclass decides which entries the expected struct holds.
     */
    public abstract ExpectStructParam toExpectStructParam();

    public String name(){
        return mName;
    }
}
