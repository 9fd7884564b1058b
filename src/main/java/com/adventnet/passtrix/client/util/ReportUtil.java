package com.adventnet.passtrix.client.util;

import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;

import java.awt.Color;

/**
 * The fonts, colours and the table, cell and spacing helpers of the report PDFs.
 */
public class ReportUtil {

	public static Color border = new Color(0xCCCCCC);
	public static Color borderLight = new Color(0xE5E5E5);
	public static Color titlebg = new Color(0xE8EEF4);
	public static Color graphbg = new Color(0xF6F6F6);

	public static Font titleText = new Font(Font.HELVETICA, 12, Font.BOLD, new Color(0x222222));
	public static Font contentSmallText = new Font(Font.HELVETICA, 8, Font.NORMAL, new Color(0x444444));
	public static Font contentMidText = new Font(Font.HELVETICA, 9, Font.NORMAL, new Color(0x222222));
	public static Font contentWarText = new Font(Font.HELVETICA, 9, Font.BOLD, new Color(0x9C5700));

	/** A table of the columns, as wide as the percentage of the page, with the spacing, padding and border given. */
	public Table getTable(int columns, int widthPercent, float spacing, float padding, float borderWidth, Color borderColor) throws DocumentException {
		Table table = new Table(columns);
		table.setWidth(widthPercent);
		table.setSpacing(spacing);
		table.setPadding(padding);
		table.setBorderWidth(borderWidth);
		table.setBorderColor(borderColor);
		table.setBorder(borderWidth > 0 ? Table.BOX : Table.NO_BORDER);
		return table;
	}

	/** A cell of the phrase on the background; sides is the iText border mask (0 for none). */
	public Cell getCell(Phrase phrase, Color background, Color borderColor, float borderWidth, int sides) throws DocumentException {
		Cell cell = new Cell(phrase);
		cell.setBackgroundColor(background);
		cell.setBorderColor(borderColor);
		cell.setBorderWidth(borderWidth);
		cell.setBorder(sides);
		return cell;
	}

	/** Adds an empty row: a table of the columns with the padding and border given. */
	public void addSpace(Document document, int widthPercent, int columns, float padding, float borderWidth, Color borderColor) throws DocumentException {
		Table table = getTable(columns, widthPercent, 0.0f, padding, borderWidth, borderColor);
		for (int i = 0; i < columns; i++) {
			table.addCell(getCell(new Phrase(" ", contentSmallText), Color.WHITE, borderColor, 0.0f, 0));
		}
		document.add(table);
	}
}
