package com.qualara.ac.acpmml.output;

/**
 * Kinds of pieces of an output field name pattern: literal text, a sequence number, the model
 * ({M}), the model name, the target, the result type, the category and the group.
 */
public enum NameItemType {
    Text, Sequence, Model, ModelName, Target, Result, Category, Group;
}
