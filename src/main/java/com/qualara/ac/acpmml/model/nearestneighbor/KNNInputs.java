package com.qualara.ac.acpmml.model.nearestneighbor;

import java.util.ArrayList;
import java.util.List;

/**
 * The PMML KNNInputs element: the input fields in document order.
 */
public class KNNInputs {

    private final List<KNNInput> knnInputs = new ArrayList<KNNInput>();

    public void addKnnInput(KNNInput input) {
        knnInputs.add(input);
    }

    public List<KNNInput> getKnnInputs() {
        return knnInputs;
    }
}
