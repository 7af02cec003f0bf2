/*
 * Base class for model-specific generators that produce statistics JSON. The constructor asks the
 * subclass for a settings object via `generateSetting`, parses the optional JSON setting string
 * into it, and copies the ids from the input. `getStatsJson()` builds a tree with a component node
 * holding chart and table sections, then adds one generated node for each artifact named in the
 * settings. Each artifact goes through the subclass generator in the order extract, validate,
 * generate. Per-artifact failures are logged and collected in a message pool, which is emitted as
 * the warnings leaf, so one bad artifact does not abort the rest.
 */
package com.qualara.ac.output.publicapi;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.MessagePool;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.impl.MessagePoolImpl;
import com.qualara.ac.output.base.impl.OutputParamUtil;
import com.qualara.ac.output.base.tree.LeafString;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.base.tree.NodeImpl;
import com.qualara.ac.output.base.tree.Root;
import com.qualara.ac.output.base.util.DebugUtils;
import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.ac.output.common.DataModel;
import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.output.common.i18n.as.OutputMessages;
import com.qualara.ac.output.xmlhelper.ParserFactory;
import com.qualara.ac.output.xmlhelper.exception.XMLParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

/**
 * Base class for all that needs to be implemented for each AS model
 */
public abstract class AbstractStatsJsonGenerator {

	/**
	 * Kept after construction because `setOutputSettings` writes the new setting string back into
	 * this input before parsing it.
	 */
	protected StatsJsonGeneratorInput statsJsonGeneratorInput;

	/**
	 * Created once in the constructor and shared by every generator call, which receives this same
	 * object in extract and generate.
	 */
	protected OutputSettingBase outputSettings;
	
	/**
	 * Collects warning messages across all calls on this instance. Nothing in this class clears
	 * it, so later calls also report earlier warnings.
	 */
	private MessagePool pool = new MessagePoolImpl();

	/**
	 * `generateSetting` is invoked from this base constructor, so it runs before the subclass
	 * constructor body. Subclass fields assigned in that body are not yet set when it runs.
	 */
	public AbstractStatsJsonGenerator(StatsJsonGeneratorInput input) throws OutputMessageException {

		this.statsJsonGeneratorInput = input;
		outputSettings = generateSetting();
		String outspec = statsJsonGeneratorInput.getOutputSetting();
		// A null or empty setting string skips parsing, leaving the object as `generateSetting`
		// built it.
		if (null != outspec && 0 < outspec.length()) {
			try {
				outputSettings.parse(JSONObject.parse(outspec));
			} catch (IOException e) {
				LogUtils.getInstance().addException(e).setStackLevels(3)
						.setAttribute("outspec", outspec).logError("Failed to parse output setting");
				// A parse failure is logged with the raw string and rethrown as a
				// `Parameter_Invalid` message tagged "SETTING", so construction fails.
				throw new OutputMessageException(OutputMessages.Parameter_Invalid, "SETTING");
			}
		}
		
		// The ids are copied whether or not a setting string was parsed.
		outputSettings.setModelId(input.getModelId());
		outputSettings.setCallerToken(input.getCallerToken());
		outputSettings.setCallbackActionId(input.getCallbackActionId());
	}
	
	/**
	 * The constant names are used verbatim as tree node names through `toString()`. For example,
	 * chart becomes the node "chart".
	 */
	public enum Tree_Path_type {
		common,
		targets,
		chart,
		table
	}

	public String getStatsJson() throws OutputMessageException {
		// Without an input container nothing is built and the caller receives null, not an empty
		// document.
		InputContainer inputContainer = getInputContainer();
		if (null == inputContainer)
			return null;

		NodeImpl rootTree = new Root("root");
		
		// The component node is created with its chart and table section children before any
		// artifacts are attached under it.
		NodeImpl statsJsonTree = createStatsJsonTree(); // component name				
		rootTree.addChildren(statsJsonTree);
		
		// The iteration order follows the key order of the map returned by the settings.
		Map<String, JSONObject> artifacts = outputSettings.getArtifactMap();
		for (String outputWidgetName : artifacts.keySet()) {
			try {
				// `getNodeForOutput` already catches its own exceptions and returns null. This
				// outer catch also covers failures in locating the section node or adding the
				// child.
				getStatsJsonChildren(statsJsonTree, outputWidgetName).addChildren(getNodeForOutput(outputWidgetName));
			} catch (Exception e) {
                LogUtils.getInstance().addException(e).setStackLevels(3).setAttribute("outputWidgetName",outputWidgetName).
				        logError("Failed to generate StatJSON for " + outputWidgetName );
				pushWarningMessage(e.getMessage());
			}
		}
		DataModel dataModel = getOutputStatJsonDataModel(inputContainer);
		// A null data model is emitted as the literal "{}", so the dataModel leaf is always
		// present.
		rootTree.addChildren(new LeafString("dataModel", dataModel == null?"{}" : dataModel.generateDataModel()));
		// Added after the artifact loop so that warnings pushed by that loop are included.
		rootTree.addChildren(new LeafString("warnings", getWarningMessage()));
		
		return rootTree.toString();
	}

    /**
     * Single-artifact form: it yields an empty string, never null, when the generator returns
     * nothing or throws.
     */
    public String getStatsJson(String outputWidgetName) {
        try {
            NodeBase node = getNodeForOutput(outputWidgetName);
            if (node == null)
                return "";
            else
                return node.toString();
        } catch (Exception e) {
            LogUtils.getInstance().addException(e).setStackLevels(3).setAttribute("outputWidgetName",outputWidgetName).
                    logError("Failed to generate StatJSON for " + outputWidgetName);
            pushWarningMessage(e.getMessage());
            return "";
        }
    }

    /**
     * Returns null on any failure, after logging, writing debug info and pushing a warning.
     */
    public JSONObject getStatsJSONObject(String outputWidgetName, int instance) {
        try {
            return getJSONObjForOutput( outputWidgetName, instance);
        } catch (Exception e) {
            LogUtils.getInstance().addException(e).setStackLevels(3).setAttribute("outputWidgetName",outputWidgetName).
                    logError("Failed to generate StatJSON for " + outputWidgetName);
            DebugUtils.getInstance().addDebugInfo("Failed to generate StatJSON for " + outputWidgetName + ", exception = " + e.getMessage());
            pushWarningMessage(e.getMessage());
            return null;
        }
    }

    public void setOutputSettings(String outputSetting) throws OutputMessageException {
		// The new string replaces the one in the input and is parsed into the existing settings
		// object rather than a fresh one.
		this.statsJsonGeneratorInput.setOutputSetting(outputSetting);
	    try {
		    outputSettings.parse(JSONObject.parse(this.statsJsonGeneratorInput.getOutputSetting()));
	    } catch (IOException e) {
            LogUtils.getInstance().addException(e).setStackLevels(3).setAttribute("outputSetting",outputSetting).
                    logError("Failed to set Output Settings");
		    throw new OutputMessageException(OutputMessages.Parameter_Invalid, "SETTING");
	    }
	}


    /*
	 * @func generate the node for the specific output specified by outputWidgetName
	 *
	 * @return
	 *   null if
	 *     1. the output is not requested
	 *     2. the identification output name is invalid
	 */
    private NodeBase getNodeForOutput(String outputWidgetName) throws OutputMessageException {
	    // The container is fetched again on every call, so `getInputContainer` runs once for each
	    // artifact here.
	    InputContainer inputContainer = getInputContainer();
	    String className = null;
	    try {
            GeneratorBase generator = getGeneratorByOutputWidgetName(outputWidgetName);
            // A null generator throws `NullPointerException` at `getClass()`, which the catch
            // below logs and turns into a warning and a null result. The class name is captured
            // first so that later failures are logged with it.
            className = generator.getClass().toString();

            // If extract or validate returns false, the result is a silent null with no warning
            // pushed.
            if (false == generator.extract(outputWidgetName, outputSettings, inputContainer)) {
                return null;
            }

            if (false == generator.validate()) {
                return null;
            }

            return generator.generate(outputSettings);
        } catch (Exception e) {
            // Records the generator class only when it was reached before the failure.
            if (null != className)
                LogUtils.getInstance().setAttribute("class", className);
		    LogUtils.getInstance().addException(e).setStackLevels(3).setAttribute("outputWidgetName", outputWidgetName)
                    .logError("Failed to generate StatJSON for " + outputWidgetName);
		    pushWarningMessage(e.getMessage());
	    }

	    return null;
	}

    /*
        * @func generate the JSON object for the specific output specified by outputWidgetName
        *
        * @return
        *   null if
        *     1. the output is not requested
        *     2. the identification output name is invalid
        */
    private JSONObject getJSONObjForOutput(String outputWidgetName, int instance) throws OutputMessageException {
        InputContainer inputContainer = getInputContainer();

        try {
            LogUtils.getInstance().setStartTime(outputWidgetName);
            GeneratorBase generator = getGeneratorByOutputWidgetName(outputWidgetName);
            // Unlike the tree path, a missing generator is checked explicitly and noted in the
            // debug info.
            if (null == generator) {
                DebugUtils.getInstance().addDebugInfo("Could not find class for " + outputWidgetName);
                return null;
            }

            // The instance number is passed as a small JSON string. For example, 2 becomes
            // {"instance":2}.
            generator.setInstance("{\"instance\":" + instance + "}");

            if (false == generator.extract(outputWidgetName, outputSettings, inputContainer)) {
                // Extract and validate failures return null with a debug note but without a
                // warning.
                DebugUtils.getInstance().addDebugInfo(statsJsonGeneratorInput.modelType.toString() + ": extract failed for " + outputWidgetName);
                return null;
            }

            if (false == generator.validate()) {
                DebugUtils.getInstance().addDebugInfo("Validate failed for " + outputWidgetName);
                return null;
            }

            JSONObject ret =  generator.generateJSONObject(outputSettings);

            // The end time is recorded only on the success path. On failure only the start time
            // was set.
            LogUtils.getInstance().setEndTime(outputWidgetName);

            return ret;
        } catch (Exception e) {
            LogUtils.getInstance().addException(e).setStackLevels(3).setAttribute("outputWidgetName", outputWidgetName);
            LogUtils.getInstance().logError("Failed to generate StatJSON for " + outputWidgetName);
            // The exception message is pushed as a warning so that a later `getWarningMessage()`
            // reports it.
            pushWarningMessage(e.getMessage());
        }


        return null;
    }

    /**
     * Called from the base constructor, as noted there. The returned object becomes the shared
     * settings object.
     */
    public abstract OutputSettingBase generateSetting();
	/**
	 * @return required data model in form of concrete stat json input container
	 */
	public abstract DataModel getOutputStatJsonDataModel(InputContainer inputContainer);

	public abstract LocalizationProcessorBase getLocalizationProcessor();

	/**
	 * Called by `getStatsJson()` and again by each single-artifact call, so it may run many times
	 * for one instance.
	 */
	public abstract InputContainer getInputContainer() throws OutputMessageException;

	/*
	 * @func
	 * retrieve the corresponding generator to generate the Stat Json fOr the
	 * specific class specified by outputWidgetName
	 */
	public abstract GeneratorBase getGeneratorByOutputWidgetName(String outputWidgetName) throws Exception;

	public abstract String componentName();

	protected <T> T parsePMMLStatXML(String xmlString, String entryName, Class<?> clazz) {
		try {
			// Parses the XML into an instance of clazz. The cast to T is unchecked, so a type
			// mismatch appears only at the caller's assignment as a `ClassCastException`.
			Object xml = (Object) ParserFactory.make().getSaxParser().process(new StringReader(xmlString), clazz);

			return (T) xml;
		} catch (XMLParserException xmle) {
            LogUtils log = LogUtils.getInstance();
			// The cause is logged only when the parser exception carries one.
			if (null != xmle.getCause())
                log.setAttribute("cause", xmle.getCause().toString());
            log.addException(xmle).setStackLevels(3).logError(xmle.getMessage());
		} catch (Exception e) {
			LogUtils.getInstance().addException(e).setStackLevels(3).logError("Failed to parse PMMLStatXML");
		}

		// Reached after either catch, so any parse failure yields null.
		return null;
	}


	protected NodeImpl createStatsJsonTree() {
		NodeImpl result = new NodeImpl(componentName());
		result.addChildren(new NodeImpl(Tree_Path_type.chart.toString()));
		result.addChildren(new NodeImpl(Tree_Path_type.table.toString()));

		return result;
	}

	/**
	 * Searches the children of node for one named by the section of clazzName, then searches one
	 * level deeper inside each child. result is overwritten at every node visited, so when nothing
	 * matches, the last node visited is returned. Example: with children chart and table, both
	 * empty, section "table" skips chart and breaks at table. A section name matching neither also
	 * ends on table.
	 */
	protected NodeImpl getStatsJsonChildren(NodeImpl node, String clazzName) {
		String section = OutputParamUtil.getSectionName(clazzName);
		NodeBase result = null;

		treeLoop:
		for (NodeBase tree : node.getChildrenNode().getChildrenList()) {
			result = tree;
			if (tree.getSelfName().equals(section))
			    break;
			else if (((NodeImpl) tree).getChildrenNode() == null ||
					((NodeImpl) tree).getChildrenNode().getChildrenList().isEmpty())
				continue;
            else {
		        for (NodeBase level2Tree : ((NodeImpl) tree).getChildrenNode().getChildrenList()) {
                    result = level2Tree;
                    if (null != level2Tree && level2Tree.getSelfName().equals(section)) {
                        // The labelled break leaves both loops so that result keeps the level-two
                        // match.
                        break treeLoop;
                    }
                }
			}
		}
		
		// The result is cast to `NodeImpl`, so the matched node must be of that type or a
		// `ClassCastException` is thrown.
		return (NodeImpl) result;
	}
	
	public void pushWarningMessage(String msg)
	{
		pool.put(msg);
	}
	
	protected String getWarningMessage()
	{
		return pool.generateMessage();
	}

    public OutputSettingBase  getOutputSetting() {
        return  outputSettings;
    }
}
