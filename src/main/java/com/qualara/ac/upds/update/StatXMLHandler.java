package com.qualara.ac.upds.update;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Handler that could extract datasetSummaries information from XML data.
 */
public class StatXMLHandler {
	
	public String copyright(){
		return "Copyright Example Corp. 2011";
	}
	
	private static final Logger log = Logger.getLogger(StatXMLHandler.class);
	/**
	 * input container
	 */
	private ReadableContainer inputContainer = null;
	/**
	 * DatasetSummaries
	 */
	private DatasetSummaries datasetSummaies = null;
	/**
	 * RecordCounts
	 */
	private RecordCounts recordCounts = null;
	
	/**
	 * start the StatXMLHandler
	 * @param context	context
	 * @param inputContainer	input container
	 */
	public StatXMLHandler(ComponentContext context, ReadableContainer inputContainer){
		this.inputContainer = inputContainer;		
	}
	
	/**
	 * Read the DatasetSummaries and RecordCounts from the XML stream.
	 * @param inputStream			XML InputStream
	 * @throws XMLStreamException	XMLStreamException
	 * 
	 * Note: only deal with DatasetSummaries and RecordCounts nodes.
	 * Other nodes will be skipped. 
	 */
	protected void extracte(InputStream inputStream) throws XMLStreamException{
		XMLStreamReader reader = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// no DTDs or external entities in the input
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			reader = factory.createXMLStreamReader(inputStream);
		} catch (Exception e) {
			// Failure to create the factory or reader is reported as STATXML_NOT_EXISTING.
			throw new ACException(e, ACMessages.STATXML_NOT_EXISTING);
		}
		boolean isDSDone = false;
		boolean isRCDone = false;
		int ievent = 0 ;
		String stag = null;
		// This advances once before the loop, so the loop starts checking tags after this one.
		XMLHelper.nextTag(reader);
		// read datasetSummaies and recordCounts.
		while( !(isDSDone && isRCDone)){
			// nextTag skips whitespace, comments and processing instructions. It returns only
			// START_ELEMENT or END_ELEMENT, and throws XMLStreamException on non-whitespace text.
			ievent = reader.nextTag();
			stag = reader.getLocalName();
			// End tags are ignored. The two elements may appear in either order.
			if ( ievent == XMLStreamReader.START_ELEMENT ){				
				// datasetSummaries tag
				if(stag.equals("DatasetSummaries")){
					// If DatasetSummaries appears again before RecordCounts, the later one
					// replaces the earlier. Elements after both are found are never read.
					this.datasetSummaies = new DatasetSummaries();
					this.datasetSummaies.read(reader);
					isDSDone = true;
				}
				// recordCounts tag
				if(stag.equals("RecordCounts")){
					this.recordCounts = new RecordCounts();
					this.recordCounts.read(reader);
					isRCDone = true;
				}
			}
		}
		if(isDSDone && isRCDone){
			reader.close();
		}
	}

	
	/**
	 * Read DatasetSummaries from input stream
	 */
	public void handler(){
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[upds statxmlhandler] readDatasetSummaries() Enter");
		}
		try {
			inputContainer.open();

			// get XML data stream
			Set<String> entrySet = inputContainer.getEntriesSet();
			// An entry with the stat XML MIME type is preferred.
			ContainerReadEntry entry = inputContainer.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_STAT_XML.getMimeType());
			if (entry == null) {
				// Otherwise the first key in the entry set's iteration order is used, whatever its
				// type.
				String key = null;
				Iterator<String> keyIter = entrySet.iterator();
				if (keyIter.hasNext()) {
					key = keyIter.next();
					entry = inputContainer.getEntry(key);
				}
			}
			// This is reached when the container has no matching entry and no entries at all.
			if (entry == null) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("PIPMMLHandler - the input PMML is not found.");
				}
				throw new ACException(
						ACMessages.PMML_NOT_EXISTING);
			}
			
			InputStream inputStream = entry.getData();
			this.extracte(inputStream);
		} catch (ACException e) {
			// ACExceptions, including the not-found one above, are rethrown wrapped as
			// XML_EXPORT_ERROR.
			throw new ACException(e,
					ACMessages.XML_EXPORT_ERROR);
		} catch (XMLStreamException e) {
			throw new ACException(e,
					ACMessages.XML_EXPORT_ERROR);
		} finally {
			IOUtils.close(inputContainer);
		}
		
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[upds statxmlhandler] readDatasetSummaries() Exit");
		}
	}
	
	/**
	 * Get the DatasetSummaries
	 * @return  DatasetSummaries
	 */
	public DatasetSummaries getDatasetSummaries(){
		// Null until handler has read a DatasetSummaries element.
		return this.datasetSummaies;
	}
	
	/**
	 * Get the RecordCounts
	 * @return  RecordCounts
	 */
	public RecordCounts getRecordCounts(){
		return this.recordCounts;
	}
}
