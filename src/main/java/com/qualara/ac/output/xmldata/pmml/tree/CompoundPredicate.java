/*
 * Holds a boolean operator and the nested predicates it joins. Because CompoundPredicate is itself
 * a PREDICATE, it can sit inside another one's list, so predicates form a tree of any depth. The
 * list setter's ChoicePath pairs each of five element names with the subclass at the same
 * position: True with True, CompoundPredicate with CompoundPredicate, and so on.
 */
package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.ChoicePath;

import java.util.List;

@Copyright
public class CompoundPredicate implements PREDICATE {
    private BooleanOperator booleanOperator;
    private List<PREDICATE> predicateList;

    public BooleanOperator getBooleanOperator() {
        return booleanOperator;
    }

    public void setBooleanOperator(BooleanOperator booleanOperator) {
        this.booleanOperator = booleanOperator;
    }

    public List<PREDICATE> getPredicateList() {
        return predicateList;
    }

    /**
     * The nested predicates, of any of the kinds a node may hold.
     */
    @ChoicePath(xpaths = {"True","False","SimplePredicate","CompoundPredicate","SimpleSetPredicate"},
                subClasses = {True.class,False.class,SimplePredicate.class,CompoundPredicate.class,SimpleSetPredicate.class})
    public void setPredicateList(List<PREDICATE> predicateList) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // through the getter.
        this.predicateList = predicateList;
    }
}
