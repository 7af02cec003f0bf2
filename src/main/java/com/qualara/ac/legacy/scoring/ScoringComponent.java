/*
 * Acts as a record-producing analytic component that finds a PMML model among its input
 * containers, wraps the first ordinary input record channel in a cache-backed translator, and
 * exposes one scoring output channel. The host must call init, setInputContainers and setInputData
 * before getRecordChannels. That method combines the stored context, parameters, model container
 * and translated input into a ScoringRecordChannel, and reverts its records through the same
 * TranslationCache. cancel and release are passed on to that output channel once it exists.
 */
package com.qualara.ac.legacy.scoring;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.translators.containers.AFToCFContainerTranslator;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelCacheReverter;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelCacheTranslator;
import com.qualara.ac.afcfbridge.translators.records.cache.TranslationCache;
import com.qualara.ac.legacy.scoring.i18n.Messages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.zip.ZipInputStreamPMMLReadContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoringComponent implements AnalyticComponent, RecordProducer {
	
	private static final Logger log = LogManager.getLogger(ScoringComponent.class);
	
	private ScoringComponentDescriptor scoringComponentDescriptor 	= new ScoringComponentDescriptor();
	
	private ComponentContext context;
	private Parameters parameters;
	
	private RecordChannel inputRecordChannel;
	private TranslationCache cache;
	
	private ScoringRecordChannel outputRecordChannel;

	/**
	 * Set by setInputContainers to the container where a model entry was found; stays null until
	 * then.
	 */
	private ReadableContainer pmmlContainer = null;

    private static final String LEGACY_APPLICATION_VND_SPSS_PMML_XML 			= "application/vnd.spss.pmml+xml"; //$NON-NLS-1$
    
    public ScoringComponent() {
        if (log.isEnabled(Level.INFO)) {
            log.info("Load scoring component"); //$NON-NLS-1$
        }
        
    }
    
	@Override
	public void cancel() {
		
		// Only the channel built by the latest getRecordChannels call is cancelled; before the
		// first call this does nothing.
		if (null != outputRecordChannel) {
			
			outputRecordChannel.cancel();
		}
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		
		// Each call builds a fresh output channel and replaces the previous one. The constructor
		// reads the input channel's data model, so setInputData must already have supplied an
		// input channel.
		outputRecordChannel = new ScoringRecordChannel(context, inputRecordChannel, 
			BridgeHelpers.toCFExecutionXML(parameters, scoringComponentDescriptor), 
			new AFToCFContainerTranslator().translate(pmmlContainer));
		outputRecordChannel.init();
		
		// The reverter uses the cache filled while the input was translated, so input and output
		// share one field and value mapping.
		return AFUtils.toTraversable(new RecordChannelCacheReverter().translate(outputRecordChannel, cache));
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		
		return scoringComponentDescriptor;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		
		this.context 	= context;
		this.parameters = parameters;
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		
		if (null != inputContainers) {
			
            // Only the first container channel is searched; its containers are opened and probed
            // one at a time until a model entry turns up.
            ContainerIterator containerIterator = inputContainers.build().next().getContainerIterator();
            boolean found = false;
            while(!found && containerIterator.hasNext()) {
            	 ReadableContainer container = containerIterator.next();
            	 container.open();
            	 
            	 // isClose marks that the opened container was already closed when it was swapped
            	 // for a zip reader over an entry, so the close at the end of the loop is skipped.
            	 boolean isClose = false;
	        	 // A container-typed entry counts as found even when its name is not PMML. When it
	        	 // is named PMML, the outer container is replaced by a zip reader over the entry
	        	 // data, and because pmmlEntry stays set none of the fallbacks below run.
	        	 ContainerReadEntry pmmlEntry = container.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_CONTAINER.getMimeType());
	        	 if(pmmlEntry != null && "PMML".equals(pmmlEntry.getMetaData().getAttribute("name"))) { //$NON-NLS-1$ //$NON-NLS-2$
	        		 IOUtils.close((Closeable) container);
	        		 isClose = true;
	        		 container = new ZipInputStreamPMMLReadContainer(pmmlEntry.getData());
	        	 }
	        	 
	        	 // Fallbacks run in a fixed order, each only while nothing has matched: PMML XML
	        	 // type, the legacy PMML type string, plain XML, then a split container.
	        	 if(pmmlEntry == null) {
	        		 pmmlEntry = container.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
	        	 }
	        	 if(pmmlEntry == null) {
	        		 pmmlEntry = container.getEntryByMimeType(LEGACY_APPLICATION_VND_SPSS_PMML_XML);
	        	 }
	        	 if(pmmlEntry == null) {
	        		 
	        		 // in case of mime type was replaced, we can try use only xml mime type.
	        		 // it is not guarantied to have right document
	        		 pmmlEntry = container.getEntryByMimeType("application/xml"); //$NON-NLS-1$
	        	 }
	        	 if(pmmlEntry == null) {
	        		 // A split container entry is unwrapped the same way: the opened container is
	        		 // closed and the entry data is read as a zip.
	        		 pmmlEntry = container.getEntryByMimeType("application/vnd.spss.splitcontainer"); //$NON-NLS-1$
	        		 if(pmmlEntry != null) {
    	        		 IOUtils.close((Closeable) container);
    	        		 isClose = true;
    	        		 container = new ZipInputStreamPMMLReadContainer(pmmlEntry.getData());
	        		 }
	        	 }
	        	 if(pmmlEntry != null) {
	        		 pmmlContainer = container;
	        		 found = true;
	        	 }
	        	 if (!isClose){
	        		 IOUtils.close((Closeable) container);
	        	 }
            }
            // Reached only when every container in the first channel lacked all five entry types;
            // a null inputContainers skips the search and throws nothing.
            if (!found) {
	        	 throw new ComponentException(new LocMsg(Messages.INPUT_PMML_NOT_FOUND));
            }
		}
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
	
		// Custom record channels are dropped and only the first remaining channel is used; if none
		// remain, cache and inputRecordChannel stay null.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		
		if (it.hasNext()) {
			
			RecordChannel inputRc = it.next();
			
			// The cache is built with the input field count and is later handed to the reverter in
			// getRecordChannels, which ties input and output translation together.
			cache = 
				new TranslationCache(
					BridgeHelpers.getListPrimitiveFieldTranslator(),
					BridgeHelpers.getListFieldFilter(),		
					BridgeHelpers.getListPrimitiveValTranslator(),					
					inputRc.getDataModel().getFields().getNumberOfFields(),
					true);
		
			inputRecordChannel = new RecordChannelCacheTranslator().translate(inputRc, cache);
		}
	}

	@Override
	public void release() {
		
		// As with cancel, only the latest output channel is released, and only if
		// getRecordChannels has run.
		if (null != outputRecordChannel) {
			
			outputRecordChannel.release();
		}
	}
}
