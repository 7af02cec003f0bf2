package com.qualara.ac.acpmml.output;

import com.qualara.datamodel.DataModel;

/**
 * Something that describes, as a data model, the fields it produces.
 */
public interface OutputDataModelProducer {

    /**
     * @return the data model of the produced fields
     */
    DataModel getOutputDataModel();

    /**
     * @param inputDataModel the data model of the input passed through, or null
     * @return the data model of the input fields followed by the produced fields (only the
     *         produced fields when inputDataModel is null)
     */
    DataModel getOutputDataModel(DataModel inputDataModel);
}
