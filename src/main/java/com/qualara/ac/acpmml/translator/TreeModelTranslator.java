/*
 * Reads a PMML TreeModel element from a StAX reader into a TreeModel whose root is a tree of Node
 * objects. parseModel walks the element's children in document order. MiningSchema must come
 * before the first Node, because it sets target and scoreContTarget, and all node parsing reads
 * them. parseNode chooses regression or classification parsing by whether the target is
 * continuous, and each node parser recurses into nested Node elements, attaching each child to its
 * parent before the parent's stats are finished. Node IDs the document leaves out are drawn from a
 * counter kept on the instance.
 */
package com.qualara.ac.acpmml.translator;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.predicate.FalsePredicate;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.common.predicate.TruePredicate;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.tree.AbstractNodeStats;
import com.qualara.ac.acpmml.model.tree.MissingValueStrategy;
import com.qualara.ac.acpmml.model.tree.NoTrueChildStrategy;
import com.qualara.ac.acpmml.model.tree.Node;
import com.qualara.ac.acpmml.model.tree.ScoreNodeStats;
import com.qualara.ac.acpmml.model.tree.TreeClsNodeStats;
import com.qualara.ac.acpmml.model.tree.TreeModel;
import com.qualara.ac.acpmml.model.tree.TreeRegNodeStats;
import com.qualara.ac.acxml.PMMLHelper;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.datarecord.DataVal;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Parses the &lt;TreeModel&gt; in the requested document. Translates the 
 * classification node to the root Node object. Translates the regression
 * node to the root Node object.
 */
@SuppressWarnings("deprecation")
public class TreeModelTranslator extends PMMLTranslator implements ScoreTranslator {
	private final static Logger log = Logger.getLogger(TreeModelTranslator.class);
	/**
	 * Created anew by each parseModel call and returned from it; node parsing passes it to
	 * predicate and embedded-model parsing and reads its version.
	 */
	private TreeModel treeModel;
	/**
	 * Set for each top-level Node, so a later top-level Node replaces an earlier one as root.
	 */
	private Node rootNode;
	// Target variable
	private Variable target;
	/**
	 * Variable used to convert regression scores: a Real-stored clone when the continuous target
	 * is stored as Integer, the target itself for other continuous targets, and null for
	 * non-continuous ones.
	 */
	private Variable scoreContTarget;
	/**
	 * Source of generated node IDs, not reset by parseModel. IDs are assigned at a node's end tag,
	 * so children are numbered before parents: a root with two unnamed leaves gives the leaves "0"
	 * and "1" and the root "2".
	 */
	private int nodeIdSquence = 0;
	// Has &lt;MiningSchema&gt; element
	private boolean hasMiningSchema = false;
	// Has &lt;Node&gt; element
	private boolean hasNode = false;

	/**
	 * The clone leaves the original target's storage untouched; a non-continuous target yields
	 * null, and setRegNodeValue only uses the result for continuous targets.
	 */
	private Variable makeScoreContTarget(Variable theTarget){
		Variable scoreContTarget = null;
		if(theTarget.isContinuous()){
			if(theTarget.getStorage() == VariableStorage.Integer){
				scoreContTarget = theTarget.clone();
				scoreContTarget.setStorage(VariableStorage.Real);
			}else{
				scoreContTarget = theTarget;
			}
		}
		return scoreContTarget;
	}
	
	@Override
	public ScoreModel parseModel(XMLStreamReader xmlReader, ScoreModel parent) {
		// Any other current element leaves the reader unmoved and returns the treeModel field as
		// it stands, which is null if nothing was parsed yet.
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("TreeModel")) {
			try {
				if (log.isEnabledFor(Level.DEBUG)){
					log.debug("Score parses TreeModel");
				}
				treeModel = new TreeModel(parent);
				handleModelAttributes(xmlReader, treeModel);
				boolean done = false;
				// Start tags not listed below are not skipped, so the loop walks on into whatever
				// tags they contain.
				while (!done){
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if (event == XMLStreamConstants.END_ELEMENT && 
							tag.equals("TreeModel")){
						// A TreeModel that closes without any Node is rejected here rather than
						// yielding a model with no root.
						if(!hasNode){
							if (log.isEnabledFor(Level.ERROR)){
								log.error("Score error: Node element is required.");
							}
							throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "TreeModel", "Node");
						}else{
							done = true;
						}
					}else if (event == XMLStreamConstants.START_ELEMENT){
						if (tag.equals("Extension")) {
							handleModelId(xmlReader, treeModel);
							PMMLHelper.skipExtension(xmlReader);
						} else if (tag.equals("MiningSchema")) {
							// This flag is the precondition checked when a Node arrives.
							hasMiningSchema = true;
							handleMiningSchema(xmlReader, treeModel);
							target = treeModel.getTarget();
							// Node parsing builds stats from the target, so a schema without one
							// is rejected at once.
							if(target == null){
								throw new ACException(Messages.NO_TARGET);
							}
							scoreContTarget = makeScoreContTarget(target);
						} else if (tag.equals("Targets")) {
							handleTargets(xmlReader, treeModel);
						} else if (tag.equals("LocalTransformations")) {
							// Skip it, does not support
							XMLHelper.skipTag(xmlReader);
						} else if (tag.equals("Node")) {
							// Rejecting a Node that precedes MiningSchema keeps parseNode from
							// reading a null target.
							if(!hasMiningSchema){
								if (log.isEnabledFor(Level.ERROR)){
									log.error("Score error: MiningSchema element is required.");
								}
								throw new ACException(Messages.NODE_NOT_FOUND_ERROR, "TreeModel", "MiningSchema");
							}
							hasNode = true;
							// parseNode consumes input through the Node's end tag, so the loop
							// resumes after the whole subtree.
							rootNode = parseNode(xmlReader, null);
							treeModel.setRoot(rootNode);
						}
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Score error: A XML stream exception thrown { " + e + "}");
				}
				// Stream errors are wrapped in ACException with the PMML parse message, so callers
				// see a single exception type.
				throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
			}
		}        
		return treeModel;
	}

	/**
	 * Handles attributes of tag &lt;TreeModel&gt;.
	 * @param xmlReader
	 * @param model the underlying TreeModel to save the attributes.
	 */
	@Override
	public void handleModelAttributes(XMLStreamReader xmlReader, ScoreModel model){
		// The strategies and penalty below are written to the treeModel field, not the model
		// parameter, so parseModel must assign that field before calling this.
		super.handleModelAttributes(xmlReader, model);
		//Missing value strategy (optional)
		String missingValueStrategy = getAttribute(xmlReader, "missingValueStrategy");
		if(missingValueStrategy != null){
			MissingValueStrategy mvs = MissingValueStrategy.fromString(missingValueStrategy);
			// A name that fromString maps to unknown is rejected with a semantic error naming the
			// current element.
			if (mvs == MissingValueStrategy.unknown){
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Score error: " + missingValueStrategy + 
							" is an invalid missing value strategy for TreeModel.");
				}
				throw new ACException(Messages.SEMANTIC_ERROR, xmlReader.getLocalName());
			}
			treeModel.setMissingValueStrategy(mvs);
		}
		//Missing value penalty (optional)
		String missingValuePenalty = getAttribute(xmlReader, "missingValuePenalty");
		if(missingValuePenalty != null){
			// The penalty text goes through verifyDouble before it is stored.
			treeModel.setMissingValuePenalty(verifyDouble(missingValuePenalty));
		}
		//No true child strategy (optional)
		String noTrueChildStrategy = getAttribute(xmlReader, "noTrueChildStrategy");
		if(noTrueChildStrategy != null){
			NoTrueChildStrategy ntcs = NoTrueChildStrategy.fromString(noTrueChildStrategy);
			if (ntcs == NoTrueChildStrategy.unknown){
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Score error: " + noTrueChildStrategy + 
							" is an invalid no true child strategy for TreeModel.");
				}
				throw new ACException(Messages.SEMANTIC_ERROR,xmlReader.getLocalName());
			}
			treeModel.setNoTrueChildStrategy(ntcs);
		}
	}

	/**
	 * Parses the &lt;Node&gt; and translate to Node.
	 * @param xmlReader
	 * @param parent Parent Node
	 * @return Current Node
	 */
	public Node parseNode(XMLStreamReader xmlReader, Node parent){
		// Requires target to be set, which parseModel ensures by demanding MiningSchema first.
		return target.isContinuous() ? parseRegNode(xmlReader, parent)
				:parseClsNode(xmlReader, parent);
	}

	/**
	 * Parses the classification &lt;Node&gt; and translate to Node.
	 * @param xmlReader
	 * @param parent Parent Node
	 * @return Current Node
	 */
	@SuppressWarnings("unused")
	public Node parseClsNode(XMLStreamReader xmlReader, Node parent){
		Node result = null;
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Node")) {
			try {
				// Stats are tied to the target so per-category counts and probabilities follow its
				// categories.
				TreeClsNodeStats nodeStats = new TreeClsNodeStats(target);
				setNodeValue(nodeStats, getAttribute(xmlReader, "score"));
				//Node ID (optional)
				String nodeId = getAttribute(xmlReader, "id");
				// The ID comes from the id attribute, else the x-nodeId attribute, else an
				// Extension named x-nodeId, else the counter.
				if(nodeId == null){
					nodeId = getAttribute(xmlReader, "x-nodeId");
				}
				nodeStats.setDefaultChild(getAttribute(xmlReader, "defaultChild"));
				//Record count (optional)
				double totalRecords = 0;
				boolean hasTotalRecords = false;
				String recordCount = getAttribute(xmlReader, "recordCount");
				// A negative count is rejected; zero leaves hasTotalRecords false, so zero is
				// treated like an absent count and the total is summed from the distribution
				// below.
				if(recordCount != null){
					totalRecords = verifyDouble(recordCount);
					if(totalRecords < 0d){
						if (log.isEnabledFor(Level.ERROR)){
							log.error("Score error: recordCount can't be negative.");
						}
						throw new ACException(Messages.SEMANTIC_ERROR, xmlReader.getLocalName());
					}else if(totalRecords > 0d){
						hasTotalRecords = true;
					}
				}
				ScorePredicate predicate = null;
				ScoreModel embeddedModel = null;
				result = new Node();
				// The child is attached before its contents are read, so the parent's child
				// indexes follow document order.
				if(parent != null){
					parent.add(result);
				}
				boolean done = false;
				while (!done){
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if (event == XMLStreamConstants.END_ELEMENT && 
							tag.equals("Node")){
						done = true;
						if(nodeId == null){
							nodeId = "" + nodeIdSquence ;
							nodeIdSquence++;
						}
						nodeStats.setId(nodeId);
					}else if (event == XMLStreamConstants.START_ELEMENT){
						if(tag.equals("Extension")){
							// Only the first x-nodeId Extension counts, and only when no ID came
							// from the attributes.
							if((nodeId == null) && "x-nodeId".equals(getAttribute(xmlReader, "name"))){
								nodeId = getAttribute(xmlReader, "value");						
							}
							PMMLHelper.skipExtension(xmlReader);
						}else if (tag.equals("SimplePredicate")) {
							// Each predicate element overwrites the previous one, so the last
							// predicate in the Node is kept.
							predicate = parseSimplePredicate(xmlReader, treeModel);
						} else if (tag.equals("CompoundPredicate")) {
							predicate = parseCompoundPredicate(xmlReader, treeModel);
						} else if (tag.equals("SimpleSetPredicate")) {
							predicate = parseSimpleSetPredicate(xmlReader, treeModel);
						} else if (tag.equals("True")) {
							predicate = TruePredicate.TRUE;
						} else if (tag.equals("False")) {
							predicate = FalsePredicate.FALSE;
						} else if (tag.equals("Partition")) {
							XMLHelper.skipTag(xmlReader);
						} else if(tag.equals("ScoreDistribution")){
							// Fills per-category record counts and, when given, probabilities on
							// this node's stats.
							handleScoreDistribution(xmlReader, nodeStats);
						} else if(tag.equals("Node")){
							// The return value is ignored because the child already attached
							// itself to result.
							parseClsNode(xmlReader, result);
						} else if(tag.equals("DecisionTree") || tag.equals("Regression")){
							embeddedModel = parseEmbeddedModel(xmlReader, treeModel);
						} 
					}
				}
				result.setEmbeddedModel(embeddedModel);
				result.setNodeStats(nodeStats);
				result.setPredicate(predicate);
				//Compute the probabilities
				DataVal[] categories = ScoreUtils.getCategories(target);
				// Without a usable recordCount the total is the sum of category counts: counts A=3
				// and B=1 give 4.
				if(!hasTotalRecords){
					for(DataVal category:categories){
						totalRecords += nodeStats.getRecordCount(category);
					}
				}
				nodeStats.setRecordCount(totalRecords);
				// The stored count stays 0, but dividing by 1 avoids division by zero; every
				// category count is then 0 as well, so each probability becomes 0.
				if(totalRecords == 0){
					totalRecords = 1;
				}
				// Only categories whose probability is still -1, meaning none was given, get
				// count/total; with A=3 and B=1 that is 0.75 and 0.25.
				for(DataVal category:categories){
					if(nodeStats.getProbability(category)== -1){
						nodeStats.addProbability(category, 
								nodeStats.getRecordCount(category)/totalRecords);
					}					
				}
				//Compute w.r.t. children nodes
				int biggestIndex = 0;
				double maxRecordCount = 0d, maxConf = -1;
				int maxIndexOnConf = -1;
				for (int i = 0; i < result.getChildCount(); i++) {
					TreeClsNodeStats childNodeStats = (TreeClsNodeStats)result.getChild(i).getNodeStats();
					double conf = childNodeStats.getConfidence();
					if(conf > maxConf){
						maxConf = conf;
						maxIndexOnConf = i;
					}
					double c = childNodeStats.getRecordCount();
					if (c > maxRecordCount) {
						maxRecordCount = c;
						biggestIndex = i;
					}
				}
				// A biggest child already set to something other than -1 is kept.
				if(nodeStats.getBiggestChild() == -1){
					nodeStats.setBiggestChild(biggestIndex);
				}
				nodeStats.setChildOnMaxConfidence(maxIndexOnConf);
				double conf = nodeStats.getConfidence(nodeStats.getPrediction());
				if(treeModel != null){
					double version = verifyDouble(treeModel.getVersion());
					// From version 4.1 on, a confidence given for the predicted category is used
					// as is; otherwise, or for older versions, it is computed from the stats.
					if(version >= 4.1 && conf != -1){
						nodeStats.setConfidence(conf);
					}else{
						nodeStats.computeConfidence();
					}
				}else{
					nodeStats.computeConfidence();
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Score error: A XML stream exception thrown { " + e + "}");
				}
				throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
			}
		}
		return result;
	}

	/**
	 * Parses the regression &lt;Node&gt; and translate to Node.
	 * @param xmlReader
	 * @param parent Parent Node
	 * @return Current Node
	 */
	@SuppressWarnings("unused")
	public Node parseRegNode(XMLStreamReader xmlReader, Node parent){
		// Mirrors parseClsNode, but a recordCount of zero is accepted as is, the count is never
		// summed, ScoreDistribution is skipped, and Extensions are read for a standard deviation.
		Node result = null;
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Node")) {
			try {
				TreeRegNodeStats nodeStats = new TreeRegNodeStats(target);
				setRegNodeValue(nodeStats, getAttribute(xmlReader, "score"));
				//Node ID (optional)
				String nodeId = getAttribute(xmlReader, "id");
				if(nodeId == null){
					nodeId = getAttribute(xmlReader, "x-nodeId");
				}
				nodeStats.setDefaultChild(getAttribute(xmlReader, "defaultChild"));
				//Record count (optional)
				double totalRecords = 0;
				String recordCount = getAttribute(xmlReader, "recordCount");
				if(recordCount != null){
					totalRecords = verifyDouble(recordCount);
					if(totalRecords < 0d){
						if (log.isEnabledFor(Level.ERROR)){
							log.error("Score error: recordCount can't be negative.");
						}
						throw new ACException(Messages.SEMANTIC_ERROR, xmlReader.getLocalName());
					}
				}
				ScorePredicate predicate = null;
				ScoreModel embeddedModel = null;
				result = new Node();
				if(parent != null){
					parent.add(result);
				}
				boolean done = false;
				while (!done){
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if (event == XMLStreamConstants.END_ELEMENT && 
							tag.equals("Node")){
						done = true;
						if(nodeId == null){
							nodeId = "" + nodeIdSquence ;
							nodeIdSquence++;
						}
						nodeStats.setId(nodeId);
					}else if (event == XMLStreamConstants.START_ELEMENT){
						if(tag.equals("Extension")){
							if((nodeId == null) && "x-nodeId".equals(getAttribute(xmlReader, "name"))){
								// The same x-nodeId rule as for classification nodes; the
								// attribute is read before handleNodeExtension moves the reader.
								nodeId = getAttribute(xmlReader, "value");						
							}
							handleNodeExtension(xmlReader, nodeStats);
						} else if (tag.equals("SimplePredicate")) {
							predicate = parseSimplePredicate(xmlReader, treeModel);
						} else if (tag.equals("CompoundPredicate")) {
							predicate = parseCompoundPredicate(xmlReader, treeModel);
						} else if (tag.equals("SimpleSetPredicate")) {
							predicate = parseSimpleSetPredicate(xmlReader, treeModel);
						} else if (tag.equals("True")) {
							predicate = TruePredicate.TRUE;
						} else if (tag.equals("False")) {
							predicate = FalsePredicate.FALSE;
						} else if (tag.equals("Partition")) {
							XMLHelper.skipTag(xmlReader);
						} else if(tag.equals("ScoreDistribution")){
							XMLHelper.skipTag(xmlReader);
						} else if(tag.equals("Node")){
							// The child attaches itself to result, so the return value is not
							// needed.
							parseRegNode(xmlReader, result);
						} else if(tag.equals("DecisionTree") || tag.equals("Regression")){
							embeddedModel = parseEmbeddedModel(xmlReader, treeModel);
						} 
					}
				}
				result.setEmbeddedModel(embeddedModel);
				result.setNodeStats(nodeStats);
				result.setPredicate(predicate);
				//Record count and the biggest child
				nodeStats.setRecordCount(totalRecords);
				int biggestIndex = 0;
				double maxRecordCount = 0d;
				// Child record counts decide the biggest child; with no children, or all counts at
				// 0, index 0 is used.
				for (int i = 0; i < result.getChildCount(); i++) {
					ScoreNodeStats childNodeStats = result.getChild(i).getNodeStats();
					double c = childNodeStats.getRecordCount();
					if (c > maxRecordCount) {
						maxRecordCount = c;
						biggestIndex = i;
					}
				}
				if(nodeStats.getBiggestChild() == -1){
					nodeStats.setBiggestChild(biggestIndex);
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Score error: A XML stream exception thrown { " + e + "}");
				}
				throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
			}
		}
		return result;
	}

	/**
	 * A null score leaves the prediction unset. For categorical targets the converted value must
	 * be in the target's domain, or VALUE_OUT_OF_DOMAIN is raised with the target's name.
	 */
	private void setNodeValue(AbstractNodeStats nodeStats, String value) {
		if(value != null){
			DataVal val = toDataVal(target, value);
			if(target.isCategorical() && !isValidValue(target, val)){
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Score error: " + value + " is invalid score value.");
				}
				throw new ACException(Messages.VALUE_OUT_OF_DOMAIN, 
						target.getName(), val);
			}
			nodeStats.setPrediction(val);
		}
	}
	
	/**
	 * Converts with scoreContTarget, so a score on an Integer-stored continuous target is read as
	 * a real value; no domain check applies.
	 */
	private void setRegNodeValue(AbstractNodeStats nodeStats, String value) {
		if(value != null){
			DataVal val = toDataVal(scoreContTarget, value);
			nodeStats.setPrediction(val);
		}
	}

	/**
	 * Counts tags to find the Extension's end: one start for the Extension itself, then one more
	 * per nested start and one per end. With a single X-RegInfo inside, the counts reach 2 and 2
	 * at the Extension's end tag, where the reader stops.
	 */
	private void handleNodeExtension(XMLStreamReader xmlReader, ScoreNodeStats nodeStats){
		if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Extension")) {
			try {
				int startCount = 1, endCount = 0;
				while(startCount > endCount){
					int event = XMLHelper.nextTag(xmlReader);
					String tag = xmlReader.getLocalName();
					if(event == XMLStreamConstants.END_ELEMENT){
						endCount++;
					}else if(event == XMLStreamConstants.START_ELEMENT){
						startCount++;
						// An X-RegInfo at any depth sets the standard deviation; the cast holds
						// because only parseRegNode calls this, passing TreeRegNodeStats.
						if(tag.equals("X-RegInfo")){
							((TreeRegNodeStats)nodeStats).setStdDev(verifyDouble(getAttribute(xmlReader, "stdDev")));
						}
					}
				}
			} catch (XMLStreamException e) {
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Score error: A XML stream exception thrown { " + e + "}");
				}
				throw new ACException(e, ACMessages.PMML_PARSE_ERROR);
			}
		}		
	}

	@Override
	public String getModelName() {
		// Matches the element name parseModel checks for.
		return "TreeModel";
	}
}
