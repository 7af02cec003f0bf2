/*
 * Writes HTCM modeling output into a writable container. exportTCMXML copies the TCM model
 * containers from director results, each renamed to a segment ID. exportStatXML delegates to
 * StatXMLExporter to write a StatXML document. exportTSDPJson stores a JSON stream under a fixed
 * entry name. The helpers are static and independent, and the only thing they share is the target
 * container passed in by the caller.
 */
package com.qualara.ac.htcm.modeling.output;

import com.qualara.ac.acbase.channels.ContainerUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.htcm.modeling.setting.Setting;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ExporterHelper {

	public String copyright(){
		return "Copyright IBM Corp. 2011";
	}
	
	private static final Logger log = Logger.getLogger(ExporterHelper.class);
	/**
	 * Copies the TCM model containers of the container results (those holding a StatXML.xml;
	 * the workers' containers are left out) into the output, the k-th one as the entry
	 * segmentIDs[k], all with the same metaData. Results of other types are skipped and not
	 * counted.
	 */
	public static void exportTCMXML(WritableContainer writableContainer, MetaData metaData,
			Iterator<DirectorExecutionResults.Result> it, List<String> segmentIDs) {
		//copy tcm result to output		
		if (log.isEnabledFor(Level.DEBUG)) log.debug("+");
		// The counter i indexes segmentIDs and advances only when a container is copied, so the
		// k-th qualifying container across all results gets segmentIDs[k]. numberOfResults is used
		// only in the debug log.
		int i = 0;
		int numberOfResults = 0;		
		while(it.hasNext()){
			DirectorExecutionResults.Result result = it.next();
			if (log.isEnabledFor(Level.DEBUG)) log.debug("filePathOfResult: "+result);
			if(result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER){
				ContainerIterator inContainerIterator = result.asContainerChannel().getContainerIterator();
				while (inContainerIterator.hasNext()) {
					ReadableContainer inContainer = inContainerIterator.next();
					inContainer.open();
					// A container with no StatXML entry is closed and skipped. So is any
					// qualifying container left over once every segment ID is used: with 2 IDs and
					// 3 model containers, the third is dropped.
					if (inContainer.getEntry(ContainerUtils.STATXML_ENTRY) == null || i >= segmentIDs.size()) {
						IOUtils.close(inContainer);
						continue;
					}
					// The whole input container is read as one stream and written as a single
					// entry, so its inner entries are not copied one by one.
					InputStream is = inContainer.asInputStream(); 						
					//new entry name
					ContainerUtils.copyToContainer(writableContainer, metaData, segmentIDs.get(i++), is);
					IOUtils.close(is);
					IOUtils.close(inContainer);
				}
				// The count is per container-type result, not per copied container, so a result
				// holding only worker containers still counts.
				numberOfResults ++;
			}
		}
		if (log.isEnabledFor(Level.DEBUG)) log.debug("numberOfTCMResults: "+numberOfResults);

		if (log.isEnabledFor(Level.DEBUG)) log.debug("-");

	}

	public static void exportStatXML(WritableContainer writableContainer, VarList varList, DataModel dataModel, Parameters parameters, Setting setting) {
		StatXMLExporter statXMLExporter = new StatXMLExporter(varList, dataModel, parameters);
		statXMLExporter.exportStatXML(writableContainer);
	}
	
	public static void exportTSDPJson(WritableContainer writableContainer, InputStream is) {
		  		  
		// The entry name is fixed, so calling this twice on the same container would reuse
		// "TSDPOutput.json".
		MetaData metaData = ContainerUtils.createMetaData(MimeType.APPLICATION_VND_SPSS_DATA_BIN);
		ContainerUtils.copyToContainer(writableContainer, metaData, "TSDPOutput.json", is);  //$NON-NLS-1$
	}

}
