/*
 * Drives one CHAID tree build across repeated map and reduce rounds, keeping the growing tree
 * between rounds. createRootNode must run first, since every other method that touches the tree
 * dereferences the field it sets. In each round the tree is handed out through getMapperInput,
 * runMapper and runReducer compute per-node predictor results with Mapper and Reducer, and
 * growTreeByOneLevel merges the reducer output and splits nodes until it returns true.
 * postModelBuild then calls computeRiskEstimationModelExplanation and logs the tree, and the
 * export methods write PMML or statistics XML from it.
 */
package com.qualara.ac.tree.chaid;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.mapper.Mapper;
import com.qualara.ac.tree.chaid.output.PMMLExporter;
import com.qualara.ac.tree.chaid.output.StatXMLExporter;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.reducer.Reducer;
import com.qualara.ac.tree.chaid.reducer.ReducerResult;
import com.qualara.ac.tree.chaid.tree.ChaidTree;
import com.qualara.ac.tree.chaid.tree.Key;
import com.qualara.ac.tree.chaid.tree.Node;
import com.qualara.ac.tree.chaid.tree.Predictor;
import com.qualara.ac.tree.i18n.Messages;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datarecord.Record;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ChaidTreeAlgorithm
{
    public String copyright()
    {
	return "Copyright Sample Holdings 2011";
    }

    private static final Logger log = Logger
	    .getLogger(ChaidTreeAlgorithm.class);
    private ChaidTree tree = null;
    private Settings setting = new Settings();
    private VarList varList = null;
    private CancelInfo cancelInfo = null;
    private ApplicationInfo appInfo = null;
    /**
     * Copied from the settings in the constructor and passed to every isPValueLessThan comparison
     * when choosing a node's split.
     */
    protected boolean isTreeGrowingMethodPValue = true;

    public ChaidTreeAlgorithm(Settings setting, VarList varList,
	    CancelInfo cancelInfo, ApplicationInfo appInfo)
    {
	this.setting = setting;
	this.varList = varList;
	this.cancelInfo = cancelInfo;
	this.appInfo = appInfo;
	isTreeGrowingMethodPValue = this.setting.isTreeGrowingMethodPValue();
    }

    public void createRootNode(DatasetSummaries datasetSummaries)
    {
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("createRootNode()");
	}
	FieldSummaries fieldSummaries = null;
	// A null summary is allowed and gives ChaidTree null field summaries.
	if (datasetSummaries != null)
	{
	    fieldSummaries = datasetSummaries.getFieldSummaries();
	}
	// Replaces any earlier tree, so calling this again restarts the build from a single root.
	tree = new ChaidTree(setting, varList, fieldSummaries);
	tree.createRoot();
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("createRootNode() end");
	}
    }

    public ACSerializable getMapperInput()
    {
	return tree;
    }

    public int getKeyCount()
    {
	return tree.getActiveKeyCount();
    }

    public Map<String, ACSerializable> runMapper(
	    RecordIterator mapperSharedData, RecordChannel recordChannel)
    {
	Mapper mapper = new Mapper(setting, varList, cancelInfo);

	RecordIterator recordIterator = recordChannel.getRecordIterator();

	// Shared data is loaded only when this channel has records; processData still runs on an empty
	// iterator, and getResult returns whatever that leaves.
	if (recordIterator.hasNext())
	{
	    mapper.setInput(mapperSharedData);
	}

	mapper.processData(recordIterator);
	return mapper.getResult();
    }

    public Map<String, ACSerializable> runReducer(RecordIterator iterator)
    {
	// A new Reducer is built on each call, so nothing carries over between rounds; the iterator
	// supplies the mapper results to merge.
	Reducer reducer = new Reducer(setting, varList, cancelInfo);
	reducer.merge(iterator);
	return reducer.getResult();
    }

    public boolean growTreeByOneLevel(RecordIterator reducerResultIterator)
    {
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("growTreeByOneLevel()");
	}
	// Keyed by Key, so when the same key appears in several reducer records only the last
	// predictor read is kept.
	Map<Key, Predictor> reducerResults = new HashMap<Key, Predictor>();
	while (reducerResultIterator.hasNext())
	{
	    ReducerResult reducerResult = Utility.readObject(
		    ReducerResult.class, reducerResultIterator.next(), log);
	    for (Predictor predictor : reducerResult.getResult())
	    {
		reducerResults.put(predictor.getKey(), predictor);
	    }
	}

	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("growTreeByOneLevel() get reudcer result");
	}
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug(reducerResults.size() + " local_best_split_variables");
	}
	if (log.isTraceEnabled())
	{
	    log.trace("local_best_predictors_from_reducer:");
	    for (Predictor predictor : reducerResults.values())
	    {
		log.trace(predictor);
	    }
	}
	int tree_depth = tree.getTreeDepth();
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("tree_depth_is " + tree_depth);
	}
	// Only at the root level, each predictor's missing-value details are recorded on the root node
	// before any split is made.
	if (tree_depth == 0)
	{
	    for (Predictor predictor : reducerResults.values())
	    {
		Node rootNode = tree.getRootNode();
		rootNode.updatePredictorMissingValueInfo(predictor);
	    }
	}
	// Step 2. pick the best split variable for each node.
	Map<Integer, Predictor> globalBestSplitVariable = new HashMap<Integer, Predictor>();
	// For each node ID this keeps the local best predictor that wins isPValueLessThan: if node 4
	// has local bests A and then B, and B.isPValueLessThan(A, flag) is true, B replaces A;
	// otherwise A stays. Which one is seen first follows HashMap iteration order, which is
	// unspecified.
	for (Predictor predictor : reducerResults.values())
	{
	    if (predictor.isLocalBestSplitVariable())
	    {
		int nodeID = predictor.getKey().getNodeID();
		Predictor predictor1 = globalBestSplitVariable.get(nodeID);
		if (predictor1 != null)
		{
		    if (predictor.isPValueLessThan(predictor1,
			    isTreeGrowingMethodPValue))
		    {
			globalBestSplitVariable.put(nodeID, predictor);
		    }
		}
		else
		{
		    globalBestSplitVariable.put(nodeID, predictor);
		}
	    }
	}
	boolean stop = false;
	int numberOfSplitVariable = globalBestSplitVariable.size();
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug(numberOfSplitVariable + " global_best_split_variables");
	}
	// No split at all at depth 0 means the tree cannot grow, so this throws ACException; at
	// greater depth the same case only ends growth by returning true.
	if (tree_depth == 0 && numberOfSplitVariable == 0)
	{
	    throw new ACException(
		    Messages.STOPING_RULES_PREVENT_TREE_GROWTH);
	}
	else if (numberOfSplitVariable == 0)
	{
	    stop = true;
	}
	else
	{
	    // Step 3.print global best split predictors
	    if (log.isTraceEnabled())
	    {
		log.trace("global_best_predictors:");
		for (Predictor predictor : globalBestSplitVariable.values())
		{
		    log.trace(predictor);
		}
	    }

	    // Step 4. apply global best predictors to tree and branch
	    stop = tree.growOneLevel(globalBestSplitVariable);

	    // Step 5. check the stopping rules
	    if (!stop)
	    {
		stop = tree.checkStoppingRule();
	    }
	    if (log.isEnabledFor(Level.DEBUG))
	    {
		log.debug("growTreeByOneLevel() grow one level");
	    }

	}
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("growTreeByOneLevel() end");
	}
	// True means no further level should be grown.
	return stop;
    }

    public void postModelBuild()
    {
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("postModelBuild()");
	}
	tree.computeRiskEstimationModelExplanation();
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("postModelBuild() end");
	}
	// Writes nothing unless trace logging is on for TreeStatisticsLogger's own logger.
	TreeStatisticsLogger.log(tree);
    }

    public void exportPMML(OutputStream pmml)
    {
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("exportPMML()");
	}
	PMMLExporter exporter = new PMMLExporter(tree, varList, setting,
		appInfo);
	exporter.exportPMML(pmml);

	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("exportPMML() end");
	}
    }

    public void exportStatXML(OutputStream statXML, DataModel dataModel,
	    Parameters parameters)
    {
	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("exportStatXML()");
	}
	StatXMLExporter exporter = new StatXMLExporter(tree, varList, setting,
		dataModel, parameters);
	exporter.exportStatXML(statXML);

	if (log.isEnabledFor(Level.DEBUG))
	{
	    log.debug("exportStatXML() end");
	}
    }

    /**
     * At trace level, dumps the depth, node count, risk, classification table and every node of
     * the tree between two marker lines.
     */
    private static class TreeStatisticsLogger
    {
	public String copyright()
	{
	    return "Copyright Sample Holdings 2011";
	}

	private static final Logger log = Logger
		.getLogger(TreeStatisticsLogger.class);

	public static void log(ChaidTree tree)
	{
	    if (log.isTraceEnabled())
	    {
		log.trace("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		log.trace("TreeDepth:" + tree.getTreeDepth());
		log.trace("NodeCount:" + tree.getNodeCount());
		log.trace("Risk:" + tree.getTreeRiskEstimation());
		long[][] ct = tree.getClassificationTable();
		if (ct != null)
		{
		    StringBuilder classificationTab = new StringBuilder(
			    "ClassificationTable:");
		    // Rows are appended back to back with no separator, for example [3, 1][0, 5] for a
		    // two-by-two table.
		    for (long[] r : ct)
		    {
			classificationTab.append(Arrays.toString(r));
		    }
		    log.trace(classificationTab);
		}
		exportTree(tree.getRootNode());
		log.trace(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
	    }
	}

	/**
	 * Visits nodes depth-first with each parent before its children, recursing once for every
	 * level of the tree.
	 */
	private static void exportTree(Node node)
	{
	    log.trace("#" + node.toString());
	    for (Node childNode : node.getDirectChild())
	    {
		exportTree(childNode);
	    }

	}
    }
}
