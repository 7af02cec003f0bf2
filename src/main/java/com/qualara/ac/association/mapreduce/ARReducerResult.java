package com.qualara.ac.association.mapreduce;

import com.qualara.ac.association.dictionary.AssociationRule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * The result of one reducer: the frequent item sets of the level with their counts and the
 * totals of cases (as a mapper result holds them), and the rules made from the sets when rules
 * are mined in the reducer.
 */
public class ARReducerResult extends ARMapperResult {
	private static final long serialVersionUID = 1L;

	/**
	 * The rules, or null when none were made.
	 */
	private Vector<AssociationRule> ruleList = null;

	public Vector<AssociationRule> getRuleList() {
		return ruleList;
	}

	public void setRuleList(Vector<AssociationRule> ruleList) {
		this.ruleList = ruleList;
	}

	/**
	 * The mapper result, then the number of rules and the rules.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		dataOutput.writeInt(ruleList == null ? 0 : ruleList.size());
		if (ruleList != null) {
			for (AssociationRule rule : ruleList) {
				rule.writeObject(dataOutput);
			}
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		int len = dataInput.readInt();
		ruleList = len > 0 ? new Vector<AssociationRule>(len) : null;
		for (int i = 0; i < len; i++) {
			AssociationRule rule = new AssociationRule();
			rule.readObject(dataInput);
			ruleList.add(rule);
		}
		return this;
	}
}
