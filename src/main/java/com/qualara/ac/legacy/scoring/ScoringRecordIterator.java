/*
 * Runs one scoring pass in the component framework and streams its output as framework-neutral
 * records. init creates the proxy and prepares it with callbacks that supply the input data model,
 * execution XML, model container bytes and a translated input iterator, then executes it. The
 * output data model string arrives through the notification callback, and getDataModel converts it
 * lazily. hasNext and next then read the framework's output iterator and convert each record using
 * the field storages captured during init. Framework exceptions caught in init, hasNext, next,
 * cancel and release are logged and rethrown, with a ComponentException cause thrown in place of
 * its wrapper.
 */
package com.qualara.ac.legacy.scoring;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.EmptyStreemFactoryCallback;
import com.qualara.ac.afcfbridge.translators.records.CFRecordToAFRecord;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelToRecordIterator;
import com.qualara.ac.legacy.scoring.i18n.Messages;
import com.qualara.ae.componentframework.ComponentFrameworkEvent;
import com.qualara.ae.componentframework.ExecDistributedPlanSetting;
import com.qualara.ae.componentframework.InitInfoExtension;
import com.qualara.ae.componentframework.NotificationCallback;
import com.qualara.ae.componentframework.analytic.Container;
import com.qualara.ae.componentframework.analytic.ContainerExtension;
import com.qualara.ae.componentframework.exception.ComponentFrameworkException;
import com.qualara.ae.componentframework.exception.MessageException;
import com.qualara.ae.componentframework.proxy.impl.ComponentFrameworkProxyImplExtension;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.path.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoringRecordIterator implements RecordIterator, Cancelable {

	private static final Logger log = LogManager.getLogger(ScoringRecordIterator.class);
	
	/**
	 * Created in init and nulled by release; cancel and release do nothing while it is null.
	 */
	private ComponentFrameworkProxyImplExtension proxyImplExtension;

    private ComponentContext context = null;
    private RecordChannel inputRecordChannel = null;
    private String cfExecutionInputParameters = null;
    
    private byte[] inputContainerBytes = null;
    private String inputDatamodelStr = null;
    
    /**
     * Storage type of each output field by position, passed to the record translator for every
     * record.
     */
    private Storage[] fieldStorages;
    /**
     * Filled by the notifyDataModel callback; outputDm caches its converted form.
     */
    private String outputDataModel = null;
    private DataModel outputDm = null;
    
    private final CFRecordToAFRecord recordTranslator = new CFRecordToAFRecord();
    
    private com.qualara.ae.componentframework.analytic.RecordIterator cfOutputRecordIterator = null;
    
    /**
     * Set when the framework asks for the input iterator and that iterator reports progress; until
     * then getProgress returns 0.
     */
    private Progressable progressable = null;
    /**
     * Once cancel sets this, hasNext returns false without consulting the framework.
     */
    private boolean isCancel = false;

    public ScoringRecordIterator(ComponentContext context,
            RecordChannel inputRecordChannel, 
            String cfExecutionInputParameters, 
            byte[] inputContainer, String inputDataModelStr) {
        
        this.context = context;
        this.inputRecordChannel = inputRecordChannel;
        this.cfExecutionInputParameters = cfExecutionInputParameters;
        inputContainerBytes = inputContainer;
        inputDatamodelStr = inputDataModelStr;
    }

    public void init() {
        // A new proxy is made on each init, so each iterator drives its own framework execution.
        proxyImplExtension = new ComponentFrameworkProxyImplExtension();

        initCFScoring(); 
        // getDataModel returns null until notifyDataModel has stored a model, so this step relies
        // on the framework having reported its output model during initCFScoring.
        fieldStorages = generateFieldTypesList(getDataModel());
        try {
        	// The output iterator is fetched only after execute has been called in initCFScoring.
        	cfOutputRecordIterator = proxyImplExtension.getOutputRecordIterator();
        } catch (ComponentFrameworkException cfEx) {
        	if (log.isEnabled(Level.ERROR)) {
        		
        		log.error("ERROR: ", cfEx); //$NON-NLS-1$
        	}
        	
        	// ComponentFrameworkException is rethrown from a method without a throws clause, so it
        	// is unchecked and callers need no catch for it.
        	Throwable cause = cfEx.getCause();
        	if(cause != null && cause instanceof ComponentException) {
        		throw (ComponentException)cause;
        	}
            throw cfEx;
        }
    }

    public boolean hasNext() {
    	if(!isCancel) {
	        try {
	            return cfOutputRecordIterator.hasNext();
	        } catch(ComponentFrameworkException cfEx) {
	        	if (log.isEnabled(Level.ERROR)) {
	        		
	        		log.error("ERROR: ", cfEx); //$NON-NLS-1$
	        	}
	        	
	        	Throwable cause = cfEx.getCause();
            	if(cause != null && cause instanceof ComponentException) {
            		throw (ComponentException)cause;
            	}
                throw cfEx;
	        }
    	}
    	
    	return false;
    }

    @Override
    public Record next() {
    	try {
	        // Each framework record is cast to the analytic Record type and converted using
	        // fieldStorages; for example, a three-field output model gives a three-entry storage
	        // array indexed like the record's fields.
	        return recordTranslator.translate((com.qualara.ae.componentframework.analytic.Record)cfOutputRecordIterator.next(), 
	                fieldStorages);
        } catch(ComponentFrameworkException cfEx) {
        	if (log.isEnabled(Level.ERROR)) {
        		
        		log.error("ERROR: ", cfEx); //$NON-NLS-1$
        	}
        	
        	Throwable cause = cfEx.getCause();
        	if(cause != null && cause instanceof ComponentException) {
        		throw (ComponentException)cause;
        	}
            throw cfEx;
        }
    }

    public float getProgress() {
        // Progress is that of the translated input iterator, or 0 when that iterator does not
        // implement Progressable or has not been requested yet.
        return progressable != null ? progressable.getProgress() : 0;
    }

    public DataModel getDataModel() {
        
    	// Converted once on first request and then cached; returns null while no model has been
    	// reported.
    	if (null != outputDataModel) {
    		
    		if(null == outputDm) {
    			return outputDm = BridgeHelpers.toAFDataModel(outputDataModel);
    		}
    		
    		return outputDm;
    	}
    	
    	return null;
    }

    public void cancel() {
        if (log.isEnabled(Level.INFO)) {
            log.info("Cancel scoring component's execution"); //$NON-NLS-1$
        }
        
        // The flag is set before the framework is asked to cancel, so hasNext stops even if
        // cancelExecute throws.
        isCancel = true;
        if(proxyImplExtension != null) {
	        try {
	            proxyImplExtension.cancelExecute();
	        } catch(ComponentFrameworkException cfEx) {
	        	if (log.isEnabled(Level.ERROR)) {
	        		
	        		log.error("ERROR: ", cfEx); //$NON-NLS-1$
	        	}

	        	Throwable cause = cfEx.getCause();
            	if(cause != null && cause instanceof ComponentException) {
            		throw (ComponentException)cause;
            	}
                throw cfEx;
	        }
        }
    }

    public void release() {
        if(proxyImplExtension != null) {
	        try {
	            proxyImplExtension.close();
	        } catch(ComponentFrameworkException cfEx) {
	        	if (log.isEnabled(Level.ERROR)) {
	        		
	        		log.error("ERROR: ", cfEx); //$NON-NLS-1$
	        	}
	        	
	        	Throwable cause = cfEx.getCause();
            	if(cause != null && cause instanceof ComponentException) {
            		throw (ComponentException)cause;
            	}
                throw cfEx;
	        }
	        // Nulled only after a successful close, so a second release does nothing, while a
	        // failed close leaves the proxy set.
	        proxyImplExtension = null;
        }
    }

    private void initCFScoring() {
        // prepare receives the input description, the notification callbacks and a stream factory,
        // and execute then starts the run.
        try {
            // prepare
            proxyImplExtension.prepare(
                new InitInfoExtension() {
                    // The first three answers are fixed: no model-capabilities support, 0 parallel
                    // slots and no output containers.
                    @Override
                    public boolean hasModelCapabilitiesSupport() {
                        return false;
                    }
                    @Override
                    public int getParallelSlots() {
                        return 0;
                    }
                    @Override
                    public Collection<Container> getOutputContainers() {
                        return null;
                    }
                    @Override
                    public int getMaxKbMemCache() {
                        // Both limits fall back to defaults when the context property is absent:
                        // 10 for the cache setting and 2 for compute threads; a thread property
                        // set to 4 returns 4.
                        Integer maxCache = context.getProperties().getInt("component.framework.max.cache"); //$NON-NLS-1$
                        if(maxCache == null) {
                            return 10;
                        }
                        return maxCache;
                    }
                    @Override
                    public int getMaxCompThreads() {
                        Integer threads = context.getProperties().getInt("component.framework.max.threads"); //$NON-NLS-1$
                        if(threads == null) {
                            return 2;
                        }
                        return threads;
                    }
                    @Override
                    public Locale getLocale() {
                        return Locale.ENGLISH;
                    }
                    @Override
                    public String getInputDataModel() {
                        return inputDatamodelStr;
                    }
                    @Override
                    public Collection<Container> getInputContainers() {
                        // The model bytes are offered under the same id that the descriptor
                        // declares for its input container.
                        ContainerExtension containerExtension = new ContainerExtension(ScoringConstants.PMML_ID, true);
                        ArrayList<Container> list = new ArrayList<Container>(1);
                        list.add(containerExtension.withStream(inputContainerBytes));
                        return list;
                    }
                    @Override
                    public String getExecutionXML() {
                        return cfExecutionInputParameters;
                    }
                    @Override
                    public String getExecutionId() {
                        return context.getExecutionId();
                    }
                    @Override
                    public int getContextSeed() {
                        return context.getContextSeed();
                    }
                    @Override
                    public Path getContextPath() {
                       return new Path(context.resolvePath("")); //$NON-NLS-1$
                    }
                    @Override
                    public com.qualara.ae.componentframework.analytic.RecordIterator getInputRecordIterator() {
                        // Translated anew each time the framework asks; the result is kept as the
                        // progress source when it supports Progressable.
                        com.qualara.ae.componentframework.analytic.RecordIterator recordIter =  
                        		new RecordChannelToRecordIterator().translate(inputRecordChannel);
                        if(recordIter instanceof Progressable) {
                            progressable = (Progressable)recordIter;
                        }
                        return recordIter;
                    }
                },
                new NotificationCallback() {
                    @Override
                    public void notifyProgress(ComponentFrameworkEvent event) {
                    }
                    @Override
                    public void notifyDataModel(String dataModel) {
                        // The only notification that stores state; it supplies the string that
                        // getDataModel converts.
                        outputDataModel = dataModel;
                    }
                    @Override
                    public void notifyContainer(String id, String url) {
                    }
                    @Override
                    public void notifyContainer(String id, byte[] data) {
                    }
                    @Override
                    public void interactiveNotify(String message) {
                    }
                    @Override
                    public int invokeJob(ExecDistributedPlanSetting setting) {
                        // invokeJob always answers -1, and the other notifications are ignored.
                        return -1;
                    }
                    @Override
                    public int getProgress() {
                        return 0;
                    }
                },
                new EmptyStreemFactoryCallback());
            if (log.isEnabled(Level.INFO)) {
                log.info("Start scoring!"); //$NON-NLS-1$
            }
            proxyImplExtension.execute(false);
        } catch (MessageException msgEx) {
            // Message exceptions go to the bridge's makeException with the CF_ERROR message
            // instead of the log-and-unwrap path below.
            BridgeHelpers.makeException(msgEx, Messages.CF_ERROR);
        } catch (ComponentFrameworkException cfEx) {
        	if (log.isEnabled(Level.ERROR)) {
        		
        		log.error("ERROR: ", cfEx); //$NON-NLS-1$
        	}
        	
        	Throwable cause = cfEx.getCause();
        	if(cause != null && cause instanceof ComponentException) {
        		throw (ComponentException)cause;
        	}
            throw cfEx;
        }
    }

    /**
     * Reads each field's storage by index into an array of the same length; a model with no fields
     * gives an empty array.
     */
    private static Storage[] generateFieldTypesList(DataModel dataModel) {
    	Fields fields = dataModel.getFields();
        int fieldsNo  = fields.getNumberOfFields();
        Storage[] retVal = new Storage[fieldsNo];
        for (int i = 0; i < fieldsNo; i++) {
            retVal[i] = fields.getField(i).getStorage();
        }
        return retVal;
    }
}
