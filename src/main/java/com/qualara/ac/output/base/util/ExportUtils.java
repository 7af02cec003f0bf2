package com.qualara.ac.output.base.util;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.BrowserType;
import com.teamdev.jxbrowser.chromium.Callback;
import com.teamdev.jxbrowser.chromium.swing.BrowserView;
import com.teamdev.jxbrowser.chromium.swing.internal.LightWeightWidget;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ExportUtils {
	
	public static byte[] exportVisualizationData (String itemHTML, int width, int height, boolean isChart, String  imageFormat) {

		byte[] imageData = null;
		BufferedImage visImage = getVisualizationImage(itemHTML, width, height, isChart);		
		imageData = imageToByteArray(visImage, imageFormat);
		return imageData;
	}
	
	public static String exportVisualizationImageToHTML (String itemHTML, int width, int height, String title, boolean isChart) {
		
		// HTML export always encodes as JPEG, which matches the data:image/jpg prefix written by
		// writeVisualizationImageDataToHTML.
		byte[] imageData = exportVisualizationData(itemHTML, width, height, isChart, "jpg" );
		return writeVisualizationImageDataToHTML(imageData, title);

	}
	
	public static String writeVisualizationImageDataToHTML(byte[] imageData, String title) {

		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		// The title appears both in element text and in attribute values, so it is escaped once
		// and the result reused.
		String safeTitle = escapeHtml(title);
		printWriter.append("<!DOCTYPE html><html><head><title>" + safeTitle
				+ "</title><meta charset=\"utf-8\"/>");
		// A new random nonce is generated for the style tag on every call.
		printWriter.append("<style nonce=\"" + UUID.randomUUID().toString() + "\" type=\"text/css\">.details{position: absolute;left: -9999px;}");
		printWriter.append(".IELargeImage{display:inline-block;font-family: Arial, Helvetica, sans-serif;font-size: medium;color:#ff0000;font-weight:normal;vertical-align:middle;}");
		printWriter.append("</style></head><body>");

		printWriter.append("<div><img title=\"" + safeTitle + "\" alt=\""
				+ safeTitle + "\" src=\"");
		// use the basic java encoder
		Base64.Encoder encoder = Base64.getEncoder();
		// encode the binary image
		String encodedImage = new String(encoder.encode(imageData));
		StringBuffer bf = new StringBuffer();
		String imageEnc = "data:image/jpg;base64,%s";
		bf.append(String.format(imageEnc, encodedImage));
		String imageAsString = bf.toString();
		printWriter.append(imageAsString);
		// end the img tag
		printWriter.append("\"></div></body></html>");
		printWriter.flush();
		
		return stringWriter.toString();
	}

	// Escapes text placed in HTML element content and attribute values
	private static String escapeHtml(String text) {
		// A null title becomes the text "null", the same as string concatenation would give.
		if (text == null) {
			return "null";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Renders the HTML off-screen and captures it as an image. Blocks for at least one second
	 * because of the two 500 ms pauses. Logs the error and returns null if any step throws.
	 */
	public static BufferedImage getVisualizationImage (String itemHTML, int width, int height, boolean isChart) {

		int viewWidth = 0;
		int viewHeight = 0;
		final String visItemHTML = itemHTML;

		BufferedImage visImage = null;
		viewWidth = width;
		viewHeight= height;
		// size of the browser engine render texture set from height,
		// do not use gpu textures
		final String[] switches = { "--disable-gpu", "--max-texture-size="+viewHeight };
		BrowserPreferences.setChromiumSwitches(switches);

		
		Browser browser = new Browser(BrowserType.LIGHTWEIGHT);
		BrowserView view = new BrowserView(browser);

		int scrollBarSize = 25; // extra room for the scroll bars
		
		// The browser is made 25 pixels larger in each direction than requested, e.g. 800x600
		// becomes 825x625.
		browser.setSize(width + scrollBarSize, height + scrollBarSize);

		// Delay execution briefly to allow the browser view to render
		try {
			Thread.sleep(500);

			/*
			 * Load the HTML and wait until the main frame has finished loading
			 * before working with the browser.
			 */
			Browser.invokeAndWaitFinishLoadingMainFrame(browser, new Callback<Browser>() {
			    @Override
			    public void invoke(Browser browser) {
			        browser.loadHTML(visItemHTML);
			    }
			});
			// hideInteractiveControls() must be defined by the chart page. It is only called after
			// the main frame has finished loading.
			if  (isChart) {
				browser.executeJavaScript("hideInteractiveControls()");
			}
			// Let the render have a chance to process the DOM
			Thread.sleep(500);

			// The first child of the lightweight view holds the rendered frame. It is read before
			// browser.dispose().
			LightWeightWidget lightWeightWidget = (LightWeightWidget) view.getComponent(0);
			visImage = (BufferedImage) lightWeightWidget.getImage();
		} catch (Exception e) {
			LogUtils.getInstance().addException(e)
			.logError();
		} finally {
			browser.dispose();
		}

		return visImage;

	}
	
	/**
	 * Returns null when writing throws, e.g. for a null image. For a format with no writer,
	 * ImageIO.write writes nothing and the result is an empty array.
	 */
	public static byte[] imageToByteArray(BufferedImage bufferedImage,
			String imageFormat) {
		byte[] imageData = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, imageFormat, baos);
			imageData = baos.toByteArray();
		} catch (Exception e) {
			LogUtils.getInstance().addException(e)
			.logError();
		}

		return imageData;
	}


}
