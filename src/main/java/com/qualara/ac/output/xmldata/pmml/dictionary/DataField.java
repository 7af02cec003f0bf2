/*
 * Extends Field with a taxonomy, a cyclic flag and extensions. The same Extension path feeds both
 * a raw extension list and a map of DataFieldExtension keyed by name, which getDataFieldExtension
 * reads.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.Field;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Copyright
public class DataField extends Field {

    private String taxonomy;
    private Boolean isCyclic;
    private List<DiscretizedValue> valueList; // (Interval | Value)*
    private List<Extension> extensionList;
    private Map<String, DataFieldExtension> extensionMap;

    public DataField() {
        // The map exists from construction, so setExtensionMap and getDataFieldExtension work
        // before any extension is set.
        extensionMap = new HashMap<String, DataFieldExtension>();
    }

    /**
     * @return the taxonomy
     */
    public String getTaxonomy() {
        return taxonomy;
    }

    /**
     * @return the extensionMap
     */
    public Map<String, DataFieldExtension> getExtensionMap() {
        return extensionMap;
    }

    /**
     * @param extensionList
     */
    @Path(xpath = "Extension")
    public void setExtensionMap(List<DataFieldExtension> extensionList) {
        // Adds to the map without clearing it, so a repeated name keeps the last extension.
        for (DataFieldExtension dfe : extensionList) {
            extensionMap.put(dfe.getName(), dfe);
        }
    }

    /**
     *
     * @param extensionName
     * @return the extension with that name, or null
     */
    public DataFieldExtension getDataFieldExtension(String extensionName) {
        DataFieldExtension extension = null;
        // A null name returns null without touching the map, and an unknown name also gives null.
        if (extensionName != null)
            extension = extensionMap.get(extensionName);
        return extension;
    }

    /**
     * @return the extensionList
     */
    public List<Extension> getExtensionList() {
        return extensionList;
    }

    /**
     * @param extensionList
     */
    @Path(xpath = "Extension")
    public void setExtensionList(List<Extension> extensionList) {
        this.extensionList = extensionList;
    }

    /**
     * @param taxonomy the taxonomy to set
     */
    public void setTaxonomy(String taxonomy) {
        this.taxonomy = taxonomy;
    }

    public Boolean getIsCyclic() {
        return isCyclic;
    }

    public void setIsCyclic(String isCyclic) {
        // Only the string "0" means not cyclic; any other value, including null, sets true.
        // getIsCyclic returns null until this runs.
        if ("0".equals(isCyclic)) {
            this.isCyclic = false;
        } else {
            this.isCyclic = true;
        }
    }
}
