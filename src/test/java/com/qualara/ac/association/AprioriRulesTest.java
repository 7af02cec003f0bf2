/*
 * Builds a SetDictionary by hand from item-set counts, then checks pruning, candidate generation
 * and rule measures on it. The helper first stores the empty item set with the number of
 * transactions, then each set with its count. Support and confidence are read as counts over that
 * total.
 */
package com.qualara.ac.association;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.association.algorithms.apriori.CandidateItemSetHelper;
import com.qualara.ac.association.dictionary.AssociationRule;
import com.qualara.ac.association.dictionary.DictionaryFailure;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.SetDescriptor;
import com.qualara.ac.association.dictionary.SetDictionary;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The Apriori rules: sets counted fewer times than the support allows are dropped, a candidate of
 * the next level needs all its subsets frequent, and a rule's measures come from the counts of
 * the rule, its antecedent and its consequent.
 */
class AprioriRulesTest {

    /**
     * The empty set carries the transaction count, here 10, so a pair counted 4 has support 0.4.
     */
    private static SetDictionary dictionary(int nTransactions, Object[][] counts) throws DictionaryFailure {
        SetDictionary dict = new SetDictionary(0, 16, false);
        dict.addSet(new ItemSet(), counter(nTransactions));
        for (Object[] c : counts) {
            dict.addSet(new ItemSet((int[]) c[0]), counter((Integer) c[1]));
        }
        return dict;
    }

    private static SetDescriptor counter(int count) {
        SetDescriptor d = new SetDescriptor();
        d.setCount(count);
        return d;
    }

    @Test
    void setsBelowTheSupportArePrunedAndCandidatesNeedFrequentSubsets() throws DictionaryFailure {
        SetDictionary dict = dictionary(10, new Object[][] { { new int[] { 1 }, 6 }, { new int[] { 2 }, 5 },
                { new int[] { 3 }, 4 }, { new int[] { 4 }, 2 }, { new int[] { 1, 2 }, 4 }, { new int[] { 1, 3 }, 3 },
                { new int[] { 2, 3 }, 3 }, { new int[] { 2, 4 }, 2 } });
        // reduceDictionary(2, 3) keeps the three size-2 sets counted 3 or more and drops {2,4}
        // (count 2). All four singletons stay, even {4} with count 2.
        dict.reduceDictionary(2, 3);
        assertEquals(3, dict.countSetsOfSize(2));
        assertEquals(0, dict.getCount(new ItemSet(new int[] { 2, 4 })));
        assertEquals(4, dict.countSetsOfSize(1));
        // {1,2}, {1,3}, {2,3} make {1,2,3}; a {2,3,4} would lack {3,4}
        dict.addSet(new ItemSet(new int[] { 2, 4 }), counter(3));
        assertEquals(new HashSet<ItemSet>(Arrays.asList(new ItemSet(new int[] { 1, 2, 3 }))),
                CandidateItemSetHelper.getCandidateItemSetNextLevel(dict, 2));
    }

    @Test
    void ruleMeasuresAndBounds() throws DictionaryFailure {
        // 10 transactions: item 1 in 6, item 2 in 5, both in 4
        SetDictionary dict = dictionary(10, new Object[][] { { new int[] { 1 }, 6 }, { new int[] { 2 }, 5 },
                { new int[] { 1, 2 }, 4 } });
        // Only 2 => 1 passes at 0.7. Its support is 4/10 = 0.4, confidence 4/5 = 0.8, and lift 0.8
        // / (6/10). Antecedent support is 5/10 = 0.5, and deployability is 0.5 - 0.4 = 0.1.
        Vector<AssociationRule> rules = dict.getRulesAtLevel(2, 0.7, 0.3, 1.0, null, null, 1, 1, 0, null, null, 1, 1);
        assertEquals(1, rules.size());
        AssociationRule rule = rules.get(0);
        assertEquals(new ItemSet(2), rule.getAntecedent());
        assertEquals(new ItemSet(1), rule.getConsequent());
        assertEquals(0.4, rule.getSupport(), 1e-12);
        assertEquals(0.8, rule.getConfidence(), 1e-12);
        assertEquals(0.8 / 0.6, rule.getLift(), 1e-12);
        assertEquals(0.5, rule.getAntSupport(), 1e-12);
        assertEquals(0.1, rule.getDeployability(), 1e-12);
        // 1 => 2 has confidence 4/6 and passes only a lower bound
        assertEquals(2, dict.getRulesAtLevel(2, 0.6, 0.3, 1.0, null, null, 1, 1, 0, null, null, 1, 1).size());
    }
}
