/*
 * Runs an R script once per channel and serves its result from memory. init parses the execution
 * settings first. The first getDataModel or getRecordIterator call then runs run(), which writes
 * the input records, the optional model and a generated script into a temporary folder, starts the
 * R launcher, and reads the result CSV and its column-class file into outputDataModel and
 * outputRecords. Iterators replay that stored list. cancel may come from another thread and shares
 * processLock with the process start, and release deletes the folder.
 */
package com.qualara.ac.legacy.rstats;

import com.qualara.ac.legacy.rstats.i18n.Messages;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.zip.ZipInputStreamReadContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The output records of an R component: its R syntax run by the R engine over the input records.
 * <p>
 * The engine is started through the R extension of the component framework
 * (bin/pasw.rstats/r_start in its extension folder) with the R home of the execution settings.
 * The script sees the input records as the data frame <code>data</code> (one column per input
 * field, NA for a missing value) and, when the component has an input container, the file of its
 * PMML model as <code>modelFile</code>. It gives its result by setting <code>result</code> to a
 * data frame: each row becomes an output record, integer columns integer fields, numeric columns
 * real fields, and all others string fields. A script that fails ends with R's message.
 */
class RStatsRecordChannel implements RecordChannel {
	private static final Logger log = LogManager.getLogger(RStatsRecordChannel.class);

	private final ComponentContext context;
	private final RecordChannel input;
	/**
	 * Execution settings XML; init reads the top-level "syntax" and "home" parameters from it.
	 */
	private final String executionXML;
	/**
	 * Zip bytes of the input container, or null when there is none; when set, run defines
	 * modelFile for the script.
	 */
	private final byte[] inputContainer;
	private String syntax;
	private String home;
	private File workFolder;
	private Process process;
	/**
	 * Guards process and the cancel check around its start.
	 */
	private final Object processLock = new Object();
	/**
	 * Volatile because cancel runs on another thread while run, writeInput and the iterators read
	 * it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Null until a run ends with a result or a cancel; getDataModel uses it as its has-run test,
	 * so after a run that throws, a later call runs the script again.
	 */
	private DataModel outputDataModel;
	private List<DataVal[]> outputRecords;

	RStatsRecordChannel(ComponentContext context, RecordChannel input, String executionXML, byte[] inputContainer) {
		this.context = context;
		this.input = input;
		this.executionXML = executionXML;
		this.inputContainer = inputContainer;
	}

	/**
	 * Reads the R syntax and the R home from the execution settings.
	 */
	void init() {
		try {
			Element execution = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(executionXML))).getDocumentElement();
			// getElementsByTagName matches at any depth, which is why the loop checks each
			// parameter's parent name.
			NodeList parameters = execution.getElementsByTagName("parameter");
			for (int i = 0; i < parameters.getLength(); i++) {
				Element parameter = (Element) parameters.item(i);
				// Only the top-level parameters, not the members of a struct.
				if (!"parameters".equals(parameter.getParentNode().getNodeName())) {
					continue;
				}
				if ("syntax".equals(parameter.getAttribute("name"))) {
					// The syntax keeps its whitespace, while the home is trimmed because it is
					// passed as a process argument.
					syntax = parameter.getTextContent();
				} else if ("home".equals(parameter.getAttribute("name"))) {
					home = parameter.getTextContent().trim();
				}
			}
		} catch (Exception e) {
			throw new ComponentException(new LocMsg(Messages.IO_ERROR_OCCURED, e.getMessage()), e);
		}
	}

	@Override
	public String getName() {
		return "rstats";
	}

	/**
	 * Runs the script, once, and gives the data model of its result.
	 */
	@Override
	public synchronized DataModel getDataModel() {
		// The method is synchronized, so concurrent first callers run the script only once.
		if (outputDataModel == null) {
			run();
		}
		return outputDataModel;
	}

	@Override
	public RecordIterator getRecordIterator() {
		getDataModel();
		// Every iterator starts at zero over the same stored list, so the records can be read any
		// number of times without running R again.
		final List<DataVal[]> records = outputRecords;
		return new RecordIterator() {
			private int next = 0;

			@Override
			public boolean hasNext() {
				// A cancel ends every open iterator at once.
				return !cancelled && next < records.size();
			}

			@Override
			public Record next() {
				final DataVal[] values = records.get(next++);
				return new Record() {
					@Override
					public DataVal getField(int pos) {
						return values[pos];
					}

					@Override
					public int getNumFields() {
						return values.length;
					}
				};
			}

			@Override
			public float getProgress() {
				// Share of records handed out: 3 of 4 gives 0.75, and an empty result counts as
				// done.
				return records.isEmpty() ? 1f : (float) next / records.size();
			}
		};
	}

	/**
	 * Stops a running R process.
	 */
	void cancel() {
		synchronized (processLock) {
			cancelled = true;
			// process is null before the start, in which case the flag alone makes run return an
			// empty result.
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * Removes the files of the run.
	 */
	synchronized void release() {
		if (workFolder != null) {
			// listFiles gives null when the folder cannot be read; only the folder's direct
			// entries are deleted before the folder itself.
			File[] files = workFolder.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			workFolder.delete();
			workFolder = null;
		}
	}

	private void run() {
		try {
			// A new temporary folder per run holds data.csv, model.xml, script.R, the result files
			// and R's output.
			workFolder = Files.createTempDirectory("rstats").toFile();
			File data = new File(workFolder, "data.csv");
			List<Field> fields = writeInput(data);
			StringBuilder script = new StringBuilder();
			// read.csv reads back writeInput's CSV: strings stay character, unquoted NA is
			// missing, names are kept as written, and colClasses fixes each column's type from its
			// field storage (INT to integer, STRING to character, any other storage to numeric).
			script.append("data <- read.csv(").append(rString(data.getPath()))
					.append(", stringsAsFactors = FALSE, na.strings = \"NA\", check.names = FALSE, colClasses = c(");
			for (int i = 0; i < fields.size(); i++) {
				Storage storage = fields.get(i).getStorage();
				script.append(i == 0 ? "" : ", ").append(storage == Storage.STRING ? "\"character\""
						: storage == Storage.INT ? "\"integer\"" : "\"numeric\"");
			}
			script.append("))\n");
			if (inputContainer != null) {
				script.append("modelFile <- ").append(rString(writeModel().getPath())).append("\n");
			}
			// The user syntax runs after data and modelFile are defined and before the result is
			// written.
			script.append(syntax).append("\n");
			File output = new File(workFolder, "result.csv");
			File types = new File(workFolder, "result.types");
			// Exit status 3 marks a missing or non-data-frame result; run maps it to
			// R_RESULT_NOT_FOUND.
			script.append("if (!exists(\"result\") || !is.data.frame(result)) quit(status = 3)\n");
			// na = "" writes missing values as empty unquoted cells, which parseLine turns into
			// null, and qmethod double doubles quotes inside quoted values as parseLine expects;
			// the first line holds the column names.
			script.append("write.table(result, ").append(rString(output.getPath()))
					.append(", sep = \",\", qmethod = \"double\", na = \"\", row.names = FALSE, col.names = TRUE)\n");
			// One R class name per line, in column order; readResult takes the column count and
			// each column's storage from this file.
			script.append("writeLines(vapply(result, function(c) class(c)[1], \"\"), ").append(rString(types.getPath()))
					.append(")\n");
			File scriptFile = new File(workFolder, "script.R");
			Files.write(scriptFile.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));

			File rStart = new File(ComponentFrameworkHostingApplication.getExtFolder() + File.separator + "bin"
					+ File.separator + "pasw.rstats" + File.separator + "r_start");
			// The launcher gets the R home and the script path; its standard output and error go
			// to r.out and r.err in the work folder.
			ProcessBuilder builder = new ProcessBuilder(rStart.getAbsolutePath(), home, scriptFile.getAbsolutePath());
			builder.redirectOutput(new File(workFolder, "r.out"));
			builder.redirectError(new File(workFolder, "r.err"));
			int status;
			// Checking the flag and starting under processLock means a cancel either comes first,
			// so no R process starts, or comes after and finds the process to destroy.
			synchronized (processLock) {
				if (cancelled) {
					outputDataModel = new DataModel();
					outputRecords = new ArrayList<DataVal[]>();
					return;
				}
				process = builder.start();
			}
			// waitFor runs outside the lock so cancel can take it and destroy the process
			// meanwhile.
			status = process.waitFor();
			// A cancel that stopped the script gives an empty result, as a cancel before the start.
			if (cancelled) {
				outputDataModel = new DataModel();
				outputRecords = new ArrayList<DataVal[]>();
				return;
			}
			if (log.isEnabled(Level.DEBUG)) {
				log.debug("R ended with status " + status);
			}
			if (status == 3) {
				throw new ComponentException(new LocMsg(Messages.R_RESULT_NOT_FOUND));
			}
			if (status != 0) {
				// R's error output becomes the message without R's closing line: "Error: object
				// 'x' not found" followed by "Execution halted" gives "Error: object 'x' not
				// found".
				String err = new String(Files.readAllBytes(new File(workFolder, "r.err").toPath()),
						StandardCharsets.UTF_8).replace("Execution halted", "").trim();
				throw new ComponentException(new LocMsg(Messages.R_SCRIPT_FAILED, err));
			}
			readResult(output, types);
		} catch (IOException e) {
			throw new ComponentException(new LocMsg(Messages.IO_ERROR_OCCURED, e.getMessage()), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the InterruptedException cleared, then fails.
			Thread.currentThread().interrupt();
			throw new ComponentException(new LocMsg(Messages.IO_ERROR_OCCURED, e.getMessage()), e);
		}
	}

	/**
	 * Writes the input records as CSV: a header of field names, strings quoted, NA for missing.
	 */
	private List<Field> writeInput(File file) throws IOException {
		// Columns follow the order of the input data model's fields, and record values are taken
		// by the same positions.
		List<Field> fields = new ArrayList<Field>();
		for (Field field : input.getDataModel().getFields()) {
			fields.add(field);
		}
		Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
		try {
			for (int i = 0; i < fields.size(); i++) {
				out.write((i == 0 ? "" : ",") + quote(fields.get(i).getName()));
			}
			out.write("\n");
			RecordIterator records = input.getRecordIterator();
			// A cancel stops the copy early; run then sees the flag before starting R and gives an
			// empty result.
			while (records.hasNext() && !cancelled) {
				Record record = records.next();
				for (int i = 0; i < fields.size(); i++) {
					DataVal value = record.getField(i);
					// A null value gives NA, the string say "hi" gives "say ""hi""", and an
					// integer 5 gives 5.
					String text = value == null || value.isNull() ? "NA"
							: fields.get(i).getStorage() == Storage.STRING ? quote(value.toString())
									: String.valueOf(value.getUnderlyingValue());
					out.write((i == 0 ? "" : ",") + text);
				}
				out.write("\n");
			}
		} finally {
			out.close();
		}
		return fields;
	}

	/**
	 * Writes the PMML entry of the input container to a file.
	 */
	private File writeModel() throws IOException {
		File model = new File(workFolder, "model.xml");
		ReadableContainer container = new ZipInputStreamReadContainer(new ByteArrayInputStream(inputContainer));
		try {
			container.open();
			// Lookup order: the PMML mime type from MimeType, the literal PMML mime type, generic
			// XML, then the entry named MAIN; the first found is copied.
			ContainerReadEntry entry = container.getEntryByMimeType(MimeType.APPLICATION_VND_SPSS_PMML_XML.getMimeType());
			if (entry == null) {
				entry = container.getEntryByMimeType("application/vnd.spss.pmml+xml");
			}
			if (entry == null) {
				entry = container.getEntryByMimeType("application/xml");
			}
			if (entry == null) {
				entry = container.getEntry("MAIN");
			}
			if (entry == null) {
				throw new ComponentException(new LocMsg(Messages.INPUT_PMML_NOT_FOUND));
			}
			InputStream in = entry.getData();
			try {
				Files.copy(in, model.toPath());
			} finally {
				in.close();
			}
		} finally {
			IOUtils.close(container);
		}
		return model;
	}

	private void readResult(File output, File types) throws IOException {
		// The types file sets the column count: each CSV line is split into exactly that many
		// values.
		List<String> classes = Files.readAllLines(types.toPath(), StandardCharsets.UTF_8);
		BufferedReader reader = Files.newBufferedReader(output.toPath(), StandardCharsets.UTF_8);
		try {
			List<String[]> rows = new ArrayList<String[]>();
			String line;
			while ((line = reader.readLine()) != null) {
				rows.add(parseLine(line, classes.size()));
			}
			// The first row is the header of column names.
			String[] names = rows.isEmpty() ? new String[0] : rows.get(0);
			Storage[] storages = new Storage[classes.size()];
			List<Field> fields = new ArrayList<Field>();
			for (int i = 0; i < storages.length; i++) {
				String rClass = classes.get(i);
				// R class integer gives INT, numeric gives REAL, and any other class, such as
				// character, logical or factor, gives STRING; string fields are nominal, the
				// others continuous.
				storages[i] = rClass.equals("integer") ? Storage.INT
						: rClass.equals("numeric") ? Storage.REAL : Storage.STRING;
				fields.add(new Field(names[i], storages[i] == Storage.STRING ? Measure.NOMINAL : Measure.CONTINUOUS,
						storages[i], Role.INPUT));
			}
			List<DataVal[]> records = new ArrayList<DataVal[]>();
			// Starts at 1 to skip the header row.
			for (int r = 1; r < rows.size(); r++) {
				String[] row = rows.get(r);
				DataVal[] values = new DataVal[storages.length];
				for (int i = 0; i < storages.length; i++) {
					String text = row[i];
					if (storages[i] == Storage.INT) {
						values[i] = text == null ? IntVal.makeNull() : new IntVal(Long.parseLong(text));
					} else if (storages[i] == Storage.REAL) {
						// NaN becomes a null value; Inf is rewritten for Double.parseDouble, so
						// "Inf" parses as "Infinity" and "-Inf" as "-Infinity".
						values[i] = text == null || text.equals("NaN") ? RealVal.makeNull()
								: new RealVal(Double.parseDouble(text.replace("Inf", "Infinity")));
					} else {
						values[i] = text == null ? StringVal.makeNull() : new StringVal(text);
					}
				}
				records.add(values);
			}
			// outputDataModel is set last, so it is non-null only once the records are in place.
			outputRecords = records;
			outputDataModel = new DataModel(new Fields(fields.toArray(new Field[0])));
		} finally {
			reader.close();
		}
	}

	/**
	 * Splits a CSV line as R's write.table writes it: a quoted value may hold commas and doubled
	 * quotes, and an empty unquoted value is missing (null).
	 */
	private static String[] parseLine(String line, int size) {
		// Each value is either quoted, read up to its closing quote, or unquoted, read up to the
		// next comma; the pos++ at the end steps over the comma. For example, "a,b",,3 with size 3
		// gives a,b then null then 3; values past size are ignored and absent ones stay null.
		String[] values = new String[size];
		int pos = 0;
		for (int i = 0; i < size; i++) {
			if (pos < line.length() && line.charAt(pos) == '"') {
				StringBuilder value = new StringBuilder();
				pos++;
				while (pos < line.length()) {
					char c = line.charAt(pos++);
					if (c == '"') {
						// A doubled quote inside a quoted value stands for one quote, so "x""y"
						// gives x"y.
						if (pos < line.length() && line.charAt(pos) == '"') {
							value.append('"');
							pos++;
						} else {
							break;
						}
					} else {
						value.append(c);
					}
				}
				values[i] = value.toString();
			} else {
				int end = line.indexOf(',', pos);
				end = end < 0 ? line.length() : end;
				// An empty unquoted cell is a missing value, while a quoted empty string gives "".
				values[i] = end == pos ? null : line.substring(pos, end);
				pos = end;
			}
			pos++;
		}
		return values;
	}

	/**
	 * CSV quoting for writeInput: a"b becomes "a""b".
	 */
	private static String quote(String text) {
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	/**
	 * R string literal for a path: backslashes and quotes are escaped, so C:\tmp\x becomes
	 * "C:\\tmp\\x".
	 */
	private static String rString(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
