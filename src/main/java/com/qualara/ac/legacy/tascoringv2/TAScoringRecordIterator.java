/*
 * Pulls input records, scores the text field of each one with a text-analytics scorer, and yields
 * one output record per score record, combining the input fields with the score values. init must
 * run before hasNext. It turns the component parameters into scoring parameters and builds the
 * score field model. When input exists, it also copies the model from the input container into a
 * per-session temporary directory and initialises the scorer there. hasNext advances through input
 * records until one produces score records, keeping the current input record so next can pair it
 * with each of its scores. getDataModel describes the same column layout that next returns.
 */
package com.qualara.ac.legacy.tascoringv2;

import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.scoring.ModelerScoreField;
import com.ibm.spss.textanalytics.scoring.ModelerScoreRecord;
import com.ibm.spss.textanalytics.scoring.ModelerScoreResult;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.ibm.spss.textanalytics.scoring.SPSSTextScorer;
import com.qualara.ae.componentframework.exception.ComponentFrameworkException;
import com.qualara.ae.componentframework.proxy.impl.ComponentFrameworkProxyImplExtension;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * RecordIterator for TA Scoring 
 * 
 *
 */
public class TAScoringRecordIterator implements RecordIterator, Cancelable{

	private static final Logger log = Logger.getLogger( TAScoringRecordIterator.class );
	
	private ComponentFrameworkProxyImplExtension proxyImplExtension;

	private ComponentContext context = null;

	private RecordChannel inputRecordChannel = null;
	private Parameters inputParameters = null;
	private ReadableContainer inputContainer = null;
	private String inputDatamodelStr = null;
	
	private Progressable progressable = null;
	
	private boolean isCancel = false;

	private SPSSTextScorer textScorer = null;
	private SPSSScoringParameter scoringParameter = null;
	// The score fields of every score record, built once from scoringParameter in init.
	private List<ModelerScoreField> scoreModel = null;

	private RecordIterator itInput = null;

	// Only use one input record at a time because multiple score records may be attached
	// to one input 
	private Record currentInputRec = null;
	private Iterator<ModelerScoreRecord> itRecResult = null;	

	/**
	 * Stays empty when no id field is configured or the id field is not in the input data model,
	 * because hasNext assigns it only when the field position is found.
	 */
	private String docId = "";
	private String docText = null;
	
	/**
	 * Comma-separated list. init splits it into the scorer's module languages, and each
	 * scoreOneDocument call also receives it whole.
	 */
	private String language = null;

	private String textFieldName = null;
	private String idFieldName = null;
	
	/**
	 * Per-session directory under /tmp that holds the copied model file. It is set only when init
	 * finds input, and hasNext deletes it whenever it returns false.
	 */
	private String tmpDir;
	
	//----------------------------------------------------------------------------
	// METHODS
	//----------------------------------------------------------------------------
	public TAScoringRecordIterator(final ComponentContext context, final RecordChannel inputRecChannel, final Parameters inputParameters,
			ReadableContainer inputContainer, final String inputDataModelStr){
		this.context = context;
		inputRecordChannel = inputRecChannel;
		this.inputParameters = inputParameters;
		this.inputContainer = inputContainer;
		inputDatamodelStr = inputDataModelStr;

		this.itInput = inputRecordChannel.getRecordIterator();
	}
	/**
	 * Must run before hasNext or getDataModel, because both rely on the scoring parameters built
	 * here. hasNext also relies on the scorer created here.
	 */
	public void init(){	
		
		if (log.isEnabledFor( Level.DEBUG )) {
			log.debug("TAScoringv2 init"+this.inputParameters.toString());
		}
		
		this.language = getLanguage(inputParameters);
		this.textFieldName = getTextFieldName(inputParameters);
		this.idFieldName = getIdFieldName(inputParameters);
		scoringParameter = new SPSSScoringParameter();
		// Each parameter is stored as a string under its own name: strings as they are, booleans
		// and ints in their text form, and lists joined with ", ". For example, a list of "a" and
		// "b" becomes "a, b".
		for(final Parameter parameter:inputParameters)
		{
			ParamValue value = parameter.getValue();
			if(value instanceof StringParamValue)
			{
				scoringParameter.setKeyEntry(parameter.getName(), ((StringParamValue) value).getValue());
			}
			else if(value instanceof BoolParamValue)
			{
				scoringParameter.setKeyEntry(parameter.getName(), Boolean.toString(((BoolParamValue) value).getValue()));
			}
			else if(value instanceof IntParamValue)
			{
				scoringParameter.setKeyEntry(parameter.getName(), Integer.toString(((IntParamValue) value).getValue().intValue()));
			}
			else if(value instanceof ListParamValue)
			{		
				ListParamValue list = (ListParamValue) value;
				String vals = "";
				for ( ParamValue paramValue : list)
				{
					// List elements are read as strings; any other element type makes this cast
					// throw ClassCastException.
					String val = ((StringParamValue)paramValue).getValue();
					if(!vals.isEmpty()) {
						vals += ", ";
					}
					vals += val;
				}
				scoringParameter.setKeyEntry(parameter.getName(), vals);
			}
			else
			{
				// Parameters of any other value type are skipped after a warning.
				if (log.isEnabledFor( Level.WARN )) {
					log.warn("unexpected value type");
				}
			}
			
		}
		// ScoreRecordToRecord consults this model to decide which score strings become integers.
		scoreModel = ModelerScoreResult.getDataModel(scoringParameter);
		// The scorer is created only when there is at least one input record. With no input,
		// hasNext finds the input exhausted and returns false without using it.
		if(itInput!=null && itInput.hasNext())
		{
			textScorer = new SPSSTextScorer();
			textScorer.setScoringParameter(scoringParameter);
			// initialization
			String[] languages = this.language.split(",");
			textScorer.setModuleLangs(languages);
			inputContainer.open();

			InputStream spssmlInputStream = null;
			// If the container holds several entries, only the last entry's stream is used as the
			// model.
			for (final String entry : inputContainer.getEntriesSet())
			{
				spssmlInputStream = inputContainer.getEntry(entry).getData();
			}
		
			
			try {
				// A random UUID keeps each session's directory separate from the others.
				String sessionUUID = UUID.randomUUID().toString();
				tmpDir = "/tmp/tascorer/" + sessionUUID;
				
				File targetFile = new File(tmpDir + "/spssml.xml");
				// The model is written to disk and reopened from the file, then handed to the
				// scorer together with the same directory.
				FileUtils.copyInputStreamToFile(spssmlInputStream, targetFile);
				spssmlInputStream = new FileInputStream(targetFile);
				
				textScorer.init( spssmlInputStream, tmpDir );
			} catch (IOException e) {
				// Checked IO and extractor failures are rethrown unchecked. The finally block
				// closes the stream and the container in every case.
				throw new RuntimeException(e);
			} catch (ExtractorException e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.close(spssmlInputStream);
				inputContainer.close();
			}
		}
	}
	@Override
	public boolean hasNext() {		
		// Keeps consuming input while the current result iterator is empty, scoring one document
		// per pass. An input record whose scoring yields no score records produces no output at
		// all.
		while (  ( itRecResult == null || (!itRecResult.hasNext())) && itInput.hasNext())   {
			currentInputRec = itInput.next();
			int textFieldPos = inputRecordChannel.getDataModel().getFields().getFieldPos(this.textFieldName);

			if (this.idFieldName != null) {
				// pick up id field
				int idFieldPos = inputRecordChannel.getDataModel().getFields().getFieldPos(this.idFieldName);
				if (idFieldPos != -1) {
					DataVal.DataType docIdDataType = currentInputRec.getField(idFieldPos).getDataType();
					// The id becomes text according to its type: REAL via Double.toString (12
					// becomes "12.0"), INT via Long.toString, STRING as is, and any other type
					// becomes empty.
					switch (docIdDataType) {
					case REAL:
						double realId = ((RealVal) currentInputRec.getField(idFieldPos)).getVal();
						docId = Double.toString(realId);
						break;
					case INT: 
						long intId = ((IntVal) currentInputRec.getField(idFieldPos)).getVal();
						docId = Long.toString(intId);
						break;
					case STRING:
						docId = ((StringVal) currentInputRec.getField(idFieldPos)).getVal();
						break;
					default:
						docId = "";
					}
				}
			}
			// The text value is cast to StringVal, so the text column must hold string values.
			docText = ((StringVal)currentInputRec.getField(textFieldPos)).getVal();		
			
			ModelerScoreResult result = textScorer.scoreOneDocument(docId, docText, this.language);
			itRecResult = result.getModelerScoreRecords();		
		}
		// Reached as false only when no score records remain and the input is exhausted. At that
		// point the temporary directory is removed first.
		if(itRecResult!=null && itRecResult.hasNext())
			return true;
		else {
                        // cleanup
                        if (tmpDir != null)  {
                            org.apache.uima.util.FileUtils.deleteRecursive(new File(tmpDir));
                        }
			return false;
		}
	}
	@Override
	public Record next() {
		// Relies on a preceding hasNext that returned true. All score records of one document
		// share currentInputRec, so their output records repeat the same input values.
		ModelerScoreRecord scorerRec = itRecResult.next();
		return new ScoreRecordToRecord(currentInputRec, scorerRec, scoreModel);
	}

	/**
	 * Get the progress of the iterator.
	 */
	public float getProgress() {
		// Reports 0 while no progress source is set.
		return progressable != null ? progressable.getProgress() : 0f;
	}
	/**
	 * Get the data model of the iterator. It is built from the data model
	 * of the input channel and the scoring parameters.
	 */
	public DataModel getDataModel(){
		// A fresh model is built on each call from the channel's model and the scoring parameters
		// set in init.
		DataModel datamodel = TAScoringDataModel.getDataModel(inputRecordChannel.getDataModel(), scoringParameter);	
		if (log.isEnabledFor( Level.INFO )) {
			log.info("TaScoringv2 DataModel: "+datamodel.toString());
		}
		return datamodel;
	}

	public void cancel() {
		if (log.isEnabledFor( Level.INFO )) {
			log.info("Cancel scoring component's execution");
		}	
		isCancel=true;
		if(proxyImplExtension!=null)						
		{
			try 
			{
				proxyImplExtension.cancelExecute();
			} 
			catch (ComponentFrameworkException cfEx) 
			{
				if (log.isEnabledFor( Level.ERROR )) {
					log.error("ERROR: ",cfEx);
				}
				// A ComponentException wrapped inside the framework exception is unwrapped and
				// rethrown. Otherwise the framework exception itself propagates.
				Throwable cause = cfEx.getCause();
				if (cause != null && cause instanceof ComponentException) 	{
					throw (ComponentException)cause;
				}
				else 
				{
					throw cfEx;					
				}
			}			
		}		
	}

	public void release(){
		if(proxyImplExtension!=null)		
		{
			try {
				proxyImplExtension.close();
			} catch (ComponentFrameworkException cfEx) {
				if (log.isEnabledFor( Level.ERROR )) {
					log.error("ERROR: ",cfEx);
				}
				// Same unwrapping as in cancel: a wrapped ComponentException is thrown in place of
				// the framework exception.
				Throwable cause = cfEx.getCause();
				if (cause != null && cause instanceof ComponentException) 	{
					throw (ComponentException)cause;
				}
				else 
				{
					throw cfEx;					
				}
			}
			// Cleared only after a successful close, so a failed close leaves the reference in
			// place.
			proxyImplExtension=null;
		}
	}	
	/**
	 * Returns null when the parameter is absent; otherwise reads its value as a string. The two
	 * getters below follow the same pattern.
	 */
	private String getLanguage(Parameters parameters){
		Parameter language = parameters.getParameter(TAScoringComponentDescriptor.LANGUAGE);
		if(language!=null){
			return language.getValueAs(StringParamValue.class).getValue();
		}
		else{
			return null;
		}
	}

	private String getTextFieldName(Parameters parameters){
		Parameter textField = parameters.getParameter(TAScoringComponentDescriptor.TEXT);
		if(textField != null){
			return textField.getValueAs(StringParamValue.class).getValue();
		}
		else{
			return null;
		}
	}

	private String getIdFieldName(Parameters parameters){
		Parameter idField = parameters.getParameter(TAScoringComponentDescriptor.ID);
		if(idField != null){
			return idField.getValueAs(StringParamValue.class).getValue();
		}
		else{
			return null;
		}
	}
}
