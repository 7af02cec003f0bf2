/*
 * Builds a two-variable encoded record and evaluates predicates on it. Age sits at value index 0,
 * stored as real; color sits at index 1, stored as string with a categorical encoder. Set
 * predicates compare color by its category code rather than its text, so the encoder is given red,
 * green and blue before any record is encoded. Helpers build a less-than test on age, a set test
 * on color, and compound predicates over any children.
 */
package com.qualara.ac.acpmml.common.predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Simple, compound and set predicates with PMML's three-valued logic: a missing input makes a
 * comparison Unknown, and and/or/xor/surrogate combine Unknown results as PMML says.
 */
class PredicateTest {

    /**
     * Instance fields: with JUnit's default per-method lifecycle, each test gets new variables and
     * a newly primed encoder.
     */
    private final Variable age = new Variable("age", "age", MeasureLevel.Continuous);
    private final Variable color = new Variable("color", "color", MeasureLevel.Nominal);

    PredicateTest() {
        age.setStorage(VariableStorage.Real);
        age.setEncoder(EncoderFactory.newContEncoder());
        // Index 0 matches the position of the age value in the records built by record.
        age.setValueIndex(0);
        color.setStorage(VariableStorage.String);
        color.setEncoder(EncoderFactory.newCatEncoder());
        for (String c : new String[] { "red", "green", "blue" }) {
            color.getEncoder().encode(new StringVal(c)); // codes 0, 1, 2
        }
        // Index 1 matches the position of the color value.
        color.setValueIndex(1);
    }

    /**
     * A null argument becomes a null value of the matching type, which the predicates treat as
     * missing; for example, ageBelow(40) gives Unknown on record(null, "red").
     */
    private EncodedRecord record(Double ageValue, String colorValue) {
        final DataVal[] values = { ageValue == null ? RealVal.makeNull() : new RealVal(ageValue),
                colorValue == null ? StringVal.makeNull() : new StringVal(colorValue) };
        // The variable order matches the value indexes 0 and 1 set in the constructor.
        EncodedRecord encoded = new EncodedRecord(Arrays.asList(age, color), false, false);
        encoded.encode(new Record() {
            public DataVal getField(int i) {
                return values[i];
            }

            public int getNumFields() {
                return values.length;
            }
        }, false);
        return encoded;
    }

    /**
     * ageBelow(40) tests age < 40, so 30 is True and 40 itself is False.
     */
    private SimplePredicate ageBelow(double value) {
        SimplePredicate p = new SimplePredicate(age);
        p.setOperator(SimplePredicateOperator.lessThan);
        p.setValue(value);
        return p;
    }

    /**
     * Members are given as encoder codes in a double array, not as strings.
     */
    private SimpleSetPredicate colorIn(SetBooleanOperator op, double... codes) {
        SimpleSetPredicate p = new SimpleSetPredicate(color);
        p.setBooleanOperator(op);
        p.setArray(codes);
        return p;
    }

    /**
     * Children are added in argument order; for surrogate this order decides which child's result
     * is used.
     */
    private static CompoundPredicate compound(CompoundBooleanOperator op, ScorePredicate... children) {
        CompoundPredicate p = new CompoundPredicate(op);
        for (ScorePredicate child : children) {
            p.addPredicate(child);
        }
        return p;
    }

    @Test
    void simplePredicateComparesAndIsUnknownForAMissingValue() {
        assertEquals(PredicateResult.True, ageBelow(40).evaluate(record(30.0, "red")));
        assertEquals(PredicateResult.False, ageBelow(40).evaluate(record(40.0, "red")));
        assertEquals(PredicateResult.Unknown, ageBelow(40).evaluate(record(null, "red")));
        SimplePredicate missing = new SimplePredicate(age);
        missing.setOperator(SimplePredicateOperator.isMissing);
        missing.setValue(0);
        // A missing age makes isMissing True instead of Unknown.
        assertEquals(PredicateResult.True, missing.evaluate(record(null, "red")));
        assertEquals(PredicateResult.False, missing.evaluate(record(1.0, "red")));
    }

    @Test
    void simpleSetPredicateTestsMembership() {
        // red or blue
        assertEquals(PredicateResult.True, colorIn(SetBooleanOperator.isIn, 0, 2).evaluate(record(1.0, "blue")));
        assertEquals(PredicateResult.False, colorIn(SetBooleanOperator.isIn, 0, 2).evaluate(record(1.0, "green")));
        assertEquals(PredicateResult.True, colorIn(SetBooleanOperator.isNotIn, 0, 2).evaluate(record(1.0, "green")));
        // A missing color makes the set test Unknown, not False.
        assertEquals(PredicateResult.Unknown, colorIn(SetBooleanOperator.isIn, 0, 2).evaluate(record(1.0, null)));
    }

    @Test
    void compoundPredicatesCombineUnknownResults() {
        // Age is missing and color is red (code 0), so unknown gives Unknown, isRed gives True and
        // isBlue gives False.
        EncodedRecord noAge = record(null, "red");
        ScorePredicate unknown = ageBelow(40);
        ScorePredicate isRed = colorIn(SetBooleanOperator.isIn, 0);
        ScorePredicate isBlue = colorIn(SetBooleanOperator.isIn, 2);
        // and: False wins over Unknown, True and Unknown is Unknown
        assertEquals(PredicateResult.False, compound(CompoundBooleanOperator.and, unknown, isBlue).evaluate(noAge));
        assertEquals(PredicateResult.Unknown, compound(CompoundBooleanOperator.and, unknown, isRed).evaluate(noAge));
        // or: True wins over Unknown, False or Unknown is Unknown
        assertEquals(PredicateResult.True, compound(CompoundBooleanOperator.or, unknown, isRed).evaluate(noAge));
        assertEquals(PredicateResult.Unknown, compound(CompoundBooleanOperator.or, unknown, isBlue).evaluate(noAge));
        // xor: any Unknown is Unknown, else an odd number of True
        assertEquals(PredicateResult.Unknown, compound(CompoundBooleanOperator.xor, isRed, unknown).evaluate(noAge));
        assertEquals(PredicateResult.True, compound(CompoundBooleanOperator.xor, isRed, isBlue).evaluate(noAge));
        // True xor True is an even count of True, so False.
        assertEquals(PredicateResult.False, compound(CompoundBooleanOperator.xor, isRed, isRed).evaluate(noAge));
        // surrogate: the first known result, a True from a surrogate marked as such
        assertEquals(PredicateResult.SurrogateTrue, compound(CompoundBooleanOperator.surrogate, unknown, isRed)
                .evaluate(noAge));
        // Unknown, then False: the first known result is the False, returned without a surrogate
        // mark.
        assertEquals(PredicateResult.False, compound(CompoundBooleanOperator.surrogate, unknown, isBlue).evaluate(noAge));
        // When the first child is known, its True is returned unmarked, and the second child does
        // not decide.
        assertEquals(PredicateResult.True, compound(CompoundBooleanOperator.surrogate, ageBelow(40), isBlue).evaluate(
                record(30.0, "red")));
        // No child is known, so the result stays Unknown.
        assertEquals(PredicateResult.Unknown, compound(CompoundBooleanOperator.surrogate, unknown, unknown).evaluate(
                noAge));
    }
}
