package com.qualara.ac.output.base.tree;

import java.util.Map;

/**
 * Leaf node that writes one named JSON object holding its type, outline title, description and
 * content.
 */
public class LeafJson extends NodeBase {
	public enum JSON_TYPE {
		pivotTable, visualization, ngpaTable, visualizationJS
	}

	JSON_TYPE type;
	String title;
	String outputJson;
	String description;
	Map<String, String> otherJson;
	Map<String, String> warningMsg;

	/**
	 * Constructor for JSON leaf node of the TreeSection, without warning
	 * messages
	 *
	 * @param selfName
	 *            Name of the node
	 * @param type
	 *            node type see {@link JSON_TYPE}
	 * @param title
	 *            node label, used in TOC
	 * @param outputJson
	 *            Json content
	 * @param otherJson
	 *            Json in type-value pair, can be null
	 */

	public LeafJson(String selfName, JSON_TYPE type, String title, String outputJson,
			Map<String, String> otherJson) {
		super(selfName);
		this.type = type;
		this.title = title;
		this.description = "";
		this.outputJson = outputJson;
		this.otherJson = otherJson;
		this.warningMsg = null;
	}

	/**
	 * Constructor for JSON leaf node of the TreeSection. Warning messages are
	 * optional
	 *
	 * @param selfName
	 *            Name of the node
	 * @param type
	 *            node type see {@link JSON_TYPE}
	 * @param title
	 *            node label, used in TOC
	 * @param outputJson
	 *            Json content
	 * @param otherJson
	 *            Json in type-value pair, can be null
	 * @param warningMsg
	 *            Warning messages in type-value pair
	 */

	public LeafJson(String selfName, JSON_TYPE type, String title, String outputJson,
			Map<String, String> otherJson, Map<String, String> warningMsg) {
		super(selfName);
		this.type = type;
		this.title = title;
		this.description = "";
		this.outputJson = outputJson;
		this.otherJson = otherJson;
		this.warningMsg = warningMsg;
	}

	/**
	 * Writes only the members, without braces, so that append() can wrap them. Every member after
	 * the first is preceded by a comma.
	 */
	protected void appendLeaf(StringBuilder builder) {

		appendJsonPair(builder, "type", type.toString());
		builder.append(",");
		appendJsonPair(builder, "outlineTitle", title);
		builder.append(",");
		appendJsonPair(builder, "description", description);
		builder.append(",");
		// pivotTable content goes under the key "table". Every other type uses its own enum name
		// as the key.
		appendJsonObject(builder, type.equals(JSON_TYPE.pivotTable) ? "table" : type.toString(), outputJson);

		// Each otherJson value is wrapped in quotes and written as a string. Entries follow the
		// map's own iteration order.
		if (null != otherJson) {
			for (String key : otherJson.keySet()) {
				builder.append(",");
				appendJsonPair(builder, key, String.valueOf(otherJson.get(key)));
			}
		}
		// An empty warning map writes nothing, the same as null.
		if (null != warningMsg && !warningMsg.isEmpty()) {
			appendWarning(builder, warningMsg);
		}

	}

	@Override
	protected void append(StringBuilder builder) {

		builder.append("\"").append(getSelfName()).append("\"");
		builder.append(":");
		builder.append("{");
		appendLeaf(builder);
		builder.append("}");
	}

}
