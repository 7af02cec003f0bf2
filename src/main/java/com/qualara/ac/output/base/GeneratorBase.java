package com.qualara.ac.output.base;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.ResourceLoader;
import com.qualara.ac.output.common.TableGenerator;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.outputcommon.data.CommonOutputLocalizationProcessor;

import java.io.IOException;
import java.util.Locale;

/**
 * This interface defines the methods that must be implemented by Generator
 * classes
 * 
 */
public interface GeneratorBase {
	/**
	 * Sets the unique instance prefix to the generator and sub-generators
	 * 
	 * @param instance
	 *            the unique instance for the generator.
	 */
	default void setInstance(String instance) {
	}

	/**
	 * Extracts information from the model and stores it in the appropriate
	 * fields within the Generator.
	 * 
	 * @param instance
	 *            object passed in to parse for unique instance ids
	 * @param settings
	 *            object passed in containing user selected settings for tree
	 *            widget representation
	 * @param container
	 *            model information and container
	 * 
	 * @return (boolean) whether the extraction completed without an error
	 * 
	 * @throws OutputMessageException
	 */
	Boolean extract(String instance, OutputSettingBase settings,
			InputContainer container) throws OutputMessageException;

	/**
	 * Validates the extract() method did not throw an error and had no
	 * exceptions
	 * 
	 * @return (boolean) whether there were no errors during the extraction
	 */
	Boolean validate();

	/**
	 * Generates tree structure for given model.
	 * 
	 * @param outputSetting
	 *            object passed in
	 * 
	 * @return (NodeBase) output base tree node
	 * 
	 */
	@Deprecated
	default NodeBase generate(OutputSettingBase outputSetting) {
		return generate(new TableGenerator(new CommonOutputLocalizationProcessor(new Locale(outputSetting.getClientLocale())),
				new ResourceLoader()));
	}

	/**
	 * Generates the tree node with the given template generator; the generators written against it
	 * implement this instead of generate(OutputSettingBase).
	 */
	default NodeBase generate(TableGenerator generator) {
		return null;
	}
	
	
	/**
	 * Non-deprecated counterpart of generate(). It takes the same settings object and returns the
	 * output as a JSONObject rather than a NodeBase tree.
	 */
	default JSONObject generateJSONObject(OutputSettingBase outputSetting) {
		NodeBase node = generate(outputSetting);
		try {
			return node == null ? null : JSONObject.parse(node.toString());
		} catch (IOException e) {
			return null;
		}
	}

}
