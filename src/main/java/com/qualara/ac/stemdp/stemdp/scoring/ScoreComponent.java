/*
 * Reads scoring settings from a JSON entry in an input container and turns the input record stream
 * into records tagged with a time index. The framework must call init, then setInputData, then
 * setInputContainers: setInputData keeps the record channel, and setInputContainers parses the
 * JSON, matches the configured time fields against that channel's data model, builds a normalizer
 * and a date-time convertor, and wraps the channel in the output channel. Output records are made
 * lazily as the output iterator is pulled, so the normalizer and convertor are shared by every
 * iterator. cancel makes each output iterator report no further records.
 */
package com.qualara.ac.stemdp.stemdp.scoring;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.JsonParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.datetime.DayOfWeek;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.stemdp.stemdp.base.DateTimeNormalizerEx;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularOutPutModel;
import com.qualara.ac.stemdp.stemdp.regular.ParseRegularRecord;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScoreComponent implements AnalyticComponent, Progressable,
		RecordProducer, MultiDataPass {

	private static final Logger log = Logger.getLogger(ScoreComponent.class);
	/**
	 * Moves from Loaded to Initialized in init, to Running in setInputData, and to Finished at the
	 * end of setInputContainers; Failed is set when input data or the JSON content cannot be read.
	 */
	private State state = State.Loaded;
	/**
	 * Becomes 0.1 once the record channel is stored and 1 once the container has been processed.
	 */
	private float progress = 0;
	private DataModel dataModel;
	private RecordChannel recordChannel;
	/**
	 * Stays null until addScoringTimeIndex runs, and getRecordChannels hands out this value as it
	 * is at the time of the call.
	 */
	private RecordChannel outputRecordChannel;
	/**
	 * Read by each output iterator's hasNext, so a cancel takes effect at the next pull of any
	 * iterator.
	 */
	private boolean isCanceled = false;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", // mount file name
				"scoring", // component name
				"Analytic component for scoring", // description
				SupportedParameters.getSupportedParameters()); // input params

	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.state = State.Initialized;
	}

	@Override
	public void release() {

	}

	private ReadableContainer inputContainer = null;
	private DateTimeNormalizerEx dateTimeNormalizer;
	private ConvertorSettings inputConvertorSettings;
	private String newTimeIndexField;
	
	@Override
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		// Only the first container channel is read; within it the loop keeps the last container,
		// so earlier containers are skipped.
		Traversable<ContainerChannel> iter = inputContainers.build();

		if (iter.hasNext()) {
			ContainerChannel fileChannel = iter.next();
			ContainerIterator containerIter = fileChannel.getContainerIterator();

			while (containerIter.hasNext()) {
				this.inputContainer = containerIter.next();
			}
			try {
				inputContainer.open();

				// The order matters: parseJsonFile fills the unit, field names and convertor
				// settings that initScoringSetting reads, and initScoringSetting sets the data
				// model that the output channel uses. The container is closed in finally because
				// every setting has been copied into fields by then.
				try {
					// parse Json
					parseJsonFile();
					// init scoring setting
					initScoringSetting();
					// add time index
					addScoringTimeIndex();
				} finally {
					inputContainer.close();
				}

			} catch (ACException e) {
				// ACExceptions are logged and rethrown unchanged, while any other exception, such
				// as an unknown enum name from the JSON, is wrapped with UNKNOWN_ERROR.
				if(log.isEnabledFor(Level.ERROR)){
					log.error("Error occurred:" + e + "Error message:"
							+ e.getMessage(), e);
					}
				throw e;
			}catch(Exception e){
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
		}
		// input progress
		this.progress = 1;
		// set state
		this.state = State.Finished;

	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Calls before init, or any call after the first, are ignored because the state has moved
		// on.
		if(this.state != State.Initialized){
			return;
		}
		//set state
		this.state = State.Running;
		
		try {
			if (inputData != null) {
				Traversable<RecordChannel> recordChannels = inputData.build();
				// If several channels are offered, only the last one is kept.
				while (recordChannels.hasNext()) {
					this.recordChannel = recordChannels.next();
				}
			}
			progress = (float) 0.1;
			
		}catch (ACException e) {
			//set state
			this.state = State.Failed;
			
			if(log.isEnabledFor(Level.ERROR)){
			log.error("Error occurred:" + e + "Error message:"
					+ e.getMessage(), e);
			}
			throw e;
		} catch(Exception e){
			//set state
			this.state = State.Failed;
			
			if(log.isEnabledFor(Level.ERROR)){
				log.error("Set input data error: "+e);
			}
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

	}

	private int timeFieldIdx = -1;
	private double startTime;
	private double endTime;
	
	double stdStartTime;
	double stdEndTime;
	int[] nonStdStartTime;
	int[] nonStdEndTime;
	
	private String regularTimeField;
	private String[] cycPeriodField;
	
	/**
	 * get the index of time field
	 * @param name field name
	 * @return index, or -1 if the field is not found
	 */
	private int getTimeFieldIndex(String name) {
		// Scans the fields in order and compares names exactly, so with duplicate names the first
		// match wins.
		int index = -1;
		Fields fields = dataModel.getFields();
		int fieldCount = fields.getNumberOfFields();
		for (int i = 0; i < fieldCount; i++) {
			if (name.equals(fields.getField(i).getName())) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * init scoring settings
	 *          1. init time field index and varliststorage 							
	 * 			2. init DateTimeNormalizerEx
	 * 			3. init convertor through startTime, endTime and settings			
	 * 			
	 * 
	 */
	private List<Integer> cycPeriodListIdx;
	protected DateTimeConvertor inputConvertor;
	/**
	 * In regular mode a single time field is resolved and its storage type is looked up. In cyclic
	 * mode one index is resolved per cyclic field, while timeFieldIdx stays -1 and the storage
	 * stays Unknown. Depends on recordChannel being set already.
	 */
	private void initScoringSetting(){
		//get recordchannel's datamodel
		dataModel = recordChannel.getDataModel();
		//get varliststorage and timefield index
		VariableStorage dtFieldStorage = VariableStorage.Unknown;
		// Rebuilt on every call, so it stays empty in regular mode.
		cycPeriodListIdx = new ArrayList<Integer>();
		//regular
		if(!dateTimeUnit.equals(TimeInterval.CYCLIC_PERIOD.toString())){
			//timefield not exisit
			timeFieldIdx = getTimeFieldIndex(regularTimeField);
			if(timeFieldIdx<0){
				if(log.isEnabledFor(Level.ERROR)){
					log.error("Invalid time field name.");
				}
					// The message names the field that was not found, so a mistyped timeField in
					// the JSON is reported with its name.
					throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, regularTimeField);
			}
				dtFieldStorage = VarListHelper.dataModel2VarListStorage(dataModel
							.getFields().getField(timeFieldIdx).getStorage());
		}else{
			for(int i = 0;i<cycPeriodField.length;i++){
				int index = getTimeFieldIndex(cycPeriodField[i]);
				//cyclic time field not exisit
				if(index<0){
					if(log.isEnabledFor(Level.ERROR)){
						log.error("Invalid time field name.");
					}
					throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, cycPeriodField[i]);
				}
				cycPeriodListIdx.add(index);
			}
		}
		
		//new DateTimeNormalizerEx
		dateTimeNormalizer = new DateTimeNormalizerEx(inputConvertorSettings,
				timeFieldIdx, dtFieldStorage,cycPeriodListIdx);
		
		// Regular mode uses the start and end values from the JSON directly, while cyclic mode
		// first normalizes the integer arrays into one double each through the same normalizer
		// that is later used on the records.
		if (!dateTimeUnit.equals(TimeInterval.CYCLIC_PERIOD.toString())) {
			startTime = stdStartTime;
			endTime = stdEndTime;
		} else {
			startTime = dateTimeNormalizer.normNonStdTime(toDoubleArray(nonStdStartTime));
			endTime = dateTimeNormalizer.normNonStdTime(toDoubleArray(nonStdEndTime));
		}
		// init convertor
		inputConvertor = createConvertor(startTime, endTime, inputConvertorSettings);
	}
	

	private void addScoringTimeIndex(){
		
		//OutputRecord recordChannel
		outputRecordChannel = new RecordChannel(){
			
			@Override
			public DataModel getDataModel() {
				//new model
				ParseRegularOutPutModel outputDataModel = new ParseRegularOutPutModel(dataModel,newTimeIndexField);
				//get output model
				return outputDataModel.getOutputDataModel();
			}

			@Override
			public String getName() {
				return recordChannel.getName();
			}

			@Override
			public RecordIterator getRecordIterator() {
				// Each call opens a fresh iterator on the input channel, so every output iterator
				// reads the input from its start.
				final RecordIterator recordIter = recordChannel.getRecordIterator();
				RecordIterator asscoceRecordIter =  new RecordIterator(){
					
					Record record = null;
					@Override
					public boolean hasNext() {
						// hasNext pulls and converts the next input record and caches it for
						// next(). It must therefore be called exactly once before each next:
						// calling it twice drops a record, and next alone returns the cached one
						// again.
						if(isCanceled){
							return false;
						}
						record = genOutPutRecord(recordIter);
						if(record==null){
							return false;
						}
						return true;
					}

					@Override
					public Record next() {
						return record;
					}

					@Override
					public float getProgress() {
						// Progress is taken from the input iterator, because one output record is
						// produced for each input record.
						return recordIter.getProgress();
					}
				};
				return asscoceRecordIter;
			}
		};
		
		
	}
	
	/**
	 * map the time to index and input into the new record
	 * @param recordIter
	 * @return the record with its time index, or null when no record is left
	 */
	private Record genOutPutRecord(RecordIterator recordIter){
		if (recordIter.hasNext()) {
			Record record = recordIter.next();
			// The time is normalized from the record's time field or cyclic fields, as set up in
			// initScoringSetting.
			double time = dateTimeNormalizer.getNormDateTime(record);
			long index = 0;
			// Times outside the convertor's valid range keep index 0. Valid ones are shifted by
			// one, so a time that maps to 0 gets index 1, and 0 marks out-of-range records.
			if(inputConvertor.isValid(time)){
				index = (inputConvertor.mapTime2Index(time)+1);
			}
			
			return new ParseRegularRecord(record,index);
		}
		return null;
	}
	
	@Override
	public void cancel() {
		isCanceled = true;
	}
	@Override
	public float getProgress() {
		return this.progress;
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return AFUtils.toTraversable(outputRecordChannel);
	}

	
	/**
	 * 
	 * parse the json file
	 * create Convertor setting
	 */
	
	private String dateTimeUnit;
	/**
	 * The settings are found by their mime type rather than by a file name, and every key is read
	 * from the nested "settings" object.
	 */
	private void parseJsonFile() {
		// find the json file
		ContainerReadEntry entry = inputContainer
				.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_DATA_BIN
						.getMimeType());

		if (entry == null) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("JSON - the input JSON file is not found.");
			}
			throw new ACException(Messages.JSON_NOT_EXISTING);
		}

		try {
			JSONObject obj = JSONObject.parse(entry.getData());
			// get the settings object
			JSONObject settingObject = (JSONObject) obj.get("settings");
			JsonParser parser = new JsonParser(settingObject);

			stdStartTime = parser.getDouble("startTime");

			stdEndTime = parser.getDouble("endTime");

			// These arrays may come back null; the cyclic branch below treats null period and
			// offset lists as empty.
			nonStdStartTime = parser.getIntArray("nonStdStartTime");
			nonStdEndTime = parser.getIntArray("nonStdEndTime");
			int[] cycOffList = parser.getIntArray("cycOffsetList");
			int[] cycPerList = parser.getIntArray("cycPeriodList");

			// get common setting parameters
			int timeIncrement = parser.getInt("timeIncrement");

			dateTimeUnit = parser.getString("inputInterval");

			// UNKNOWN is rejected here before valueOf is called below; a name missing from
			// TimeInterval makes valueOf throw, which setInputContainers wraps as UNKNOWN_ERROR.
			if (dateTimeUnit.equals(TimeInterval.UNKNOWN.toString())) {
				throw new ACException(Messages.SETTING_NO_TIME_UNIT);
			}

			/** Day and above */
			int numOfDaysPerWeek = parser.getInt("numOfDaysPerWeek");

			/** Hour and above */
			int numOfHoursPerDay = parser.getInt("numOfHoursPerDay");
			int startHourOfDay = parser.getInt("startHourOfDay");
			String startDayofWeek = parser.getString("startDayOfWeek");

			regularTimeField = parser.getString("timeField");
			cycPeriodField = parser.getStringArray("cyclicFieldList");
			newTimeIndexField = parser.getString("timeIndexField");
			// build convertor setting
			com.qualara.ac.actimeseries.datetime.ConvertorSettings.Builder builder = new ConvertorSettings.Builder();
			builder.setTimeInterval(TimeInterval.valueOf(dateTimeUnit));
			switch (TimeInterval.valueOf(dateTimeUnit)) {
			case YEAR:
				builder.setIncrements(timeIncrement);
				break;
			case MONTH:
				builder.setIncrements(timeIncrement);
				break;
			case DAY:
				builder.setIncrements(timeIncrement);
				// The week layout is applied only for single-day steps; for example, with a step
				// of 2 days only the step is set.
				if (timeIncrement == 1) {
					builder.setNumOfDaysPerWeek(numOfDaysPerWeek);
					builder.setStartDayOfWeek(DayOfWeek
							.valueOf(startDayofWeek));
				}
				break;
			case HOUR:
				builder.setIncrements(timeIncrement);
				// Integer division gives the number of steps in a day: a step of 6 hours gives 4,
				// so asking for 5 valid points per day is rejected. A step of 0 throws
				// ArithmeticException, which is wrapped as UNKNOWN_ERROR.
				int validNum = 24 / timeIncrement;
				int numOfValidPointsPerDay = parser
						.getInt("numOfValidPointsPerDay");

				if (numOfValidPointsPerDay > validNum) {
					throw new ACException(
							Messages.SETTING_ERR_INVALID_NUM_OF_VALID_POINTS_PER_DAY,
							validNum);
				}
				builder.setNumOfDaysPerWeek(numOfDaysPerWeek);
				builder.setStartDayOfWeek(DayOfWeek.valueOf(startDayofWeek));
				builder.setNumOfValidPointsPerDay(numOfValidPointsPerDay);
				builder.setStartHourOfDay(startHourOfDay);
				break;
			case MINUTE:
				builder.setIncrements(timeIncrement);
				builder.setNumOfDaysPerWeek(numOfDaysPerWeek);
				builder.setStartDayOfWeek(DayOfWeek.valueOf(startDayofWeek));
				builder.setNumOfHoursPerDay(numOfHoursPerDay);
				builder.setStartHourOfDay(startHourOfDay);
				break;
			case SECOND:
				builder.setIncrements(timeIncrement);
				// The same keys that were read into locals above are read again here.
				builder.setNumOfDaysPerWeek(parser.getInt("numOfDaysPerWeek"));
				builder.setStartDayOfWeek(DayOfWeek.valueOf(parser
						.getString("startDayOfWeek")));
				builder.setNumOfHoursPerDay(parser.getInt("numOfHoursPerDay"));
				builder.setStartHourOfDay(parser.getInt("startHourOfDay"));
				break;
			case CYCLIC_PERIOD:
				builder.setIncrements(timeIncrement);
				List<Integer> cycPeriodList;
				if (cycPerList == null) {
					cycPeriodList = new ArrayList<Integer>();
				} else {
					cycPeriodList = new ArrayList<Integer>(cycPerList.length);
					for (int i = 0; i < cycPerList.length; i++) {
						cycPeriodList.add(cycPerList[i]);
					}
				}

				List<Integer> cycOffsetList;
				if (cycOffList == null) {
					cycOffsetList = new ArrayList<Integer>();
				} else {
					cycOffsetList = new ArrayList<Integer>(cycOffList.length);
					for (int i = 0; i < cycOffList.length; i++) {
						cycOffsetList.add(cycOffList[i]);
					}
				}

				// If offset is not defined, set it to the default offset: 1
				if (!cycPeriodList.isEmpty() && cycOffsetList.isEmpty()) {
					final int DEFAULT_OFFSET = 1;
					cycOffsetList = new ArrayList<Integer>(
							cycPeriodList.size());
					for (int i = 0; i < cycPeriodList.size(); i++) {
						cycOffsetList.add(DEFAULT_OFFSET);
					}
				}

				// The length of the two lists are not the same
				if (cycOffsetList.size() != cycPeriodList.size()) {
					throw new ACException(Messages.NOT_EQUAL_PARAMETER_SIZE,
							"cycPeriodList", "cycOffsetList");
				}

				List<CyclicValidRange> cycRangeList = new ArrayList<CyclicValidRange>();
				// The list always begins with a default range, followed by one range per period.
				// Only the last period uses timeIncrement, the others step by 1: with periods [7,
				// 24] and a step of 2, the ranges are the default one, then (1, 7, 1), then (1,
				// 24, 2).
				cycRangeList.add(new CyclicValidRange());
				for (int i = 0; i < cycPeriodList.size(); i++) {
					int offset = cycOffsetList.get(i);
					int period = cycPeriodList.get(i);
					CyclicValidRange range = new CyclicValidRange();
					if (i == cycPeriodList.size() - 1) {
						range.setOffsetPeriod(offset, period, timeIncrement);
					} else {
						range.setOffsetPeriod(offset, period, 1);
					}

					cycRangeList.add(range);
				}

				// This applies only when no periods are given. The default range then starts at
				// the first element of nonStdStartTime, has no upper bound and steps by
				// timeIncrement, so that array must have at least one element here.
				if (cycRangeList.size() == 1 && timeIncrement > 1) {
					cycRangeList.get(0).setMinMax(nonStdStartTime[0],
							Integer.MAX_VALUE, timeIncrement);
				}

				builder.setCyclicRangeList(cycRangeList);
				break;
			default:
				break;
			}
			this.inputConvertorSettings = builder.getSettings();
		} catch (IOException e) {
			// Only a read failure sets Failed here; the ACExceptions thrown above leave the state
			// unchanged.
			this.state = State.Failed;
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("error occured when parsing json.");
			}
			throw new ACException(Messages.JSON_PARSE_ERROR);
		}

	}

	
	private double[] toDoubleArray(int[] intArray)
	{
		// Each int is widened to a double in the same position, and an empty array gives an empty
		// array.
		double[] result = new double[intArray.length];
		for (int i = 0; i < intArray.length; i++)
		{
			result[i] = intArray[i];
		}
		return result;
	}
	
	private DateTimeConvertor createConvertor(double startTime, double endTime,
			ConvertorSettings settings) {
		return DateTimeConvertorFactory.create(startTime, endTime, settings);
	}
}
