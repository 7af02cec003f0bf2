/*
 * Contract for SelfDefinedParse classes: parse receives the raw JSON value and fills the instance.
 */
package com.qualara.ac.output.common.json.parser;

public interface SelfDefinedParseInterface {
	void parse(Object object);
}
