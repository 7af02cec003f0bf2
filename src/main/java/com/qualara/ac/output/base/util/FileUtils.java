/*
 * Writes text to files and reads files, streams and URIs back as text or bytes.
 * readInputStreamAsText does the reading for both readFileAsText and convertURIContentsToString,
 * and it enforces MAX_FILE_SIZE. Failures are logged through LogUtils or printed, and callers
 * learn of them only from the return value, as null, an empty string or an unchanged buffer,
 * rather than from a thrown exception.
 */
package com.qualara.ac.output.base.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLConnection;

public class FileUtils {

  /**
   * The limit is compared against the number of characters counted per line, not bytes, and the
   * stripped line breaks are not counted.
   */
  public static final int MAX_FILE_SIZE = 100*1000*1000;  // limit file size to 100MB

  /**
   * Creates and returns a text file at the given path, creating parent directories.
   * @param filePath
   * @param text
   * @return
   */
  public static File createTextFile(String filePath, String text) {

    File file = new File(filePath);
    file.getParentFile().mkdirs(); 
    FileWriter stream = null;

    try {
      stream = new FileWriter(file);
      stream.write(text);
      stream.flush();
    } catch (IOException e) {
      // The write error is only printed to standard output, and the File is still returned, so a
      // caller cannot tell a failed write from a good one.
      System.out.println(e.getMessage());
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (Exception e) {}
      }
    }

    return file;
  }
  
    /**
   * Writes the text to the file at the given path in UTF-8.
   */
  public static void createTextFileInUTF8(String filePath, String text) {
      
     	Writer out = null;
		try {
			// Unlike createTextFile, this does not create parent directories, so a missing
			// directory ends in the logged IOException.
			out = new BufferedWriter(new OutputStreamWriter(
			        new FileOutputStream(filePath), "UTF-8"));
	      out.write(text);
	      out.flush();
		}catch (IOException e) {
			LogUtils.getInstance().addException(e).logError("Error writing file " + filePath);
	  } finally {
	      if (out != null) {
	        try {
	        	out.close();
	        } catch (Exception e) {}
	      }
	  	}
  }

	/**
	 * Reads the contents of the file specified and returns it as a String
	 * 
	 * @param file
	 * @return
	 */
	public static String readFileAsText(File file) {

		String xmlText = "";
		FileInputStream input = null;

		try {
			input = new FileInputStream(file);
			// If the file cannot be opened, the caught exception leaves the result as "". If
			// reading fails or the content is too long, readInputStreamAsText returns null, and
			// that null is passed on.
			xmlText = readInputStreamAsText(input);
		} catch (IOException e) {
		}

		return xmlText;
	}
	
	public static byte[] readBinaryFile(File file) {

	    // The buffer is sized from file.length() before the read. On either caught error, this
	    // array is still returned, holding whatever was read so far.
	    byte[] fileData = new byte[(int) file.length()];
	      try(DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
	         dis.readFully(fileData);
	         dis.close();
	      } catch (FileNotFoundException e) {
	  			LogUtils.getInstance().addException(e)
				.logError("Could not find file " + file.getAbsolutePath());
	      } catch (IOException e) {
				LogUtils.getInstance().addException(e)
				.logError("Error reading file " + file.getAbsolutePath());
	      }
	      return fileData;
	    } 
	
	/**
	 * Returns an InputStream as text
	 * 
	 * @param inputStream
	 * @return
	 */
	public static String readInputStreamAsText(InputStream inputStream) {

		String xmlText = "";

		// The try-with-resources closes the caller's stream, so the caller must not reuse it
		// afterwards.
		try (InputStream in = inputStream) {
			InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(reader);
			StringBuffer xmlBuffer = new StringBuffer();
			String item = bufferedReader.readLine();
			int totalBytesRead = 0;
			if (null != item) {
				totalBytesRead = item.length();
				// The length of the next line is added before that line is appended, so the line
				// that takes the total to the limit is never added. Example: with a limit of 10,
				// lines of 6 and 5 characters give a total of 11, the loop stops, and null is
				// returned.
				while ((item != null) && (totalBytesRead < MAX_FILE_SIZE)) {
					xmlBuffer.append(item);
					// Every line gets a newline, so the result ends with "\n" even when the input
					// did not. An empty stream yields "".
					xmlBuffer.append("\n"); // readline strips out
					item = bufferedReader.readLine();
					if (null != item) {
						totalBytesRead += item.length();
					}
				}
			}
			bufferedReader.close(); // release the resources
			// This also catches a first line that alone reaches the limit, since the loop never
			// runs in that case.
			if (totalBytesRead >= MAX_FILE_SIZE) {
				LogUtils.getInstance().setErrorCode(413) // request entity too large
				.setFailureCode("field_too_long")
				.logError("File size exceeds maximum allowed (" + MAX_FILE_SIZE+")");
				return null;
			} else {
				xmlText = xmlBuffer.toString();
			}
		} catch (IOException e) {
			LogUtils.getInstance().addException(e).logError("Error reading input stream");
			return null;
		}

		return xmlText;
	}

	/**
	 * Returns the contents of the URI as text
	 * 
	 * @param name for reporting 
	 * @param uri, the URI to read
	 * @return
	 */
	public static String convertURIContentsToString(String name, URI uri) throws MalformedURLException, IOException {
		String fileContents = null;
		try {
			// toURL throws IllegalArgumentException for a URI that is not absolute, and the second
			// catch handles it.
			URLConnection connection = uri.toURL().openConnection();
            connection.setRequestProperty( 
                    "User-Agent",  "Mozilla/5.0 ( compatible ) "); 
                    connection.setRequestProperty( "Accept", "*/*" ); 
			InputStream uriInput = connection.getInputStream();
			fileContents = readInputStreamAsText(uriInput);

			// An empty body is treated as a failure, the same as a null result from a stream that
			// was too long or could not be read.
			if ( (fileContents == null)
					|| (fileContents.length() == 0) ) {
				LogUtils.getInstance()
						.logError("ERROR [FileUtils]: fileContents for '" + name + "' null");
				return null;
			}

		} catch (java.io.IOException ex) { 
			LogUtils.getInstance().addException(ex)
			.logError("ERROR [FileUtils:convertURIContentsToString()]: Can not find file '" + uri.toString());
		} catch (IllegalArgumentException ex) {
			LogUtils.getInstance().addException(ex).logError("ERROR [FileUtils:convertURIContentsToString()]: Can not find file '"
							+ uri.toString());
		}
		// After either catch, fileContents is still null, because the failing calls come before
		// the assignment.
		return fileContents;
	}

}
