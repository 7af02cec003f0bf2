/*
 * Renders a JSON-described table into an RGB image. It first measures every column through a
 * throwaway graphics context, then sizes the image from those widths and the row count. Finally it
 * paints a white background, the bold title, a bold header row and one row per data entry, drawing
 * a line under each. title and cell turn absent entries into empty text, so every row is measured
 * and drawn the same way.
 */
package com.qualara.java_client.core.documents.output.lighttable;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A table of the output viewer, read from its JSON ("title", "columnMeta" the column names,
 * "cells" the rows of values), drawn as an image: the title, then a grid with the column names
 * on top.
 */
public class JsonTableItem
{
	private static final int PAD = 6;
	private final JSONObject mTableJson;

	public JsonTableItem(JSONObject tableJson)
	{
		mTableJson = tableJson;
	}

	public BufferedImage render()
	{
		JSONArray columns = (JSONArray) mTableJson.get("columnMeta"); //$NON-NLS-1$
		JSONArray rows = (JSONArray) mTableJson.get("cells"); //$NON-NLS-1$
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		// Font metrics need a Graphics, and a 1x1 image supplies one before the real image size is
		// known.
		Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fm = measure.getFontMetrics(font);
		FontMetrics boldFm = measure.getFontMetrics(font.deriveFont(Font.BOLD));
		int[] widths = new int[columns.size()];
		for (int c = 0; c < widths.length; c++)
		{
			// A column is as wide as the wider of its bold header and its widest plain cell.
			widths[c] = boldFm.stringWidth(String.valueOf(columns.get(c)));
			for (Object row : rows)
			{
				widths[c] = Math.max(widths[c], fm.stringWidth(cell(row, c)));
			}
		}
		int lineHeight = fm.getHeight() + PAD;
		int width = PAD;
		for (int w : widths)
		{
			// Each column takes its text width plus PAD on both sides, after one leading PAD;
			// widths 40 and 60 give 6 + 52 + 72 = 130.
			width += w + 2 * PAD;
		}
		// The height holds the title slot, the header slot and one slot per row, plus a bottom
		// PAD; 3 rows at lineHeight 21 give 21 * 5 + 6 = 111. The width is never less than the
		// title's.
		BufferedImage image = new BufferedImage(Math.max(width, boldFm.stringWidth(title()) + 2 * PAD),
				lineHeight * (rows.size() + 2) + PAD, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(font.deriveFont(Font.BOLD));
		g.drawString(title(), PAD, fm.getAscent() + PAD / 2);
		for (int r = -1; r < rows.size(); r++)
		{
			// Row -1 is the header. y is the bottom of the row's slot: text sits PAD above it and
			// the rule is drawn on it, so the header ends at two line heights, below the title's
			// slot.
			int y = lineHeight * (r + 3);
			g.setFont(r < 0 ? font.deriveFont(Font.BOLD) : font);
			int x = PAD;
			for (int c = 0; c < widths.length; c++)
			{
				g.drawString(r < 0 ? String.valueOf(columns.get(c)) : cell(rows.get(r), c), x + PAD, y - PAD);
				x += widths[c] + 2 * PAD;
			}
			g.drawLine(PAD, y, x, y);
		}
		g.dispose();
		return image;
	}

	private String title()
	{
		Object t = mTableJson.get("title"); //$NON-NLS-1$
		return t == null ? "" : t.toString(); //$NON-NLS-1$
	}

	private static String cell(Object row, int column)
	{
		JSONArray cells = (JSONArray) row;
		// A row shorter than the column list, or a null entry, gives empty text.
		return column < cells.size() && cells.get(column) != null ? cells.get(column).toString() : ""; //$NON-NLS-1$
	}
}
