package com.qualara.ac.output.base.tree;

import com.qualara.utilities.strings.StringUtils;

import java.util.Map;

/**
 * A node of the stats JSON tree. Each node writes itself as one member, "name":value, and
 * toString wraps that member in braces, so a node prints as a JSON object of its own.
 */
public abstract class NodeBase {
	private final String selfName;

	public NodeBase(String selfName) {
		this.selfName = selfName;
	}

	public String getSelfName() {
		return selfName;
	}

	/**
	 * Writes the node as one JSON member.
	 */
	protected abstract void append(StringBuilder builder);

	/**
	 * Writes "key":"value" with the value escaped; a null value is written as null.
	 */
	protected void appendJsonPair(StringBuilder builder, String key, String value) {
		builder.append("\"").append(StringUtils.escapeChars(key)).append("\":");
		if (value == null)
			builder.append("null");
		else
			builder.append("\"").append(StringUtils.escapeChars(value)).append("\"");
	}

	/**
	 * Writes "key":json with the JSON text as given; null is written as null.
	 */
	protected void appendJsonObject(StringBuilder builder, String key, String json) {
		builder.append("\"").append(StringUtils.escapeChars(key)).append("\":");
		builder.append(json == null ? "null" : json);
	}

	/**
	 * Writes ,"warnings":{...} with one member per warning.
	 */
	protected void appendWarning(StringBuilder builder, Map<String, String> warnings) {
		builder.append(",\"warnings\":{");
		boolean first = true;
		for (Map.Entry<String, String> warning : warnings.entrySet()) {
			if (!first)
				builder.append(",");
			appendJsonPair(builder, warning.getKey(), warning.getValue());
			first = false;
		}
		builder.append("}");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{");
		append(builder);
		return builder.append("}").toString();
	}
}
