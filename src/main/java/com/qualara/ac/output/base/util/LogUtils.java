package com.qualara.ac.output.base.util;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.publicapi.RequestResponseObjects._FormatOptions;
import com.qualara.ac.output.publicapi.RequestResponseObjects._GlobalFormatOptions;
import com.qualara.ac.output.publicapi.RequestResponseObjects._Input;
import com.qualara.ac.output.publicapi.RequestResponseObjects._ModelSpec;
import com.qualara.ac.output.publicapi.RequestResponseObjects._ModelSpecFull;
import com.qualara.ac.output.publicapi.RequestResponseObjects._RequestedItem;
import com.qualara.ac.output.publicapi.RequestResponseObjects._RequestedVisualizationSpec;
import com.qualara.ac.output.publicapi.RequestResponseObjects._RequestedVisualizationsForCanvasSpec;
import com.qualara.ac.output.publicapi.RequestResponseObjects._RequestedVisualizationsSpec;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Util class to collect information for logging
 *
 */
public class LogUtils {

	private String mMessage = "";
	private _ModelSpec mModelSpec;
	private _ModelSpecFull mModelSpecFull;
	private _GlobalFormatOptions mGlobalFormatOptions;
	private _FormatOptions mFormatOptions;
	private _RequestedItem mRequestedItem;
	private _RequestedVisualizationSpec mRequestedVisualizationSpec;
	private _RequestedVisualizationsSpec mRequestedVisualizationsSpec;
	private _RequestedVisualizationsForCanvasSpec mRequestedVisualizationsForCanvasSpec;
	private String mAPI;
	private Integer mPriority;
	private HashMap<String, String> mMisc;
	private Integer mErrorCode = null;
	private int mStackLevels = 4;
	private Exception mException = null;
	private Error mError = null;
	private String mDomain;
	/**
	 * start time of request to calculate visualization duration
	 */
	private long mStartTime = System.currentTimeMillis();

	private String mUUId;

	private HashMap<String, Long> mElapsedTimes;
	
	/**
	 * failure code, will contain the value for the "code" field
	 */
	private String mCode;

	/**
	 * failure more_info, will contain the value for the "more_info" field
	 */
	private String mMoreInfo;

	/**
	 * failure target_type, "field", "parameter" or "header"
	 */
	private String mTargetType;
	
	/**
	 * failure tartget name, the name of the field,parameter or header in question
	 */
	private String mTargetName;
	
	private String mLogLevel;

	private static final String LOGDNA_FORMAT = "LOGDNA_FORMAT";
	private static final String LOG_SOURCE_CRN = "LOGDNA_LOG_SOURCE_CRN";
	private static final String APP_NAME = "LOGDNA_APP_NAME";
	private static final String SAVE_SERVICE_COPY = "LOGDNA_SAVE_SERVICE_COPY";
	private static final String REGION = "LOGDNA_REGION";
	private static final String STAGE = "LOGDNA_STAGE";
	private static final String PRODUCTION = "LOGDNA_PRODUCTION";
	private static final String SECRET_MOUNT_PATH = "SECRET_MOUNT_PATH";

	private Boolean logdna_format = Boolean.parseBoolean(findEnv(LOGDNA_FORMAT));
	/**
	 * Field initializers run in textual order, so the mount path must be assigned above the
	 * fetchSecret call below, or that call would read a null path.
	 */
	private String secret_mount_path = findEnv(SECRET_MOUNT_PATH);

	private String logSourceCRN = fetchSecret(LOG_SOURCE_CRN);
	private String appName = findEnv(APP_NAME);
	private Boolean saveServiceCopy = Boolean.parseBoolean(findEnv(SAVE_SERVICE_COPY));
	private String region = findEnv(REGION);
	private String stage = findEnv(STAGE);
	private Boolean production = Boolean.parseBoolean(findEnv(PRODUCTION));

	/**
	 * The holder class is only initialized on the first getInstance call, and JVM class
	 * initialization makes that single construction thread-safe.
	 */
	private static class LoggingUtilsSingletonHolder {
		private static final LogUtils INSTANCE = new LogUtils();
	}

	/**
	 * All callers share this one instance and its per-request fields; values persist between log
	 * calls until reset is called.
	 */
	public static LogUtils getInstance() {
		return LoggingUtilsSingletonHolder.INSTANCE;
	}

	private LogUtils() {

	}

	/**
	 * Unset variables become "", so the Boolean flags parse to false unless the value is "true" in
	 * any letter case.
	 */
	private String findEnv(String key) {
		String value = System.getenv(key);
		if (null == value) {
			value = "";
		}
		return value;
	}

	/**
	 * Returns "" when no mount path is configured or the file cannot be read. The bytes are
	 * decoded with the platform default charset and are not trimmed.
	 */
	private String fetchSecret(String secretName) {
		String secret = "";
		if (secret_mount_path.length() > 0) {
			Path secretPath = Paths.get(secret_mount_path + "/" + secretName);

			try {
				secret = new String(Files.readAllBytes(secretPath));
			} catch (IOException e) {
				secret = "";
			}
		}
		return secret;
	}

	/**
	 * reset the logging utils to reuse it
	 * @return LogUtils for chaining
	 */
	public LogUtils reset() {
		mStartTime = System.currentTimeMillis();
		mMessage = null;
		mModelSpec = null;
		mModelSpecFull = null;
		mGlobalFormatOptions = null;
		mFormatOptions = null;
		mRequestedItem = null;
		mRequestedVisualizationSpec = null;
		mRequestedVisualizationsSpec = null;
		mRequestedVisualizationsForCanvasSpec = null;
		mAPI = null;
		// Priority becomes 0 rather than null, so after a reset every full message carries
		// "priority": 0.
		mPriority = 0;
		mMisc = null;
		mErrorCode = null;
		mStackLevels = 4;
		mDomain = null;
		mCode = null;
		mMoreInfo = null;
		mTargetType = null;
		mTargetName = null;
		mException = null;
		mError = null;
		mUUId = null;

		// The environment and the secret file are read again on every reset.
		logdna_format = Boolean.parseBoolean(findEnv(LOGDNA_FORMAT));
		logSourceCRN = fetchSecret(LOG_SOURCE_CRN);
		appName = findEnv(APP_NAME);
		saveServiceCopy = Boolean.parseBoolean(findEnv(SAVE_SERVICE_COPY));
		region = findEnv(REGION);
		stage = findEnv(STAGE);
		production = Boolean.parseBoolean(findEnv(PRODUCTION));
		secret_mount_path = findEnv(SECRET_MOUNT_PATH);

		return this;
	}
	
	/**
	 * output error "message" to the error stream
	 * @param message error message
	 */
	public void logError(String message) {
		mMessage = message;
		mLogLevel = "Error";
		// A null message prints nothing.
		if (null != mMessage) {
			String msg = createLogMessage();
			if (null != msg) {
				System.err.println(msg);
			} else {
				System.err.println(message);
			}
		}
	}
	
	/**
	 * output stored error
	 */
	public void logError() {
		// Falls back to "" so a stored-message log still prints when no message was set.
		if (null == mMessage) {
			mMessage = "";
		}
		logError(mMessage);
	}

	/**
	 * output info message to stdout
	 * @param message info message
	 */
	public void logInformation(String message) {
		mLogLevel = "Info";
		mMessage = message;
		System.out.println(createLogMessage());
	}
	
	/**
	 * output short info message to stdout
	 */
	public void logShortInformation() {
		mLogLevel = "Info";
		System.out.println(createShortLogMessage());
	}

	/**
	 * set the message of the log util
	 * @param message error message
	 * @return LogUtils for chaining
	 */
	public LogUtils setMessage(String message) {
		mMessage = message;
		return this;
	}
	
	/**
	 * returns the message as string
	 * @return message as string
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * returns the full message as string
	 * @return message as string including all attached information
	 */
	public String getFullMessage() {
		// This is not read-only: building the message drains the attributes and elapsed times and
		// can replace the stored model spec, format options and requested item.
		return createLogMessage();
	}
	/**
	 * @param mAPI set the API name of the API to log
	 * @return LogUtils for chaining
	 */
	public LogUtils setmAPI(String mAPI) {
		this.mAPI = mAPI;
		return this;
	}
	/**
	 * add attribute to error/debug message
	 * @param key attribute key
	 * @param value attribute value
	 * @return LogUtils for chaining
	 */
	public LogUtils setAttribute(String key, String value) {
		// Empty keys or values are ignored, so getAttribute can treat "" as absent. A repeated key
		// overwrites the earlier value.
		if (null == key || key.isEmpty() || null == value || value.isEmpty()) {
			// don't add anything if key or value is empty
			return this;
		}
		
		if (null == mMisc) {
			mMisc = new HashMap<>();
		}
		mMisc.put(key, value);
		return this;
	}
	
	/**
	 * add error code associated with the failed API call
	 * @param code error code
	 * @return LogUtils for chaining
	 */
	public LogUtils setErrorCode(int code) {
		// Only the first code is kept until reset clears it.
		if (null == mErrorCode) {
			// only set it if there is no error code yet
			// this way only the first error code will be logged
			mErrorCode = code;
		}
		return this;
	}

	/**
	 * @return error code of the logged failed API call (null if none was set)
	 */
	public Integer getErrorCode() {
		return mErrorCode;
	}

	/**
	 * add attribute to error/debug message
	 * @param key attribute key
	 * @param value attribute value
	 * @return LogUtils for chaining
	 */
	public LogUtils setAttribute(String key, int value) {
		return setAttribute(key, Integer.toString(value));
	}

	/**
	 * add attribute to error/debug message
	 * @param key attribute key
	 * @param value attribute value
	 * @return LogUtils for chaining
	 */
	public LogUtils setAttribute(String key, double value) {
		return setAttribute(key, Double.toString(value));
	}

	/**
	 * add attribute to error/debug message
	 * @param key attribute key
	 * @param value attribute value
	 * @return LogUtils for chaining
	 */
	public LogUtils setAttribute(String key, boolean value) {
		return setAttribute(key, Boolean.toString(value));
	}
	
	/**
	 * remove the attribute from message attributes
	 * @param key attribute key
	 * @return LogUtils for chaining
	 */
	public LogUtils removeAttribute(String key) {
		if (null != mMisc) {
			mMisc.remove(key);
		}
		return this;
	}
	
	/**
	 * return the value of an attribute
	 * @param key attribute key
	 * @return attribute value
	 */
	public String getAttribute(String key) {
		if (null != key && null != mMisc && mMisc.containsKey(key)) {
			return mMisc.get(key);
		}
		return "";
	}

	/**
	 * Set the modelSpec
	 * @param ms modelSpec object of type _ModelSpec
	 * @return LogUtils for chaining
	 */
	public LogUtils setModelSpec(_ModelSpec ms) {
		mModelSpec = ms;
		return this;
	}
	
	/**
	 * Set the model inputs
	 * @param inputs List of Input
	 * @return LogUtils for chaining
	 */
	public LogUtils setInputs(List<_Input> inputs) {
		return this;
	}

	/**
	 * Set the modelSpecFull
	 * @param msf modelSpecFull object of type _ModelSpecFull
	 * @return LogUtils for chaining
	 */
	public LogUtils setModelSpecFull(_ModelSpecFull msf) {
		mModelSpecFull = msf;
		return this;
	}

	/**
	 * Set the GlobalFormatOptions
	 * @param gfo global options of type _GlobalFormatOptions
	 * @return LogUtils for chaining
	 */
	public LogUtils setGlobalFormatOptions(_GlobalFormatOptions gfo) {
		mGlobalFormatOptions = gfo;
		return this;
	}

	/**
	 * Set the FormatOptions
	 * @param fo format options of type _FormatOptions
	 * @return LogUtils for chaining
	 */
	public LogUtils setFormatOptions(_FormatOptions fo) {
		mFormatOptions = fo;
		return this;
	}

	/**
	 * Set the RequestedItem
	 * @param ri request item of type _RequestedItem
	 * @return LogUtils for chaining
	 */
	public LogUtils setRequestedItem(_RequestedItem ri) {
		mRequestedItem = ri;
		return this;
	}
	
	/**
	 * Set the RequestedVisualizationSpec
	 * @param rvs _RequestedVisualizationSpec object
	 * @return LogUtils for chaining
	 */
	public LogUtils setRequestedVisualizationSpec(_RequestedVisualizationSpec rvs) {
		mRequestedVisualizationSpec = rvs;
		return this;
	}

	/**
	 * Set the RequestedVisualizationsSpec
	 * @param rvs _RequestedVisualizationsSpec object
	 * @return LogUtils for chaining
	 */
	public LogUtils set_RequestedVisualizationsSpec(_RequestedVisualizationsSpec rvs) {
		mRequestedVisualizationsSpec = rvs;
		return this;
	}
	
	/**
	 * Set the RequestedVisualizationsForCanvasSpec
	 * @param rvfcs _RequestedVisualizationsForCanvasSpec object
	 * @return LogUtils for chaining
	 */
	public LogUtils setRequestedVisualizationsForCanvasSpec(_RequestedVisualizationsForCanvasSpec rvfcs) {
		mRequestedVisualizationsForCanvasSpec = rvfcs;
		return this;
	}

	/**
	 * Set the API name
	 * @param api API name
	 * @return LogUtils for chaining
	 */
	public LogUtils setAPI(String api) {
		mAPI = api;
		return this;
	}
	
	/**
	 * return the API name
	 * @return API name
	 */
	public String getAPI() {
		return mAPI;
	}

	/**
	 * set a priority for the message
	 * @param priority priority value
	 * @return LogUtils for chaining
	 */
	public LogUtils setPriority(Integer priority) {
		mPriority = priority;
		return this;
	}

	/**
	 * set the number of levels to print a stack trace
	 * @param levels number of levels to print (max = 10)
	 * @return LogUtils for chaining
	 */
	public LogUtils setStackLevels(int levels) {
		// Values above 10 are capped at 10, and negative values leave the current setting
		// unchanged.
		if (levels >= 0 && levels <= 10) {
			mStackLevels = levels;
		} else if (levels > 10) {
			mStackLevels = 10;
		}
		return this;
	}

	/**
	 * add an Exception to the log
	 * @param ex the Exception
	 * @return LogUtils for chaining
	 */
	public LogUtils addException(Exception ex) {
		mException= ex;
		return this;
	}

	/**
	 * add an Error to the log
	 * @param err the Error
	 * @return LogUtils for chaining
	 */
	public LogUtils addError(Error err) {
		mError = err;
		return this;
	}
	
	/**
	 * get the last exception added to this log
	 * @return the last Exception added to this LogUtils
	 */
	public Exception getException() {
		return mException;
	}

	/**
	 * set the domain for this log
	 * @param domain the domain name (if it is a complete email address then only the domain name will be used)
	 * @return LogUtils for chaining
	 */
	public LogUtils setDomain(String domain) {
		String domainSplit[] = domain.split("@");
		if (domainSplit.length > 1) {
			mDomain = domainSplit[domainSplit.length-1];
			if (! mDomain.endsWith(".ibm.com")) {
				// if the domain is not from IBM itself then use only the last bit of the domain (for example "example.com" -> "com")
				// to keep the domain privacy intact
				String secondSplit[] = mDomain.split("\\.");
				if (secondSplit.length > 0) {
					mDomain = secondSplit[secondSplit.length - 1];
				}
			}
			return this;
		} else {
			return this;
		}
	}

	/**
	 * get the domain set for this LogUtils
	 * @return the domain of the user/service
	 */
	public String getDomain() {
		return mDomain;
	}

	/**
	 * add the stack trace to a JSON object
	 * @param jo JSON object
	 * @return LogUtils for chaining
	 */
	private LogUtils addStackTrace(JSONObject jo) {
		if (null != mException && null != mError) {
			// Exception and Error set by caller, don't need to capture stack trace here
			return this;
		}
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		JSONArray st = new JSONArray();
		// Frames 0 to 2 are getStackTrace, this method and createLogMessage, so output starts at
		// the caller of createLogMessage. With mStackLevels 4 this reads frames 3 to 6 and labels
		// them [0] to [3]; Math.min stops short stacks from overrunning.
		for (int idx = 3; idx < Math.min(mStackLevels + 3, stackTrace.length); idx++) {
			StackTraceElement ste = stackTrace[idx];
			st.add("[" + Integer.toString(idx - 3) + "] " 
					+ ste.getClassName() + "." + ste.getMethodName() 
					+ "(" + ste.getFileName() + ":" + Integer.toString(ste.getLineNumber()) + ")");
		}
		jo.put("-stack", st);
		return this;
	}

	/**
	 * add a <name,str> pair to the JSON object 
	 * @param jo JSON object
	 * @param name name field
	 * @param str value field
	 * @return LogUtils for chaining
	 */
	private LogUtils addJSONString(JSONObject jo, String name, String str) {
		if (null!=str && null != jo && str.length() > 0) {
			jo.put(name, str);
		}
		return this;
	}
	
	/**
	 * serialize the inputs of the call into the JSON object
	 * @param jo JSON object to add information to 
	 * @return LogUtils for chaining
	 */
	private LogUtils serializeInputs(JSONObject jo) {
		int idx = 0;
		if (null != mModelSpecFull) {
			for (_Input input : mModelSpecFull.getInputs()) {
				JSONObject inputObj = new JSONObject();
				String type = input.getType();
				if (null != type && type.length() > 0) {
					inputObj.put("type", type);
				}
				// Unlike the short info, every input gets a key, including an empty object when it
				// has no type.
				jo.put("input-" + Integer.toString(idx), inputObj);
				idx++;
			}
		}		
		return this;
	}

	/**
	 * add the values of the FormatOptions into the JSON object 
	 * @param jo	JSON object to add information to
	 * @param fo	FormatOptions
	 * @param suffix an optional suffix string to be added to field names (to make them unique, e.g. when used in loop)
	 * @return LogUtils for chaining
	 */
	private LogUtils addFormatOptions(JSONObject jo, _FormatOptions fo, String suffix) {
		// fo, and its include method, page elements and style, must be non-null because toString
		// is called on them.
		addJSONString(jo, "format" + suffix, fo.getFormat());
		addJSONString(jo, "htmlAssetsRootURL" + suffix, fo.getHtmlAssetsRootUrl());
		addJSONString(jo, "htmlIncludeMethod" + suffix, fo.getHtmlIncludeMethod().toString());
		addJSONString(jo, "htmlPageElements" + suffix, fo.getHtmlPageElements().toString());
		addJSONString(jo, "style" + suffix, fo.getStyle().toString());
		jo.put("imageSizeX", fo.getImageSizeX());
		jo.put("imageSizeY", fo.getImageSizeY());
		return this;
	}

	/**
	 * return the short info object
	 * @return the short info object
	 */
	private JSONObject getShortInfo() {
		JSONObject jo = new JSONObject();
		// add duration (of call until now)
		long curTime = System.currentTimeMillis();
		Long elapsed = curTime - mStartTime;
		DecimalFormat dfe = new DecimalFormat("0.000");
		// Milliseconds to seconds with three decimals, e.g. 1234 ms gives "1.234".
		addJSONString(jo, "duration", dfe.format(elapsed.doubleValue() / 1000.0));

		// add the time info
		// use a CT date time zone
		DateFormat df = new java.text.SimpleDateFormat("MM/dd hh:mm:ss.S a z");
		TimeZone cdt = TimeZone.getTimeZone("America/Chicago");
		df.setTimeZone(cdt);
		Date dateobj = new Date();
		jo.put("time", df.format(dateobj));

		// add the api name (if set)
		if (null != mAPI && mAPI.length() > 0) {
			jo.put("api", mAPI);
		}

		// add the short message
		addJSONString(jo, "message", mMessage);

		// In this format "time" is overwritten and the API is repeated as "category". The two
		// flags are always written, while empty strings are left out.
		if (this.logdna_format) {
			// add the time info
			// use a CT date time zone
			DateFormat df_logdna = new java.text.SimpleDateFormat("yy-MM-dd hh:mm:ss.S a z");
			TimeZone.getTimeZone("America/Chicago");
			df_logdna.setTimeZone(cdt);
			Date dateobj_logdna = new Date();
			jo.put("time", df_logdna.format(dateobj_logdna));
			if (null != mAPI && mAPI.length() > 0) {
				jo.put("category", mAPI);
			}
			addJSONString(jo, "appname", appName);
			addJSONString(jo, "logSourceCRN", logSourceCRN);
			addJSONString(jo, "loglevel", mLogLevel);
			jo.put("saveServiceCopy", saveServiceCopy);
			jo.put("production", production);
			addJSONString(jo, "region", region);
			addJSONString(jo, "stage", stage);
		}

		// add the user models/settings
		if (null != mRequestedVisualizationsForCanvasSpec) {
			// if we have a RequestedVisualizationsForCanvasSpec then use the modelSpecFull from there
			mModelSpecFull = mRequestedVisualizationsForCanvasSpec.getModelSpecification();
		}

		// A full model spec takes precedence; the plain model spec is used only when none is set.
		if (null != mModelSpecFull) {
			addJSONString(jo, "algorithm", mModelSpecFull.getAlgorithm());
			addJSONString(jo, "caller", mModelSpecFull.getCallerToken());
			addJSONString(jo, "locale", mModelSpecFull.getLocale());
			int idx = 0;
			for (_Input input : mModelSpecFull.getInputs()) {
				String type = input.getType();
				if (null != type && type.length() > 0) {
					// idx only advances for inputs with a type, so keys stay dense: input_0,
					// input_1, even if an untyped input sits between them.
					jo.put("input_" + Integer.toString(idx), type);
					idx++;
				}
			}
		} else if (null != mModelSpec) {
			addJSONString(jo, "algorithm", mModelSpec.getAlgorithm());
			addJSONString(jo, "caller", mModelSpec.getCallerToken());
			addJSONString(jo, "locale", mModelSpec.getLocale());
		}
		addJSONString(jo, "domain", mDomain);

		// add elapsed times (all elapsed time values over 5 seconds)
		addElapsedTimes(jo, 5);

		// add pod name
		addJSONString(jo, "pod", System.getenv("HOSTNAME"));
		
		// add context id (UUID)
		addJSONString(jo, "uuid", mUUId);
		
		// add misc
		if (null != mMisc) {
			Iterator<Map.Entry<String, String>> it = mMisc.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pair = it.next();
				addJSONString(jo, pair.getKey(), pair.getValue());
				// Attributes are drained as they are written, so each one appears in only one log
				// line; getFullMessage and both log methods consume them.
				it.remove();
			}
		}
		return jo;
	}

	/**
	 * return the short message only (call duration, time, API, message, locale, algorithm and inputs)
	 * @return short log message
	 */
	private String createShortLogMessage() {
		JSONObject jo = getShortInfo();
		try {
			return jo.serialize();
		} catch (Exception e) {
			return mMessage;
		}
	}

	/**
	 * create the final log message
	 * @return log message string	
	 */
	private String createLogMessage() {
		JSONObject jo = getShortInfo();
		
		// add the message
		addJSONString(jo, "message", mMessage);
		
		// add the priority
		if (null != mPriority) {
			jo.put("priority", mPriority);
		}
		
		// add error code
		if (null != mErrorCode) {
			jo.put("HTMLStatusCode", mErrorCode);
		}

		// use the requestedVisualizationSpec / requestedVisualizationsForCanvasSpec / requestedVisualizationsSpec if available
		if (null != mRequestedVisualizationSpec) {
			mModelSpecFull = mRequestedVisualizationSpec.getModelSpecification();
			mRequestedItem = mRequestedVisualizationSpec.getRequestedItem();
		}
		if (null != mRequestedVisualizationsSpec) {
			mGlobalFormatOptions = mRequestedVisualizationsSpec.getGlobalFormatOptions();
			mModelSpecFull = mRequestedVisualizationsSpec.getModelSpecification();
			int idx = 0;
			for (_RequestedItem ri : mRequestedVisualizationsSpec.getRequestedItems()) {
				JSONObject items = new JSONObject();
				String suffix = "-" + Integer.toString(idx);
				items.put("requestedID" + suffix , ri.getId());
				addFormatOptions(items , ri.getFormatOptions(), suffix);
				jo.put("requestedItem" + suffix, items);
				idx++;
			}
		}
		// The canvas spec is applied last, so its model spec and global options override those
		// taken from the other request specs. These assignments stay in the fields until reset.
		if (null != mRequestedVisualizationsForCanvasSpec) {
			mGlobalFormatOptions = mRequestedVisualizationsForCanvasSpec.getGlobalFormatOptions();
			mModelSpecFull = mRequestedVisualizationsForCanvasSpec.getModelSpecification();
		}
		
		// add the inputs
		serializeInputs(jo);
		
		if (null != mGlobalFormatOptions) {
			addJSONString(jo, "htmlAssetsRootURL", mGlobalFormatOptions.getHtmlAssetsRootUrl());
			addJSONString(jo, "htmlIncludeMethod", mGlobalFormatOptions.getHtmlIncludeMethod().toString());
			addJSONString(jo, "htmlPageElements", mGlobalFormatOptions.getHtmlPageElements().toString());
			addJSONString(jo, "style", mGlobalFormatOptions.getStyle().toString());
			addJSONString(jo, "defaultVisId", mGlobalFormatOptions.getDefaultVisId());
			jo.put("requireJS", Boolean.toString(mGlobalFormatOptions.getRequireJS()));
			jo.put("isOffline", Boolean.toString(mGlobalFormatOptions.getIsOffline()));
		}				
		if (null != mRequestedItem) {
			addJSONString(jo, "requestedId", mRequestedItem.getId());
			// The requested item's format options replace any set directly with setFormatOptions.
			mFormatOptions = mRequestedItem.getFormatOptions();
		}
		if (null != mFormatOptions) {
			addFormatOptions(jo, mFormatOptions, "");
		}
		// add the stack trace to the log
		addStackTrace(jo);
		
		// add the exception
		addException(jo);
		
		// add the error
		addError(jo);
				
		// attach the failure information if applicable
		if (null != mCode) {
			jo.put("code", mCode);
		}
		if (null != mMoreInfo) {
			jo.put("more_info", mMoreInfo);
		}
		
		if (null != mTargetType) {
			jo.put("target_type", mTargetType);
		}
		
		if (null != mTargetName) {
			jo.put("target_name", mTargetName);
		}
		
		// serialize to a string
		try {
			return jo.serialize();
		} catch (Exception e) {
			return mMessage;
		}
	}

	/**
	 * add the exception information to the JSON object
	 * @param jo JSON object
	 */
	private void addException(JSONObject jo) {
		if (null != mException ) {
			if (null != mException.getMessage()) {
				jo.put(" message", mException.getMessage());
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			mException.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			String lines[] = sStackTrace.split("\\r?\\n");
			if (lines.length > 0) {
				// add the first line to the JSON object as "cause"
				jo.put("cause", lines[0]);
			}
			if (lines.length > 1) {
				int curLine = 2;
				int linesPrinted = 1;
				JSONArray st = new JSONArray();
				if (null != lines[1] && lines[1].length() > 3) {
					// printStackTrace writes frames as a tab, "at" and a space, which substring(4)
					// strips. The first frame is always kept, and later frames only if they
					// mention ".spss." or "controllers.".
					st.add("[1] " + lines[1].substring(4));
				}
				while (linesPrinted < mStackLevels && curLine < lines.length) {
					if (lines[curLine].contains(".spss.") || lines[curLine].contains("controllers.")) {
						linesPrinted++;
						// The label is the raw line index, so numbering can skip, e.g. [1], [5],
						// [9].
						st.add("[" + Integer.toString(curLine) + "] " + lines[curLine].substring(4));
					}
					curLine++;
				}
				jo.put("-stack", st);
			}
		}
	}
	
	/**
	 * add information of an Error to the JSON object
	 * @param jo JSON object
	 */
	private void addError(JSONObject jo) {
		// createLogMessage calls this after addStackTrace and addException, so when both are set
		// the Error's "cause" and "-stack" replace the Exception's, and either replaces the
		// captured thread stack. A non-empty Error message also replaces the log "message" field.
		if (null != mError && null != jo) {
			addJSONString(jo, "message", mError.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			mError.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string
			String lines[] = sStackTrace.split("\\r?\\n");
			if (lines.length > 0) {
				// add the first line to the JSON object as "cause"
				jo.put("cause", lines[0]);
			}
			if (lines.length > 1) {
				int curLine = 2;
				int linesPrinted = 1;
				JSONArray st = new JSONArray();
				if (null != lines[1] && lines[1].length() > 3) {
					st.add("[1] " + lines[1].substring(4));
				}
				while (linesPrinted < mStackLevels && curLine < lines.length) {
					if (lines[curLine].contains(".spss.") || lines[curLine].contains("controllers.")) {
						linesPrinted++;
						st.add("[" + Integer.toString(curLine) + "] " + lines[curLine].substring(4));
					}
					curLine++;
				}
				jo.put("-stack", st);
			}
		}
	}

	/**
	 * return the exception information as a string with the JSON format
	 * @return logged exception information as a JSON formatted string
	 */
	public String getExceptionJsonAsString() {
		// Holds only the exception fields, so this is an empty JSON object when no exception was
		// added.
		JSONObject jo = new JSONObject();
		addException(jo);
		try {
			return jo.serialize();
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	/**
	 * add elapsed times to the JSON object that need at least minSeconds of time to log them
	 * @param jo JSON object
	 * @param minSeconds minimum time in seconds (times below this will not be logged to the JSON object)
	 */
	private void addElapsedTimes(JSONObject jo, int minSeconds) {
		if (null != mElapsedTimes && null != jo) {
			Iterator<Map.Entry<String, Long>> it = mElapsedTimes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Long> pair = it.next();
				Long value = pair.getValue();
				// Only entries closed by setEndTime hold a duration; an open entry still holds its
				// epoch start in milliseconds, far above the one-day cap of 86400000, so it is
				// skipped. Example: 6234 ms with minSeconds 5 is logged as "6.234 s".
				if (value > minSeconds * 1000 && value < 86400000) {
					String key = pair.getKey(); 
					jo.put("elapsed_time_for_" + key , String.format("%4.3f", value.doubleValue()/1000.0) + " s");
				}
				// Every entry is removed whether logged or not, so a timing is reported at most
				// once and open start times are dropped as well.
				it.remove();
			}
		}
	}
	
	public static enum FIELD_TYPE {FIELD, PARAMETER, HEADER};

	/**
	 * set the failure "code"
	 * @param code failure code
	 * @return LogUtils for chaining
	 */
	public LogUtils setFailureCode(String code) {
		mCode = code;
		return this;
	}
	
	/**
	 * get the failure "code"
	 * @return failure code
	 */
	public String getFailureCode() {
		return mCode;
	}

	/**
	 * set the failure "more_info"
	 * @param info failure more_info field
	 * @return LogUtils for chaining
	 */
	public LogUtils setFailureMoreInfo(String info) {
		mMoreInfo = info;
		return this;
	}

	/**
	 * get the the failure "more_info"
	 * @return failure more_info value
	 */
	public String getFailureMoreInfo() {
		return mMoreInfo;
	}

	/**
	 * set the failure "target_type", should be "field", "parameter" or "header"
	 * @param type failure type
	 * @return LogUtils for chaining
	 */
	public LogUtils setFailureTargetType(FIELD_TYPE type) {
		// A null type throws NullPointerException. HEADER and any other value map to "header".
		switch (type) {
		case FIELD:
			mTargetType = "field";
			break;
		case PARAMETER:
			mTargetType = "parameter";
			break;
		default:
			mTargetType = "header";
		}
		return this;
	}
	
	/**
	 * get the failure "target_type", should be "field", "parameter" or "header"
	 * @return failure target_type value
	 */
	public String getFailureTargetType() {
		return mTargetType;
	}
	
	/**
	 * set the failure "targetName", the name of the field, parameter or header in question
	 * @param name failure targetName
	 * @return LogUtils for chaining
	 */
	public LogUtils setFailureTargetName(String name) {
		mTargetName = name;
		return this;
	}
	
	/**
	 * get the failure "targetName", the name of the field, parameter or header in question
	 * @return failure targetName value
	 */
	public String getFailureTargetName() {
		return mTargetName;
	}

	/**
	 * set the UUID for this context
	 * @param uuid uuid of this context
	 * @return LogUtils for chaining
	 */
	public LogUtils setUUID(UUID uuid) {
		// A null UUID leaves the previous id in place.
		if (null != uuid) {
			mUUId = uuid.toString();
		}
		return this;
	}
	
	/**
	 * set the UUID for this context as string
	 * @param uuid uuid of this context
	 * @return LogUtils for chaining
	 */
	public LogUtils setUUID(String uuid) {
		if (null != uuid) {
			mUUId = uuid;
		}
		return this;
	}

	/**
	 * set a start time for operation area (it will be calculated at the end)
	 * @param area name of the log area for which the time is recorded (for integer, use String.valueOf())
	 * @return LogUtils for chaining
	 */
	public LogUtils setStartTime(String area) {
		if (null == mElapsedTimes) {
			mElapsedTimes = new HashMap<String, Long>();
		}
		// Calling this again for the same area restarts its timer.
		mElapsedTimes.put(area, System.currentTimeMillis());
		return this;
	}
	
	/**
	 * set an end time for operation area (only if start time was set)
	 * @param area name of the log area for which the time is recorded (for integer, use String.valueOf())
	 * @return LogUtils for chaining
	 */
	public LogUtils setEndTime(String area) {
		if (null != mElapsedTimes && mElapsedTimes.containsKey(area)) {
			long endTime = System.currentTimeMillis();
			long startTime = mElapsedTimes.get(area);
			// From here the entry holds a duration, not a timestamp. Example: start 1000, end 7500
			// gives 6500 ms, which is logged because it is over 5 s. An area without a start time
			// is ignored.
			mElapsedTimes.put(area, endTime - startTime);
		}
		return this;
	}
}
