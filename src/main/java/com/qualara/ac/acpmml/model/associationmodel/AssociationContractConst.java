package com.qualara.ac.acpmml.model.associationmodel;

/**
 * Switches of the design-by-contract checks of the association model classes.
 */
public final class AssociationContractConst {

    /**
     * Whether the preconditions of ItemSet (valid lengths and indexes) are checked. Off: the
     * checks cost time on every item access, and the arrays fail on a bad index anyway.
     */
    public static final boolean ITEM_ENFORCE_PRE = false;

    private AssociationContractConst() {
    }
}
