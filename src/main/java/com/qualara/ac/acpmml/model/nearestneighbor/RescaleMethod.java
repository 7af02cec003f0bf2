package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * Whether continuous inputs are rescaled to [-1, 1] by their range before distances are computed.
 */
public enum RescaleMethod {
    Normalized, None;
}
