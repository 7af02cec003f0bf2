package com.qualara.analyticframework.api.container;

import com.qualara.utilities.container.ContainerMetaData;
import com.qualara.utilities.functional.Tuple2;

import java.util.Map;

/**
 * Attributes of a container or of a container entry, e.g. ("mime-type",
 * MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType()) or ("name", "PMML"). Values are strings;
 * a pair whose value is not a string is stored as String.valueOf(value) (a null value stays null).
 */
public class MetaData extends ContainerMetaData {

    private static final long serialVersionUID = -1795526913883576208L;

    /**
     * One attribute per pair, in the given order; a later pair with the same key wins. Pairs that
     * are null or have a null key are skipped.
     */
    @SafeVarargs
    public MetaData(Tuple2<String, ? extends Object>... attributes) {
        if (attributes != null) {
            for (Tuple2<String, ? extends Object> attribute : attributes) {
                if (attribute == null || attribute.first == null)
                    continue;
                putAttribute(attribute.first, attribute.second == null ? null : String.valueOf(attribute.second));
            }
        }
    }

    public MetaData(Map<String, String> attributes) {
        super(attributes);
    }

    /**
     * A copy of the given attributes (null gives an empty set).
     */
    public MetaData(ContainerMetaData attributes) {
        super(attributes, null);
    }

    /**
     * @return metaData itself when it already is a MetaData, else a copy of it; null for null
     */
    public static MetaData of(ContainerMetaData metaData) {
        if (metaData == null)
            return null;
        return metaData instanceof MetaData ? (MetaData) metaData : new MetaData(metaData);
    }
}
