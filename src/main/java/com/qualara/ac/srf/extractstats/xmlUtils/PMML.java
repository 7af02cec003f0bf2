/*
 * Holds the derived fields read from a PMML document in one DerivedFieldsSAXProcessor. PMMLParser
 * registers that processor with XMLContentHandler, so parsing fills this object in place. Lookups
 * scan the processor's list by field reference. Equality, hashing and serialization use only this
 * processor; the version and type set through the accessors take no part in them.
 */
package com.qualara.ac.srf.extractstats.xmlUtils;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.extractstats.saxhelper.DerivedFieldsSAXProcessor;
import com.qualara.ac.srf.extractstats.saxhelper.DerivedVariable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 *         This class is PMML model which we need extract information from PMML
 *         xml file.
 */
public class PMML extends AbstractXML implements ACSerializable {
    @Override
    public String copyright() {
        return "Copyright Example Company 2011";
    }

    private static final long serialVersionUID = 4647980668499041351L;
    /**
     * Exists from construction, so a parser can register it before any parse runs.
     */
    private DerivedFieldsSAXProcessor derivedVariables = new DerivedFieldsSAXProcessor();

    public PMML() {
    }

    @Override
    public void setVersion(String ver) {
        this.version = ver;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public void setType(XMLType type) {
        this.type = type;
    }

    @Override
    public XMLType getType() {
        return this.type;
    }

    public List<DerivedVariable> getLstDerivedVariable() {
        return derivedVariables.getDerivedVariables();
    }

    /**
     * Get derived fields, which is a SAXProcessor
     */
    public DerivedFieldsSAXProcessor getDerivedVariables() {
        return this.derivedVariables;
    }

    /**
     * Find derived field ,based on the name of variable name
     */
    public DerivedVariable getDerivedVariable(String varRefName) {
        // Returns the first variable, in list order, whose extension's field reference equals
        // varRefName. A null processor, a null list, a missing extension or no match yields null,
        // and a null varRefName matches nothing.
        if (derivedVariables != null) {
            List<DerivedVariable> variables = derivedVariables
                    .getDerivedVariables();

            if (variables != null) {

                for (DerivedVariable dv : variables) {

                    if (dv.getExtension() != null
                            && dv.getExtension().getFieldRef() != null
                            && dv.getExtension().getFieldRef()
                                    .equals(varRefName))

                        return dv;

                }
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PMML other = (PMML) obj;
        if (derivedVariables == null) {
            if (other.derivedVariables != null)
                return false;
        } else if (!derivedVariables.equals(other.derivedVariables))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: both look only at derivedVariables, so two PMML objects with different
        // versions can be equal.
        return (derivedVariables == null) ? 0 : derivedVariables.hashCode();
    }

    /**
     * Serialize inner object
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Only the processor is written, so version and type do not survive a round trip.
        // readObject must read exactly this one object.
        SRFStatisticsCollectionUtils.writeObject(
                DerivedFieldsSAXProcessor.class, this.derivedVariables,
                dataOutput);
    }

    /**
     * Deserialize inner object
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Replaces the processor with the one read and returns this same instance, not a new one.
        this.derivedVariables = SRFStatisticsCollectionUtils
                .readObject(DerivedFieldsSAXProcessor.class, dataInput);
        return this;
    }
}
