package com.qualara.pushback.generators;

import com.qualara.ae.asl.compiler.terms.Term;
import com.qualara.ae.asl.compiler.types.RecordType;
import com.qualara.pushback.PushBackGenerator;

import java.util.Set;

/**
 * Pushes back the reclassify-field step: each entry adds a field computed from an ASL expression
 * of the record's fields, or replaces the field of the same name (e.g. a categorical field mapped
 * onto new values with "if r.region == 'north' then 'N' else 'S'"). Entries are applied in the
 * order they were given, so a later expression may use a field an earlier one computed.
 */
public interface ReclassifyField extends PushBackGenerator {

    /**
     * Adds one entry; each call adds one more.
     *
     * @param field the name of the field to add or replace and the ASL type of its values
     * @param value the engine's own number for the entry; generators that rebuild the step as a
     *        query of the data source do not need it
     * @param metadataTerms the ASL terms the field's value depends on; among them the compiled
     *        definition of the field: "val name = fn $runtime -&gt; fn r -&gt; (x, expression)",
     *        whose tuple's second member is the expression giving the field's value from the
     *        fields of the record r
     */
    void init(RecordType.FieldType field, Integer value, Set<Term> metadataTerms);
}
