/*
 * Groups a model's quality measures with its model profiles, both plain fields; the profiles are
 * read from under a nested Extension element, as the @Path on setModelProfile gives.
 */
package com.qualara.ac.output.xmldata.pmml.modelexplanation;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.cluster.ModelProfiles;
import com.qualara.ac.output.xmlhelper.annotation.Path;

@Copyright
public class ModelExplanation {

    private ModelQuality modelQuality;
    private ModelProfiles modelProfile;

    public ModelQuality getModelQuality() {
        return modelQuality;
    }

    public void setModelQuality(ModelQuality modelQuality) {
        this.modelQuality = modelQuality;
    }

    public ModelProfiles getModelProfile() {
        return modelProfile;
    }

    @Path(xpath = "Extension/ModelProfiles")
    public void setModelProfile(ModelProfiles modelProfile) {
        this.modelProfile = modelProfile;
    }

}
