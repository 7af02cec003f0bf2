/*
 * Exposes scoring output as a record channel whose iterators each run a separate scoring pass over
 * the same input channel, execution XML and model bytes. init must run before getRecordIterator or
 * getDataModel, because both expect the first iterator to be in the list. cancel and release are
 * forwarded to every iterator created so far.
 */
package com.qualara.ac.legacy.scoring;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Cancelable;

import java.util.ArrayList;
import java.util.List;

public class ScoringRecordChannel implements RecordChannel, Cancelable {
	private List <ScoringRecordIterator> iteratorsList 		= new ArrayList<ScoringRecordIterator>();
	private ComponentContext context 						= null;
	private RecordChannel inputRecordChannel 				= null;
	private String cfExecutionInputParameters 				= null;
	private byte[] inputContainer 							= null;
	private String inputDataModelStr						= null;
	/**
	 * Lets the iterator built by init be handed out once before new ones are created.
	 */
	boolean firstIteratorWasServed							= false;
	
	public ScoringRecordChannel(ComponentContext context, RecordChannel inputRecordChannel, 
			String cfExecutionInputParameters, byte[] inputContainer) {
		
		this.context 						= context;
		this.inputRecordChannel 			= inputRecordChannel;
		this.cfExecutionInputParameters 	= cfExecutionInputParameters;
		this.inputContainer 				= inputContainer;
		
		DataModel dataModel 				= inputRecordChannel.getDataModel();
		inputDataModelStr 					= BridgeHelpers.toCFDataModelXML(dataModel);
	}
	
	public void init() {
		ScoringRecordIterator srcIt 	= null;
		
		iteratorsList.add(srcIt = new ScoringRecordIterator(
			context, 
			inputRecordChannel, 
			cfExecutionInputParameters,
			inputContainer,
			inputDataModelStr));
		srcIt.init();
	}
	
	@Override
	public String getName() {
		
		return ScoringConstants.OutputChannel_ID;
	}

	@Override
	public RecordIterator getRecordIterator() {
		
		ScoringRecordIterator srcIt 	= null;
		
		if (!firstIteratorWasServed) {
			
			srcIt 						= iteratorsList.get(0); 
			firstIteratorWasServed 		=  true;
		}
		else {
			
			// Each later request starts a new scoring run instead of rewinding an earlier one.
			iteratorsList.add(srcIt = new ScoringRecordIterator(
				context, 
				inputRecordChannel, 
				cfExecutionInputParameters,
				inputContainer,
				inputDataModelStr));
			
			srcIt.init();
		}
		
		return srcIt;
	}

	@Override
	public DataModel getDataModel() {
		
		// The output data model comes from the first iterator, which holds what the framework
		// reported during its init.
		return iteratorsList.get(0).getDataModel();
	}

	@Override
	public void cancel() {
		
		for (ScoringRecordIterator it : iteratorsList) {
			
			it.cancel();
		}		
	}

	@Override
	public void release() {
		
		for (ScoringRecordIterator it : iteratorsList) {
			
			it.release();
		}		

		// After clearing, cancel reaches no iterators and the list no longer holds the first one.
		iteratorsList.clear();
	}
}
