package com.qualara.pushback.generators;

import com.qualara.pushback.PushBackGenerator;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pushes back the distinct step: of the records sharing the values of the key fields, keep only
 * the first (mode "includeFirst") or all but the first ("discardFirst"), "first" in the order of
 * the secondary sort fields.
 */
public interface Distinct extends PushBackGenerator {

    /**
     * @param conf the key fields and the secondary sort fields
     * @param mode "includeFirst" or "discardFirst"
     */
    void init(DistinctFieldsConf conf, String mode);

    /**
     * The fields of a distinct step.
     */
    class DistinctFieldsConf {
        private final List<String> groupByFields;
        private final List<Tuple2<String, Boolean>> secondarySortFields;

        /**
         * @param groupByFields the key fields
         * @param secondarySortFields the fields ordering the records within a key, each with true
         *        for descending order
         */
        public DistinctFieldsConf(List<String> groupByFields, List<Tuple2<String, Boolean>> secondarySortFields) {
            this.groupByFields = Collections.unmodifiableList(groupByFields == null ? new ArrayList<String>()
                    : new ArrayList<String>(groupByFields));
            this.secondarySortFields = Collections.unmodifiableList(secondarySortFields == null
                    ? new ArrayList<Tuple2<String, Boolean>>() : new ArrayList<Tuple2<String, Boolean>>(secondarySortFields));
        }

        /**
         * @return the key fields (read only)
         */
        public List<String> getGroupByFieldInfo() {
            return groupByFields;
        }

        /**
         * @return the secondary sort fields with their descending flags (read only)
         */
        public List<Tuple2<String, Boolean>> getSecondarySortFieldInfo() {
            return secondarySortFields;
        }
    }
}
