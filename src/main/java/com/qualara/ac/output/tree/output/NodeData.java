package com.qualara.ac.output.tree.output;

import com.qualara.ac.output.base.table.JSONHelper;
import com.qualara.ac.output.xmldata.pmml.PMML;
import com.qualara.ac.output.xmldata.pmml.common.DataType;
import com.qualara.ac.output.xmldata.pmml.dictionary.DataDictionary;
import com.qualara.ac.output.xmldata.pmml.dictionary.DataField;
import com.qualara.ac.output.xmldata.pmml.dictionary.Interval;
import com.qualara.ac.output.xmldata.pmml.tree.BooleanOperator;
import com.qualara.ac.output.xmldata.pmml.tree.CompoundPredicate;
import com.qualara.ac.output.xmldata.pmml.tree.Node;
import com.qualara.ac.output.xmldata.pmml.tree.Operator;
import com.qualara.ac.output.xmldata.pmml.tree.PREDICATE;
import com.qualara.ac.output.xmldata.pmml.tree.SimplePredicate;
import com.qualara.ac.output.xmldata.pmml.tree.SimpleSetPredicate;

import java.util.ArrayList;
import java.util.List;

/**
 * One tree node turned into display text. It holds the node's id, record count, score, a rule
 * string built from its PMML predicate, and a link to its parent.
 */
public class NodeData {
	private PMML pmml;
	private int ruleID;
	private String rule;
	private String score;
	private int recordCount;
	private Node pmmlNode;
	private NodeData parent;
	private String andSearch;
	private String orSearch;
	private String isInSearch;
	private String isNotInSearch;
	private String isMissingSearch;
	private String isNotMissingSearch;


	/**
	 * NodeData 
	 * @param pmml - PMML for processing the node
	 * @param curNode - the node
	 * @param parent - the node above (or null in the case of the root node)
	 * @param andSearch - search/replace string for boolean compound predicate ("and")
	 * @param orSearch - search/replace string for boolean compound predicate ("or")
	 * @param isInSearch - "in" string
	 * @param isNotInSearch - "not in" string
	 * @param isMissingSearch - "missing" string
	 * @param isNotMissingSearch - "not missing" string
	 */
	public NodeData(PMML pmml, Node curNode, NodeData parent, 
			String andSearch, String orSearch, String isInSearch, String isNotInSearch, 
						String isMissingSearch, String isNotMissingSearch){

		// Save the search strings
		this.andSearch = andSearch;
		this.orSearch = orSearch;
		this.isInSearch = isInSearch;
		this.isNotInSearch = isNotInSearch;
		this.isMissingSearch = isMissingSearch;
		this.isNotMissingSearch = isNotMissingSearch;

		this.pmml = pmml;
		double recordCount = curNode.getRecordCount();
		// The record count is truncated to an int, so 12.9 becomes 12.
		this.setRecordCount((int)recordCount);String nodeId = curNode.getId();
		// Node ids must be decimal integers. Any other id throws NumberFormatException here.
		this.setRuleID(Integer.parseInt(nodeId)); 
		this.setScore(curNode.getScore());

		// process predicate
		PREDICATE pred = curNode.getPredicate();
		this.setRule(processPredicate(pred));

		// Set the parent
		this.setParent(parent);
		this.setPmmlNode(curNode);
	}


	/**
	 * Builds the composite text for a predicate. SimplePredicate, CompoundPredicate and
	 * SimpleSetPredicate are handled, and any other type yields an empty string.
	 */
	private String processPredicate(PREDICATE pred) {
		String retval = "";

		// field, operator, value
		if (pred instanceof SimplePredicate){
			SimplePredicate sp = (SimplePredicate) pred;
			String field = sp.getField();
			String value = sp.getValue();
			Operator op = sp.getOperator();
			// Display the actual range for binned fields

			String rhsValue = "";
			BinValue bv = new BinValue(pmml, field, value);
			// For a binned field, the bin's bounds replace the raw value, and the displayed field
			// becomes the bin's variable name.
			if (bv.isBinned())
			{

				field = bv.getVariableName();
			}
			else if (value != null)
			{
				// string or numeric format
				if (isStringField(field)){
					rhsValue = JSONHelper.getStringDataCellText(field, value);
				} 
				else {
					// Non-string fields need a numeric value, and a value that does not parse
					// throws NumberFormatException.
					rhsValue = JSONHelper.getNumericDataCellText(field, Double.parseDouble(value));
				}
			}
			ArrayList<String> compositeList = new ArrayList<String>();
			compositeList.add(JSONHelper.getVariableText(field));
			String opStr = "";

			// For binned fields, each operator is turned into the bounds of the bin. For example,
			// equal on a closedOpen bin from 10 to 20 gives "field >= 10 and field < 20". An open
			// left end uses " > " and a closed right end uses " <= ".
			if (bv.isBinned())
			{
				if (op == Operator.equal)
				{
					if (bv.getClosure() == Interval.ClosureType.openOpen || bv.getClosure() == Interval.ClosureType.openClosed )
					{
						compositeList.add(JSONHelper.getStringText(" > "));
					}
					else
					{
						compositeList.add(JSONHelper.getStringText(" >= "));
					}
					compositeList.add(JSONHelper.getNumericDataCellText(field, bv.getLeftMargin()));
					compositeList.add(JSONHelper.getStringText(" and "));
					compositeList.add(JSONHelper.getVariableText(field));

					if (bv.getClosure() == Interval.ClosureType.openOpen || bv.getClosure() == Interval.ClosureType.closedOpen )
					{
						opStr = " < ";
					}
					else
					{
						opStr = " <= ";
					}
					rhsValue +=  JSONHelper.getNumericDataCellText(field,bv.getRightMargin());	        	
				}
				else if (op == Operator.notEqual)
				{
					// Not-equal on a bin shows only the field name followed by a space, with no
					// bound.
					opStr = " ";
				}
				else if (op == Operator.lessThan)
				{
					opStr = " < ";
					// Less-than compares against the bin's left margin, while greater-than (below)
					// compares against its right margin.
					rhsValue =  JSONHelper.getNumericDataCellText(field,bv.getLeftMargin());	

				}
				else if (op == Operator.lessOrEqual)
				{
					if ( bv.getClosure() == Interval.ClosureType.openOpen || bv.getClosure() == Interval.ClosureType.closedOpen )
					{
						opStr = " < ";
					}
					else
					{
						opStr = " <= ";
					}
					rhsValue = JSONHelper.getNumericDataCellText(field, bv.getRightMargin());
				}
				else if (op == Operator.greaterThan)
				{
					opStr = " > ";
					rhsValue = JSONHelper.getNumericDataCellText(field, bv.getRightMargin());
				}
				else if (op == Operator.greaterOrEqual)
				{
					// On the first bin, greater-or-equal adds neither an operator nor a bound.
					if (!bv.isFirst())
					{
						if ( bv.getClosure() == Interval.ClosureType.openClosed|| bv.getClosure() == Interval.ClosureType.openOpen )
						{
							opStr =" > ";
						}
						else
						{
							opStr = " >= ";
						}        
						rhsValue = JSONHelper.getNumericDataCellText(field, bv.getLeftMargin());
					}
				}
				else if (op == Operator.isMissing)
				{
					opStr = " " + this.isMissingSearch;
				}
				else if (op == Operator.isNotMissing)
				{
					opStr = " " + this.isNotMissingSearch;
				}
			}
			else
			{
				if (op == Operator.equal)
				{
					opStr = " = ";
				}
				else if (op == Operator.notEqual)
				{                    
					opStr = " != ";
				}
				else if (op == Operator.lessThan)
				{                 
					opStr = " < ";
				}
				else if (op == Operator.lessOrEqual)
				{               
					opStr = " <= ";
				}
				else if (op == Operator.greaterThan)
				{                  
					opStr = " > ";
				}
				else if (op == Operator.greaterOrEqual)
				{      
					opStr = " >= ";
				}
				else if (op == Operator.isMissing)
				{
					opStr = " " + this.isMissingSearch;
				}
				else if (op == Operator.isNotMissing)
				{
					opStr = " " + this.isNotMissingSearch;
				}
			}

			// Empty operator or value parts are skipped so that no stray separators appear.
			if (!opStr.isEmpty()){
				compositeList.add(JSONHelper.getStringText(opStr));
			}
			
			// Add the composite value if any
			if (!rhsValue.isEmpty()) {
				compositeList.add(rhsValue);
			}

			retval = JSONHelper.getCompositeText(compositeList);
		}

		//pair (boolean operator and nested predicates)
		else if (pred instanceof CompoundPredicate){
			CompoundPredicate cp = (CompoundPredicate) pred;
			BooleanOperator bo = cp.getBooleanOperator();
			String opStr = "";
			if (bo == BooleanOperator.and){
				opStr += this.andSearch;
			} else if (bo == BooleanOperator.or) {
				opStr += this.orSearch;
			} 
			// The line break is the two characters backslash and n, not a newline character.
			opStr = " " + opStr + "\\n";

			List <PREDICATE> predList = cp.getPredicateList();
			ArrayList<String> compositeList = new ArrayList<String>();
			if (predList != null){
				Boolean first = true;
				Boolean lastEmpty = false;
				compositeList.add(JSONHelper.getStringText("("));
				for (PREDICATE pdc: predList){
					String predStr = processPredicate(pdc);
					if (predStr.isEmpty()) {
						lastEmpty = true;
					} else {
						// Add the operator if a value was added before
						if (!first) {
							compositeList.add(JSONHelper.getStringText(opStr));
						}
						first = false;
						lastEmpty = false;
						compositeList.add(predStr);
					}
				}
			}
			compositeList.add(JSONHelper.getStringText(")"));
			retval = JSONHelper.getCompositeText(compositeList);
		} 
		//In and NotIn 
		else if (pred instanceof SimpleSetPredicate) {
			SimpleSetPredicate ssp = (SimpleSetPredicate) pred;
			String field = ssp.getField();
			String bo = ssp.getBooleanOperator();
			ArrayList<String> compositeList = new ArrayList<String>();
			compositeList.add(JSONHelper.getVariableText(field));
			String opStr = "";
			// Any boolean operator other than "isIn" is shown as not-in.
			if (bo.equals("isIn")){
				opStr = this.isInSearch;
			} else {
				opStr = this.isNotInSearch;
			}
			compositeList.add(JSONHelper.getStringText(opStr));
			ArrayList<String> values = (ArrayList<String>)ssp.getArray();
			boolean first = true;
			for (String val: values){
				if (first) {
					compositeList.add(JSONHelper.getStringText("["));
				} else {
					compositeList.add(JSONHelper.getStringText(","));
				}
				first = false;

				// Each set member is formatted as a string or parsed as a number according to the
				// field's dictionary type, the same as for simple predicates.
				if (isStringField(field)) {
					compositeList.add(JSONHelper.getStringDataCellText(field,val));
				} else {
					compositeList.add(JSONHelper.getNumericDataCellText(field,Double.parseDouble(val)));
				}
			}
			compositeList.add(JSONHelper.getStringText("]"));
			retval = JSONHelper.getCompositeText(compositeList);
		}
		return retval;
	}

	/**
	 * @return the ruleID
	 */
	public int getRuleID() {
		return ruleID;
	}
	/**
	 * @param ruleID to set
	 */
	public void setRuleID(int ruleID) {
		this.ruleID = ruleID;
	}
	/**
	 * @return the rule
	 */
	public String getRule() {
		return rule;
	}
	/**
	 * @param rule to set
	 */
	public void setRule(String rule) {
		this.rule = rule;
	}
	/**
	 * @return the recordCount
	 */
	public int getRecordCount() {
		return recordCount;
	}
	/**
	 * @param recordCount to set
	 */
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}
	/**
	 * @return the score
	 */
	public String getScore() {
		return score;
	}
	/**
	 * @param score to set
	 */
	public void setScore(String score) {
		this.score = score;
	}
	/**
	 * @return the parent
	 */
	public NodeData getParent() {
		return parent;
	}
	/**
	 * @param parent to set
	 */
	public void setParent(NodeData parent) {
		this.parent = parent;
	}
	/**
	 * @return the node
	 */
	public Node getPmmlNode() {
		return pmmlNode;
	}
	/**
	 * @param pmmlNode the node to set
	 */
	public void setPmmlNode(Node pmmlNode) {
		this.pmmlNode = pmmlNode;
	}

	/**
	 * @param fieldName
	 * @return true if the field is a string field
	 */
	public Boolean isStringField(String fieldName){
		// This is false when there is no data dictionary or the field is not in it, so such fields
		// are formatted as numbers.
		Boolean retval = false;

		DataDictionary dd = this.pmml.getDataDictionary();
		if (dd != null){
			DataField df = dd.getDataField(fieldName);
			if (df != null){
				DataType dt = df.getDataType();
				if (dt.isString()){
					retval = true;
				}
			}
		}
		return retval;
	}


	/**
	 * Traverse down the tree to the end nodes,  and add them to the
	 * array of leaves
	 * @param curNode - the current node you are on
	 * @param parentNode - the parent of the current node
	 */
	public void findLeaves(Node curNode, NodeData parentNode){
		// Recurses depth-first, appending each leaf's NodeData to this object's leaf list in child
		// order.
		List <Node> childNodes = curNode.getNodeList();
		if (childNodes == null || childNodes.size() < 1){
			// No children, so this node is a leaf
			leafNodeList.add(parentNode);
			return;
		} else {
			// Each child gets a NodeData whose parent is the current node's NodeData and which
			// shares these search strings.
			for (Node node : childNodes){
				// Add the node to the tree
				NodeData nd = new NodeData(this.pmml, node, parentNode, this.andSearch, this.orSearch, 
						this.isInSearch, this.isNotInSearch, this.isMissingSearch, this.isNotMissingSearch);
				// Continue down the tree
				findLeaves(node, nd);
			} 
		}
	}

	public ArrayList<NodeData> getLeafNodeList(){
		return leafNodeList;
	}

	/** These are the nodes at the end of the tree */
	private ArrayList<NodeData> leafNodeList = new ArrayList<NodeData>(); 

}
