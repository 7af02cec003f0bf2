package com.qualara.ac.tcm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.io.IOUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used to parse the input container of TCM scoring.
 * 
 */

public class TCMXMLParser {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /** Logger reference */
    private static final Logger log = Logger.getLogger(TCMXMLParser.class);
    /** PMML container */
    private ReadableContainer pmmlContainer;
    /** StatXML parser */
    private StatXMLParser statXML;
    /** TCM graph */
    private TargetPredictorGraph graph;
    /** TSDPOutput */
    private TSDPOutput tsdpOutput = null;

    /**
     * Constructor
     */
    public TCMXMLParser() {
    }

    /**
     * Constructor
     * 
     * @param inputContainer input container from TCM building
     */
    public TCMXMLParser(ReadableContainer inputContainer) {
        parse(inputContainer);
    }

    /**
     * Parse the input container.
     * 
     * @param inputContainer input container from TCM building
     * @return true if the container holds a TCM graph
     */
    public boolean parse(ReadableContainer inputContainer) {
        // Stays false when there is no TCMGraph.json entry; in that case no field of this parser
        // is changed.
        boolean result = false;
        
        // The container is opened and later closed here, so pmmlContainer ends up referring to a
        // container that is already closed.
        inputContainer.open();
        try {
        
        // parse the container
        ContainerReadEntry entry = inputContainer.getEntry(Constant.TCM_Graph + ".json");
        // The presence of the graph entry is what marks the container as holding a TCM model.
        if (entry != null) {
            // PMML
            this.pmmlContainer = inputContainer;

            // TSDPOutput
            entry = inputContainer.getEntry("TSDPOutput" + ".json");
            if (entry == null) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("The TSDPOutput is missing.");
                }
                throw new ACException(Messages.INVALID_INPUT_CONTAINER);
            } else {
                tsdpOutput = new TSDPOutput(entry.getData());
            }
            
            // StatXML
            entry = inputContainer.getEntry("StatXML" + ".xml");
            if (entry == null) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("The StatXML is missing.");
                }
                throw new ACException(ACMessages.STATXML_NOT_EXISTING);
            } else {
                // The StatXML is parsed inside this constructor call.
                statXML = new StatXMLParser(entry.getData());
                statXML.setTsdpOutput(tsdpOutput);
            }

            // TCM Graph
            entry = inputContainer.getEntry(Constant.TCM_Graph + ".json");
            if (entry == null) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("The TCMGraph is missing.");
                }
                throw new ACException(Messages.TCMGRAPH_NOT_EXISTING);
            } else {
                graph = new TargetPredictorGraph();
                graph.fromJSON(entry.getData());
            }
            
            result = true;
        }
        
        } finally {
            IOUtils.close(inputContainer);
        }
        
        return result;
    }

    /**
     * Get PMML container.
     * 
     * @return pmmlContainer
     */
    public ReadableContainer getPmmlContainer() {
        return pmmlContainer;
    }

    /**
     * Get statXML parser.
     * 
     * @return statXML
     */
    public StatXMLParser getStatXML() {
        return statXML;
    }

    /**
     * Get Target-Predictor structure of TCM model.
     * 
     * @return TCM graph
     */
    public TargetPredictorGraph getGraph() {
        return graph;
    }
    
    public TSDPOutput getTsdpOutput() {
        return tsdpOutput;
    }

}
