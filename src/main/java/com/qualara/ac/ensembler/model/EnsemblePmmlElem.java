/*
 * Builds the root PMML element of the ensemble model by copying each attribute and the Header
 * child of a reference PMML element. With a null reference, it logs a warning and leaves a bare
 * PMML element.
 */
package com.qualara.ac.ensembler.model;

import com.qualara.xml.XmlAttr;
import com.qualara.xml.XmlElem;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class that supports <PMML> element of the ensembled PMML model
 * 
 */
public class EnsemblePmmlElem extends XmlElem {
	private static final Logger log = LogManager.getLogger(EnsemblePmmlElem.class);

	public EnsemblePmmlElem(XmlElem referenceModel) {
		super("PMML");

		if (referenceModel != null) {
			for (XmlAttr att : referenceModel.getAttrs()) {
				addAttr(att.copy());
			}
			addChilds(referenceModel.getFirstChild("Header").copy());
		} else {
			if (log.isEnabled(Level.WARN)) {
				log.warn("Invalid reference model");
			}
		}
	}
}
