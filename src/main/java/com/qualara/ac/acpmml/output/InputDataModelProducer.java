package com.qualara.ac.acpmml.output;

import com.qualara.datamodel.DataModel;

/**
 * Something that describes, as a data model, the input fields it reads.
 */
public interface InputDataModelProducer {

    /**
     * @return the data model of the fields read
     */
    DataModel getInputDataModel();
}
