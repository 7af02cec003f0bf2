package com.qualara.ac.association.dictionary;

/**
 * What a set dictionary keeps for an itemset it holds.
 */
public class SetDescriptor extends SetCounter {
}
