/*
 * Builds an expected struct from a parameter list that grows over time. The constructor seeds the
 * list with a "name" string entry keyed on the artifact name, and setParams appends further
 * entries. valid then checks a struct value against the result, passing the model name along.
 */
package com.qualara.ac.outputdeprecated.base;

import com.qualara.ac.outputdeprecated.common.exception.OutputMessageException;
import com.qualara.ac.outputdeprecated.common.i18n.as.OutputMessages;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

import java.util.ArrayList;
import java.util.List;

public abstract class MultipleArtifactKey extends ArtifactKey
{
    /**
     * After construction this always holds the name entry, and nothing here removes entries, so
     * each setParams call adds to what is already there.
     */
    private List<Parameter> params = new ArrayList<>();
    
    public MultipleArtifactKey(String artifactName, String modelName)
    {
        super(artifactName, modelName);
        params.add(new ExpectParam("name", new ExpectStringParam(mName, new String[0]), false));
    }
    
    public void setParams(List<Parameter> validattors)
    {
        this.params.addAll(validattors);
    }
    
    @Override
    public ExpectStructParam toExpectStructParam()
    {
        // Since the list always holds at least the name entry, the null branch is not reached
        // through this class's own methods.
        if(params!=null && params.size()>0)
            return new ExpectStructParam(params);
        else
            return null;
    }
    
    public void valid(String name, StructParamValue target){
        this.toExpectStructParam().validate(modelName, name, target);
    }
    
    /**
     * Always throws, carrying the model name, and never returns normally.
     */
    public void throwInvalidMessage(OutputMessages messageKey, String paramName)
    {
        throw new OutputMessageException(messageKey, paramName, modelName );
    }
}
