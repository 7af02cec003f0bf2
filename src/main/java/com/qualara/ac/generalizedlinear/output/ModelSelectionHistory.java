/*
 * Collects the steps of automatic model selection and writes them as XML. Both AddHistory
 * overloads append to one shared list, so distribution and link selection steps and variable
 * selection steps stay interleaved in the order they were added. export walks that list and writes
 * one DistributionLinkSelection or VariableSelection element per entry. Effects become text
 * through effectsText and effectText, which turn variable indices into names with the VarList
 * passed to export.
 */
package com.qualara.ac.generalizedlinear.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.generalizedlinear.base.GLEModelType;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkSelHistory;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkSelHistoryItem;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.VarSelectHistory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The steps of automatic model selection, in order: the distribution and link function
 * combinations fitted with their average squared errors, and the steps of variable selection.
 */
public class ModelSelectionHistory {

	private final GLEModelType modelType;
	/**
	 * The AddHistory overloads add only DistLinkSelHistory or VarSelectHistory entries, and export
	 * silently skips an entry of any other type.
	 */
	private final List<Object> history = new ArrayList<Object>();

	public ModelSelectionHistory(GLEModelType modelType) {
		this.modelType = modelType;
	}

	public void AddHistory(DistLinkSelHistory hist) {
		history.add(hist);
	}

	public void AddHistory(VarSelectHistory hist) {
		history.add(hist);
	}

	/**
	 * @return the steps, each a DistLinkSelHistory or a VarSelectHistory
	 */
	public List<Object> getHistory() {
		// Returns the live list rather than a copy, so anything a caller adds shows up in later
		// exports.
		return history;
	}

	public GLEModelType getModelType() {
		return modelType;
	}

	/**
	 * Writes the steps as a ModelSelectionHistory element.
	 */
	public void export(XMLStreamWriter w, VarList varList) throws XMLStreamException {
		w.writeStartElement("ModelSelectionHistory");
		XMLHelper.writeAttributeIfNotEmpty(w, "type", modelType.name());
		// Entries are written in the order they were added.
		for (Object o : history) {
			if (o instanceof DistLinkSelHistory) {
				DistLinkSelHistory step = (DistLinkSelHistory) o;
				w.writeStartElement("DistributionLinkSelection");
				// Lists the step's effects joined with ", " by effectsText, e.g. "A, B*X".
				XMLHelper.writeAttributeIfNotEmpty(w, "effects", effectsText(step.getEffects(), varList));
				for (DistLinkSelHistoryItem item : step.getHistory()) {
					w.writeStartElement("Combination");
					XMLHelper.writeAttributeIfNotEmpty(w, "distribution", item.getDistLinkFuncComb().getDistributionType().name());
					XMLHelper.writeAttributeIfNotEmpty(w, "linkFunction", item.getDistLinkFuncComb().getLinkFunctionType().name());
					XMLHelper.writeAttributeIfNotEmpty(w, "ASE", XMLHelper.double2String(item.getASE()));
					w.writeEndElement();
				}
				w.writeEndElement();
			} else if (o instanceof VarSelectHistory) {
				w.writeStartElement("VariableSelection");
				// Each step of the iterable VarSelectHistory becomes one Step element: entered or
				// removed, the acted-on effect, its significance and the step's effect list.
				for (VarSelectHistory.Step step : (VarSelectHistory) o) {
					w.writeStartElement("Step");
					XMLHelper.writeAttributeIfNotEmpty(w, "action", step.isEntered() ? "enter" : "remove");
					XMLHelper.writeAttributeIfNotEmpty(w, "effect", effectText(step.getActionEffect(), varList));
					XMLHelper.writeAttributeIfNotEmpty(w, "sig", XMLHelper.double2String(step.getSignificance()));
					XMLHelper.writeAttributeIfNotEmpty(w, "effects", effectsText(step.getEffects(), varList));
					w.writeEndElement();
				}
				w.writeEndElement();
			}
		}
		w.writeEndElement();
	}

	private static String effectsText(List<ModelEffect> effects, VarList varList) {
		StringBuilder text = new StringBuilder();
		for (ModelEffect me : effects) {
			// The separator goes before every effect but the first, so one effect gives no comma
			// and an empty list gives an empty string.
			if (text.length() > 0) {
				text.append(", ");
			}
			text.append(effectText(me, varList));
		}
		return text.toString();
	}

	/**
	 * @return the effect as its fields joined by "*" (a covariate as often as its multiplicity)
	 */
	public static String effectText(ModelEffect me, VarList varList) {
		StringBuilder text = new StringBuilder();
		// A null effect, such as a step with no action effect, yields an empty string.
		if (me == null) {
			return "";
		}
		// Factors come first, then covariates, each index resolved to a name; factor A with
		// covariate X of multiplicity 2 gives "A*X*X".
		if (me.getFactors() != null) {
			for (int f : me.getFactors()) {
				text.append(text.length() > 0 ? "*" : "").append(varList.getVar(f).getName());
			}
		}
		if (me.getCovariates() != null) {
			for (int c : me.getCovariates()) {
				// The multiplicity repeats a covariate, so a squared term shows as X*X.
				for (int k = 0; k < me.getCovariateMult(c); k++) {
					text.append(text.length() > 0 ? "*" : "").append(varList.getVar(c).getName());
				}
			}
		}
		return text.toString();
	}
}
