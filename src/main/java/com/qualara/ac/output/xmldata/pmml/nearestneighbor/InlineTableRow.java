/*
 * Stores one table row as a map from child node name to text content, built by the nested
 * RowParser named in the DefinedParser annotation.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmlhelper.annotation.DefinedParser;
import com.qualara.ac.output.xmlhelper.dom.impl.UserDefinedParser;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@DefinedParser(clazz = InlineTableRow.RowParser.class)
public class InlineTableRow{

	/**
	 * A HashMap keeps no column order, and a repeated child name keeps only its last value.
	 */
	private Map<String, String> row;
	
	public InlineTableRow() {
		row = new HashMap<String, String>();
	}
	
	public void put(String key, String value) {
		row.put(key, value);
	}
	
	public String get(String key) {
		return row.get(key);
	}

	/**
	 * Maps each child node's name to its text content.
	 */
	public static class RowParser implements UserDefinedParser<InlineTableRow> {
		
		@Override
		public InlineTableRow process(Element element) {
			InlineTableRow row = new InlineTableRow();
			// A null element yields an empty row rather than null.
			if (null != element) {
				if(element.getChildNodes() != null) {
					NodeList childNodes = element.getChildNodes();
					// Every child node is taken, including whitespace text nodes, which land under
					// the key #text; for example, an indented row with children a=1 and b=2 also
					// gains a #text entry.
					for(int i=0; i<childNodes.getLength(); i++) {
						Node child = childNodes.item(i);
						row.put(child.getNodeName(), child.getTextContent());
					}
				}
			}
			return row;
		}
	}
}
