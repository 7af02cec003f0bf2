package com.qualara.ac.ensembler;

import com.qualara.ac.ensembler.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;
import com.qualara.xml.XmlElem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One model offered to the ensemble: its PMML container and the StatXML container that describes
 * it. The StatXML tells how good the model is (its model diagnostics); base models are ordered best
 * first by that measure, so keeping the first N of a sorted set keeps the N best models.
 * <p>
 * The quality statistics known, in this order of preference, are "modelAccuracy", "Gmean" and
 * "RSquare" (higher is better) and "RMSE" (lower is better). They are looked up among the Statistic
 * elements of the StatXML's ModelDiagnostics (anywhere in the document when it has none there).
 * A model whose StatXML has none of them sorts after all models whose quality is known. Models of
 * equal quality are ordered by their container name; two models with the same quality and the same
 * name compare equal.
 * <p>
 * A container's name is its "aeName" attribute (the name the engine gave the input container), or
 * its own name when it has none. A document is read from the container's entry "MAIN", else from
 * its entry of the PMML (StatXML) mime type, else from its only entry.
 */
public class BaseModel implements Comparable<BaseModel> {
    private static final Logger log = LogManager.getLogger(BaseModel.class);

    /** The quality statistics looked for, in order of preference. */
    static final List<String> QUALITY_STATISTICS = Arrays.asList("modelAccuracy", "Gmean", "RSquare", "RMSE");
    /** The quality statistics for which a smaller value is better. */
    private static final List<String> LOWER_IS_BETTER = Arrays.asList("RMSE");

    /** PMML children that are not models. */
    private static final List<String> NOT_MODELS = Arrays.asList("Header", "MiningBuildTask", "DataDictionary",
            "TransformationDictionary", "Extension");

    private final ReadableContainer pmmlContainer;
    private final String name;
    private final String qualityName;
    private final double quality;
    private final String target;
    /** The parsed PMML, kept only when asked for in the constructor. */
    private XmlElem pmml;

    /**
     * Reads both documents once: the PMML must hold a model, the StatXML gives the model's quality.
     * 
     * @param pmmlContainer
     *            container of the model's PMML
     * @param statXmlContainer
     *            container of the model's StatXML
     * @param keepPmml
     *            true to keep the parsed PMML in memory; false to keep only the container and
     *            read the PMML again each time {@link #getPmml()} is called (the container must
     *            then stay readable)
     */
    public BaseModel(ReadableContainer pmmlContainer, ReadableContainer statXmlContainer, boolean keepPmml) {
        this.pmmlContainer = pmmlContainer;
        this.name = containerName(pmmlContainer);

        XmlElem doc = readDocument(pmmlContainer, MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType(), "PMML");
        XmlElem model = modelElement(doc);
        if (model == null) {
            throw new ComponentException(new LocMsg(Messages.INVALID_MODEL_CONTAINER, name, "PMML model"));
        }
        this.target = targetField(model);
        if (keepPmml) {
            this.pmml = doc;
        }

        XmlElem statXml = readDocument(statXmlContainer, MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType(),
                "StatXML");
        String foundName = null;
        double found = Double.NaN;
        List<XmlElem> statistics = new java.util.ArrayList<XmlElem>();
        collect(statXml, "ModelDiagnostics", false, statistics);
        if (statistics.isEmpty()) {
            collect(statXml, null, true, statistics);
        }
        for (String statisticName : QUALITY_STATISTICS) {
            for (XmlElem statistic : statistics) {
                if (statisticName.equals(statistic.getAttr("name"))) {
                    double value = parse(statistic.getAttr("value"));
                    if (!Double.isNaN(value)) {
                        foundName = statisticName;
                        found = value;
                        break;
                    }
                }
            }
            if (foundName != null) {
                break;
            }
        }
        this.qualityName = foundName;
        this.quality = found;

        if (log.isEnabled(Level.DEBUG)) {
            log.debug("Base model " + name + ": target " + target + ", " + qualityName + " = " + quality);
        }
    }

    /**
     * @return the name of the model's PMML container
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name of the quality statistic found in the StatXML, or null
     */
    public String getQualityName() {
        return qualityName;
    }

    /**
     * @return the value of the quality statistic, NaN when none was found
     */
    public double getQuality() {
        return quality;
    }

    /**
     * @return the name of the field the model predicts, or null when its MiningSchema names none
     */
    public String getTarget() {
        return target;
    }

    /**
     * @return the model's PMML document (read again from its container unless it was kept)
     */
    public XmlElem getPmml() {
        if (pmml != null) {
            return pmml;
        }
        return readDocument(pmmlContainer, MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType(), "PMML");
    }

    /**
     * The quality made comparable: larger is better.
     */
    private double score() {
        return LOWER_IS_BETTER.contains(qualityName) ? -quality : quality;
    }

    /**
     * Better models first; models of unknown quality last; then by name.
     */
    public int compareTo(BaseModel other) {
        boolean known = !Double.isNaN(quality);
        boolean otherKnown = !Double.isNaN(other.quality);
        if (known != otherKnown) {
            return known ? -1 : 1;
        }
        if (known) {
            int c = Double.compare(other.score(), score());
            if (c != 0) {
                return c;
            }
        }
        if (name == null || other.name == null) {
            return name == null ? (other.name == null ? 0 : 1) : -1;
        }
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return "BaseModel [name=" + name + ", target=" + target + ", " + qualityName + "=" + quality + "]";
    }

    /**
     * @return the first model element of a PMML document (the first child that is not a Header,
     *         MiningBuildTask, DataDictionary, TransformationDictionary or Extension), or null
     */
    static XmlElem modelElement(XmlElem pmml) {
        if (pmml == null) {
            return null;
        }
        for (XmlElem child : pmml.getChilds()) {
            if (!NOT_MODELS.contains(localName(child.getName()))) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the name of the first MiningField of the model's MiningSchema whose usageType is
     *         "predicted" or "target", or null
     */
    static String targetField(XmlElem model) {
        XmlElem schema = model == null ? null : model.getFirstChild("MiningSchema");
        if (schema == null) {
            return null;
        }
        for (XmlElem field : schema.getChilds("MiningField")) {
            String usage = field.getAttr("usageType");
            if ("predicted".equals(usage) || "target".equals(usage)) {
                return field.getAttr("name");
            }
        }
        return null;
    }

    /**
     * @return the "aeName" attribute of the container, else its name
     */
    static String containerName(ReadableContainer container) {
        String aeName = container.getMetaData() == null ? null : container.getMetaData().getAttribute("aeName");
        return aeName != null ? aeName : container.getName();
    }

    /**
     * Reads and parses one XML document of the container (see the class comment for which entry).
     * The container is closed again.
     */
    static XmlElem readDocument(ReadableContainer container, String mimeType, String kind) {
        String containerName = containerName(container);
        InputStream in = null;
        container.open();
        try {
            ContainerReadEntry entry = container.getEntry("MAIN");
            if (entry == null) {
                entry = container.getEntryByMimeType(mimeType);
            }
            if (entry == null) {
                Set<String> names = container.getEntriesSet();
                if (names.size() == 1) {
                    entry = container.getEntry(names.iterator().next());
                }
            }
            if (entry == null) {
                throw new ComponentException(new LocMsg(Messages.INVALID_MODEL_CONTAINER, containerName, kind));
            }
            in = entry.getData();
            return XmlElem.fromReader(new InputStreamReader(in, StandardCharsets.UTF_8)).asElem();
        } catch (IllegalArgumentException e) {
            if (log.isEnabled(Level.ERROR)) {
                log.error("Cannot parse " + kind + " of " + containerName, e);
            }
            throw new ComponentException(new LocMsg(Messages.INVALID_MODEL_CONTAINER, containerName, kind));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    if (log.isEnabled(Level.WARN)) {
                        log.warn("Closing " + containerName, e);
                    }
                }
            }
            IOUtils.close(container);
        }
    }

    /**
     * Collects the Statistic elements below the elements named within (all Statistic elements
     * when within is null and all is true).
     */
    private static void collect(XmlElem elem, String within, boolean inside, List<XmlElem> statistics) {
        for (XmlElem child : elem.getChilds()) {
            String local = localName(child.getName());
            boolean childInside = inside || local.equals(within);
            if (childInside && local.equals("Statistic")) {
                statistics.add(child);
            }
            collect(child, within, childInside, statistics);
        }
    }

    static String localName(String qualifiedName) {
        int colon = qualifiedName.indexOf(':');
        return colon < 0 ? qualifiedName : qualifiedName.substring(colon + 1);
    }

    private static double parse(String value) {
        if (value == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
