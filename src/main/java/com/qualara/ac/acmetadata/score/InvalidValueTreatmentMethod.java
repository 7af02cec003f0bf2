package com.qualara.ac.acmetadata.score;

/**
 * What scoring does with a value outside the valid values of a field (PMML MiningField attribute
 * invalidValueTreatment).
 */
public enum InvalidValueTreatmentMethod {
    /** The record gets an invalid result. */
    returnInvalid,
    /** The value is used as it is. */
    asIs,
    /** The value is treated as missing. */
    asMissing
}
