/*
 * Runs R syntax over record data by bridging the analytic framework to an RStatsRecordChannel. The
 * expected call order is: init, which checks the syntax parameter and resolves the R home; then
 * setInputData and setInputContainers, which wrap the input records in a translation cache and
 * pick a PMML-bearing container; then getRecordChannels, which builds and initialises the output
 * channel and reverts its records through the same cache. cancel and release act on that output
 * channel. Static state holds the detected OS, the 32/64-bit folder name and the R engine
 * location, which is located once per JVM and shared by every instance.
 */
package com.qualara.ac.legacy.rstats;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.translators.containers.AFToCFContainerTranslator;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelCacheReverter;
import com.qualara.ac.afcfbridge.translators.records.RecordChannelCacheTranslator;
import com.qualara.ac.afcfbridge.translators.records.cache.TranslationCache;
import com.qualara.ac.legacy.rstats.i18n.Messages;
import com.qualara.ae.componentframework.NativeLibraryLoader;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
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
import com.qualara.utilities.strings.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The R Stats component
 */
public class RStatsComponent implements AnalyticComponent, RecordProducer {
	private static final Logger log = LogManager.getLogger(
		RStatsComponent.class);

	/**
	 * Set by subclass constructors; the base constructor leaves it null, and it is passed to the
	 * execution XML builder in getRecordChannels.
	 */
	protected RStatsComponentDescriptor componentDescriptor = null;
	private ComponentContext context;
	private Parameters parameters;
	/**
	 * Cache-translated view of the first input channel, set by setInputData; it stays null if that
	 * method was never called with data.
	 */
	private RecordChannel inputRecordChannel;
	/**
	 * Shared between setInputData, which translates incoming records through it, and
	 * getRecordChannels, which reverts output records through the same instance.
	 */
	private TranslationCache cache;
	private RStatsRecordChannel outputRecordChannel;
	/**
	 * First container whose entries include a PMML-like entry; it stays null when no containers
	 * were supplied.
	 */
	private ReadableContainer inputContainer = null;

	/**
	 * R home resolved once per JVM by locateEngine; it is read and written inside a lock on the
	 * class.
	 */
	private static volatile String engineLocation = null;
	private static final String LEGACY_APPLICATION_VND_SPSS_PMML_XML =
		"application/vnd.spss.pmml+xml";

	/**
	 * Windows binary sub-folder: "x64" when os.arch contains "64" (for example "amd64"), otherwise
	 * "i386" (for example "x86").
	 */
	private static String BITS_FOLDER;
	/**
	 * Platform key that decides the R executable path and whether r_start gets execute permission.
	 */
	private static String OS;

	static {
		NativeLibraryLoader.load();

		BITS_FOLDER = System.getProperty("os.arch").contains("64") ? "x64" :
			"i386";

		// Default also used when os.name is unrecognised, so an unknown OS is treated as linux
		// after the warning below.
		OS = "linux";

		if (log.isEnabled(Level.DEBUG)) {
			log.debug("os.arc:" + System.getProperty("os.arch"));
		}

		String osName = System.getProperty("os.name");

		if (osName.equals("zLinux")) {
			OS = "zlinux";
		} else if (osName.toLowerCase().contains("windows")) {
			OS = "windows";
		} else if (osName.equals("AIX")) {
			OS = "aix";
		} else if (osName.equals("Linux")) {
			// Linux on PowerPC, for example os.arch "ppc64le", gets its own key, but it follows
			// the same bin/exec/R layout as linux.
			if (System.getProperty("os.arch").toUpperCase().contains("PPC")) {
				OS = "ppc64le";
			} else {
				OS = "linux";
			}
		} else {
			if (log.isEnabled(Level.WARN)) {
				log.warn("Unknown OS: " + osName);
			}
		}

		if (log.isEnabled(Level.DEBUG)) {
			log.debug("Binaries taken for OS " + OS + " full OS name: " +
				osName);
		}
	}

	/**
	 * The default constructor
	 */
	public RStatsComponent() {
		if (log.isEnabled(Level.INFO)) {
			log.info("Load R stats component");
		}
	}

	/**
	 * Cancel the output record channel.
	 */
	public void cancel() {
		// Null until getRecordChannels has run, so cancelling before that is a no-op.
		if (outputRecordChannel != null) {
			outputRecordChannel.cancel();
		}
	}

	/**
	 * Get the {@link Traversable} of record channels of R stats component
	 *
	 * @return the traversable of the output record channel
	 */
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Requires init (context, parameters) and normally setInputData to have run first. The
		// input container is translated to the component-framework form only when one was chosen;
		// otherwise the channel receives null.
		outputRecordChannel = new RStatsRecordChannel(context,
			inputRecordChannel, BridgeHelpers.toCFExecutionXML(parameters,
			componentDescriptor),
			(inputContainer == null) ? null :
			new AFToCFContainerTranslator().translate(inputContainer));

		// The channel must be initialised before it is wrapped, because the reverter reads records
		// from it.
		outputRecordChannel.init();

		// Output records are translated back through the same cache that translated the input, so
		// field mappings match on both sides.
		return AFUtils.toTraversable(
			new RecordChannelCacheReverter().translate(outputRecordChannel,
			cache));
	}

	/**
	 * Get the component descriptor
	 *
	 * @return the descriptor
	 */
	@Override
	public ComponentDescriptor getDescriptor() {
		return componentDescriptor;
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;

		// Fails fast before any engine lookup when the syntax parameter is missing, not a string
		// value, or blank after trimming.
		if (!hasSyntax(parameters)) {
			throw new ComponentException(new LocMsg(Messages.R_SYNTAX_NOT_DEFINED));
		}

		// Copies the parameters into a mutable list so "home" can be added or replaced without
		// changing the caller's Parameters.
		ArrayList<Parameter> array = new ArrayList<Parameter>();
		for (Parameter parameter : parameters) {
			array.add(parameter);
		}

		// The home value is read as a StringParamValue. When it is absent, null or
		// whitespace-only, it is replaced by the engine location found by locateEngine, which may
		// throw if no R installation is found.
		Parameter home = parameters.getParameter("home");

		if (home == null) {
			array.add(Parameter.makeStringParam("home", locateEngine()));
		}
		else if (!home.hasValue() || (home.getValue() == null) ||
			((StringParamValue) home.getValue()).getValue() == null ||
			((StringParamValue) home.getValue()).getValue()
			.trim().isEmpty()) {

			array.remove(home);
			array.add(Parameter.makeStringParam("home", locateEngine()));
		}

		this.parameters = new Parameters(array);

		// On linux and ppc64le the r_start script is made executable on every init. The work
		// inside that method is serialised on the class.
		if (OS.equalsIgnoreCase("linux") || OS.equalsIgnoreCase("ppc64le")) {
			addExePermission2RStart();
		}
	}

	private boolean hasSyntax(Parameters parameters) {
		boolean success = false;

		// Checks the raw string of the parameter, so a value such as "   " counts as no syntax and
		// returns false.
		Parameter syntaxParam = parameters.getParameter("syntax");

		if (syntaxParam != null) {
			ParamValue syntaxValue = syntaxParam.getValue();

			if (syntaxValue != null) {
				if (syntaxValue instanceof StringParamValue) {
					String syntax = ((StringParamValue) syntaxValue).getRawValue();

					if (syntax != null) {
						success = !StringUtils.isEmpty(syntax.trim());
					}
				}
			}
		}

		return success;
	}

	/**
	 * Define the input container (pmml model)
	 *
	 * @param inputContainers - the input container builder
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel>
		inputContainers) {
		if (inputContainers != null) {
			// Only the first container channel is used; further channels in the builder are
			// ignored.
			ContainerChannel cc = inputContainers.build().next();

			ContainerIterator containerIterator = cc.getContainerIterator();

			boolean found = false;

			// Stops at the first container with a matching entry. The lookup order is the current
			// PMML MIME type, the legacy SPSS PMML type, generic "application/xml", and finally an
			// entry named "MAIN".
			while (!found && containerIterator.hasNext()) {
				ReadableContainer container = null;
				try {
					container = containerIterator.next();
					container.open();

					ContainerReadEntry pmmlEntry = container.
						getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.
							getMimeType());

					if (pmmlEntry == null) {
						pmmlEntry = container.getEntryByMimeType(
							LEGACY_APPLICATION_VND_SPSS_PMML_XML);
					}

					if (pmmlEntry == null) {
						pmmlEntry =
							container.getEntryByMimeType("application/xml");
					}

					if (pmmlEntry == null) {
						pmmlEntry = container.getEntry("MAIN");
					}

					if (pmmlEntry != null) {
						inputContainer = container;
						found = true;
					}

				}
				finally {
					// Runs for every inspected container, matched or not, and also when open or an
					// entry lookup throws.
					IOUtils.close(container);
				}
			}

			// Reached only when containers were supplied but none held a matching entry. A null
			// builder skips the lookup and leaves inputContainer null.
			if (!found) {
				throw new ComponentException(new LocMsg(
						Messages.INPUT_PMML_NOT_FOUND));
			}
		}

	}

	/**
	 * Define the input data
	 *
	 * @param inputData - input traversable that generates data for R stats
	 */
	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (inputData != null) {
			// Only the first record channel is used. The cache is sized by that channel's field
			// count, for example 12 fields gives a 12-field cache.
			RecordChannel inputRc = inputData.build().next();

			cache = new TranslationCache(BridgeHelpers.
					getListPrimitiveFieldTranslator(),
					BridgeHelpers.getListFieldFilter(),
					BridgeHelpers.getListPrimitiveValTranslator(),
					inputRc.getDataModel().getFields().getNumberOfFields(),
					true
					);

			inputRecordChannel = new RecordChannelCacheTranslator().
				translate(inputRc, cache);
		}
	}

	/**
	 * Release the record channel
	 */
	@Override
	public void release() {
		// Null-guarded for the same reason as cancel, since the output channel exists only after
		// getRecordChannels.
		if (outputRecordChannel != null) {
			outputRecordChannel.release();
		}
	}

	private static String locateEngine() {
		// The whole lookup runs under the class lock, so concurrent inits search and unzip at most
		// once, and later callers return the cached value.
		synchronized (RStatsComponent.class) {
			if (engineLocation == null) {
				// Candidate R homes are tried in this order: 0 is R_HOME, 1 and 2 are the R.zip/R
				// and archive.R.zip/R folders under the app folder, 3 is HOME from config.ini, and
				// 4 is an on-demand extraction of R.zip.
				File[] parents = new File[5];

				String env = System.getenv("R_HOME");

				if (log.isEnabled(Level.INFO)) {
					log.info(StringUtils.isEmpty(env) ? "R_HOME is not set" :
						"R_HOME points to" + env);
				}

				parents[0] = !StringUtils.isEmpty(env) ? new File(env) : null;

				String strAppFolder = ComponentFrameworkHostingApplication.
					getAppFolder();

				if (!StringUtils.isEmpty(strAppFolder)) {
					File appFolder = new File(strAppFolder);

					File engineFolder = new File(appFolder.getAbsolutePath() +
							File.separator + "R.zip" + File.separator + "R");

					parents[1] = engineFolder;
					if (log.isEnabled(Level.INFO)) {
						log.info("Expected R location in the distributed cache is:" +
							engineFolder.getAbsolutePath());
					}
					File engineFolder2 = new File(appFolder.getAbsolutePath() +
							File.separator + "archive.R.zip" + File.separator + "R");
					parents[2] = engineFolder2;
					if (log.isEnabled(Level.INFO)) {
						log.info("Expected R location 2 in the distributed cache is:" +
							engineFolder2.getAbsolutePath());
					}
				}
				else {
					parents[1] = null;
					parents[2] = null;
					if (log.isEnabled(Level.INFO)) {
						log.info("Expected R location in the distributed cache is not set");
					}
				}

				String extFolder = ComponentFrameworkHostingApplication.
					getExtFolder();

				File config = new File(extFolder + File.separator + "bin" +
						File.separator + "pasw.rstats" + File.separator +
						"config.ini");

				if (log.isEnabled(Level.INFO)) {
					log.info("Expected location of config.ini is:" +
						config.getAbsolutePath());
				}

				if (config.exists()) {
					String home = getRHome(config);

					if (log.isEnabled(Level.INFO)) {
						log.info("config.ini HOME property points to:" + home);
					}

					// An empty or unreadable HOME leaves this slot null, so it is skipped.
					parents[3] = StringUtils.isEmpty(home) ? null :
						new File(home);
				}
				else {
					if (log.isEnabled(Level.INFO)) {
						log.info("Cannot find the config.ini");
					}
				}

				// Called after slots 0 to 3 are filled, while slot 4 is still null; it returns a
				// folder only when none of those candidates exists.
				parents[4] = explodeOnDemand(parents);

				// A candidate wins only if its platform executable exists: bin/exec/R on linux and
				// ppc64le, or bin/<x64|i386>/R.exe on windows. For other OS keys exec stays null,
				// so no candidate can match and the exception below is thrown.
				for (File parent : parents) {
					File exec = null;

					if (OS.equalsIgnoreCase("linux") || OS.
						equalsIgnoreCase("ppc64le")) {
						exec = (parent != null) ? new File(parent,
								"bin" + File.separator + "exec" +
								File.separator + "R") : null;
					}
					else if (OS.equalsIgnoreCase("windows")) {
						exec = (parent != null) ?
							new File(parent, "bin" + File.separator +
								BITS_FOLDER + File.separator +
								"R.exe") : null;
					}

					if (exec != null) {
						if (exec.exists()) {
							// Caches the parent folder, not the executable, so the "home"
							// parameter points at the R installation root.
							engineLocation = parent.getAbsolutePath();
							if (log.isEnabled(Level.INFO)) {
								log.info("Found R Engine at " + engineLocation);
							}

							return engineLocation;
						}
						else {
							if (log.isEnabled(Level.INFO)) {
								log.info(exec.toString() +
									" does not exist or is not accessible");
							}
						}
					}
				}

				throw new ComponentException(new LocMsg(Messages.R_ENGINE_NOT_FOUND));
			}
		}

		return engineLocation;
	}

	/**
	 * Unzips R.zip in the application folder when none of the candidate
	 * locations exists.
	 */
	private static File explodeOnDemand(File[] parents) {
		// Any existing candidate directory, even one without the R executable, prevents
		// extraction.
		for (File parent : parents) {
			if (parent != null && parent.exists()) {
				return null;
			}
		}

		String strAppFolder = ComponentFrameworkHostingApplication.
			getAppFolder();

		if (!StringUtils.isEmpty(strAppFolder)) {
			File appFolder = new File(strAppFolder);

			File engineFile = new File(appFolder.getAbsolutePath() +
					File.separator + "R.zip");

			if (engineFile.exists()) {
				// The archive is unpacked into the app folder itself, and app/R is assumed to be
				// the resulting root; an existing app/R is reused without unzipping again.
				File targetFolder = new File(appFolder.getAbsolutePath());

				File parentFolder = new File(appFolder.getAbsolutePath() +
						File.separator + "R");

				try {
					if (!parentFolder.exists()) {
						if (log.isEnabled(Level.INFO)) {
							log.info("Exploding R.zip at " + targetFolder.
								getAbsolutePath());
						}

						IOUtils.unzip(engineFile, targetFolder);
					}
					else {
						if (log.isEnabled(Level.INFO)) {
							log.info("Reusing R Engine exploded at " + targetFolder.
								getAbsolutePath());
						}

					}

					return parentFolder;
				}
				catch (Exception e) {
					// Unzip failures, and any other failure in this block, surface as an IO-error
					// ComponentException with the cause attached.
					throw new ComponentException(new LocMsg(Messages.IO_ERROR_OCCURED),
						e);
				}
			}
		}

		return null;
	}

	private static void addExePermission2RStart() {
		String extFolder = ComponentFrameworkHostingApplication.getExtFolder();

		File rstart = new File(extFolder + File.separator + "bin" +
				File.separator + "pasw.rstats" + File.separator + "r_start");

		String rstartFullPath = rstart.getAbsolutePath();

		if (log.isEnabled(Level.INFO)) {
			log.info("r_start file path: " + rstartFullPath);
		}

		if (log.isEnabled(Level.INFO)) {
			log.info("Current User: " + System.getProperty("user.name"));
		}

		// Serialised on the class lock so concurrent inits do not run chmod on the same file at
		// the same time.
		synchronized (RStatsComponent.class) {
			if (rstart.exists()) {
				// The sudo attempt comes first; the plain chmod below runs only if the file is
				// still not executable, and the final check just logs the outcome.
				if (!rstart.canExecute()) {
					String[] commands = {
							"sudo", "chmod", "ugo+x", rstartFullPath
						};

					String msg = callExternalCmd(commands);

					if (log.isEnabled(Level.INFO)) {
						log.info("command: sudo chmod ugo+x return msg:" + msg);
					}
				}

				if (!rstart.canExecute()) {
					String[] commands = {
							"chmod", "ugo+x", rstartFullPath
						};

					String msg = callExternalCmd(commands);

					if (log.isEnabled(Level.INFO)) {
						log.info("command: chmod ugo+x return msg:" + msg);
					}
				}

				if (!rstart.canExecute()) {
					if (log.isEnabled(Level.ERROR)) {
						log.error(rstartFullPath + " does not have execute permission!");
					}
				}
				else {
					if (log.isEnabled(Level.INFO)) {
						log.info(rstartFullPath + " has execute permission");
					}

				}
			}
			else {
				if (log.isEnabled(Level.ERROR)) {
					log.error(rstartFullPath + " does not exist!");
				}
			}
		}
	}

	/**
	 * Returns the process's error output decoded as UTF-8. It returns null when starting or
	 * reading fails, because the exception is only logged.
	 */
	private static String callExternalCmd(String[] commands) {
		ProcessBuilder processBuilder = new ProcessBuilder(commands);

		Process process = null;

		String msg = null;
		try {
			process = processBuilder.start();

			byte[] bty = IOUtils.toRawBytes(process.getErrorStream(), 64, true);

			msg = new String(bty, "UTF-8");
		}
		catch (Exception e) {
			if (log.isEnabled(Level.ERROR)) {
				log.error(e);
			}
		}
		finally {
			if (process != null) {
				try {
					// Waits for the command to finish so the permission check that follows sees
					// its effect. An interrupt is swallowed, and the process is destroyed either
					// way.
					process.waitFor();
				}
				catch (InterruptedException e) {

				}

				process.destroy();
			}
		}

		return msg;
	}

	private static String getRHome(File iniFile) {
		String RHome = "";

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(iniFile));

			String line = null;

			// Returns the value of the first line of the form HOME=value, with the key matched
			// case-insensitively but not trimmed. "HOME=/opt/R" gives "/opt/R"; "HOME=" or a value
			// containing "=" does not split into exactly two parts and is skipped. Returns "" when
			// no line matches or reading fails.
			while ((line = reader.readLine()) != null) {
				String[] splits = line.split("=");

				if (splits.length == 2 && splits[0].equalsIgnoreCase("HOME")) {
					RHome = splits[1];
					break;
				}
			}
		}
		catch (IOException e) {
			if (log.isEnabled(Level.ERROR)) {
				log.error("Fail to read R home from config.ini");
			}
		}
		finally {
			IOUtils.close(reader);
		}

		return RHome;
	}
}
