package com.qualara.ac.acpmml.model.tree;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;

/**
 * The statistics of one tree node that scoring reads: its prediction, id, record count and the
 * children to fall back on when a record reaches no true child.
 */
public interface ScoreNodeStats {

    /**
     * @return the score of the node, or null when the node has none
     */
    DataVal getPrediction();

    /**
     * @return the target predicted
     */
    Variable getTarget();

    /**
     * @return the node id
     */
    String getId();

    /**
     * @return the id of the default child (PMML defaultChild), or null
     */
    String getDefaultChild();

    /**
     * @return the number of training records in the node
     */
    double getRecordCount();

    /**
     * @return the index of the child with the most records, -1 when unset
     */
    int getBiggestChild();

    /**
     * @return the index of the child with the highest confidence, -1 when unset
     */
    int getChildOnMaxConfidence();
}
