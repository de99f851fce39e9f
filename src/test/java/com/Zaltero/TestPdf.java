/*
 * Writes a two-page PDF as plain ASCII text, building the cross-reference table and trailer
 * offsets itself so the file needs no PDF library. Each object's position in the array sets its
 * object number. The xref table records every object's byte offset as it is appended, and
 * startxref points just past the body.
 */
package com.Zaltero;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The PDF the engine and reader tests read, written by hand. */
public final class TestPdf {
	/**
	 * Page 1 (300x400) has a blue box and a link to page 2 (400x300), page 2 a link to a web
	 * address over "Hello"; the outline names both pages, and "Two" has the child "Zebra".
	 */
	public static File twoPages(File file) throws IOException {
		return twoPages(file, true);
	}

	/**
	 * With outline false, the catalog drops /Outlines. Objects 9–11 and 13 are still written, but
	 * nothing refers to them.
	 */
	public static File twoPages(File file, boolean outline) throws IOException {
		Files.write(file.toPath(), twoPagesText(outline ? "/Outlines 9 0 R" : "").getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	private static String twoPagesText(String outline) {
		// Element i becomes object i + 1, and the "n 0 R" references rely on that order, so
		// reordering or inserting objects breaks them.
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R " + outline + " >>",
				"<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 7 0 R >> >> /Contents 5 0 R /Annots [8 0 R] >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 400 300] /Resources << /Font << /F1 7 0 R >> >> /Contents 6 0 R /Annots [12 0 R] >>",
				stream("0 0 1 rg 20 20 100 50 re f BT /F1 24 Tf 40 300 Td (Go to two) Tj ET"),
				stream("BT /F1 24 Tf 40 200 Td (Hello zebra world) Tj ET"),
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Type /Annot /Subtype /Link /Rect [40 290 200 330] /Border [0 0 0] /Dest [4 0 R /Fit] >>",
				"<< /Type /Outlines /First 10 0 R /Last 11 0 R /Count 2 >>",
				"<< /Title (One) /Parent 9 0 R /Next 11 0 R /Dest [3 0 R /Fit] >>",
				"<< /Title (Two) /Parent 9 0 R /Prev 10 0 R /Dest [4 0 R /Fit] /First 13 0 R /Last 13 0 R /Count 1 >>",
				"<< /Type /Annot /Subtype /Link /Rect [40 190 100 230] /Border [0 0 0] /A << /S /URI /URI (http://zebra.example/) >> >>",
				"<< /Title (Zebra) /Parent 11 0 R /Dest [4 0 R /Fit] >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// The subsection starts at object 0 and counts length + 1 entries, including the free
		// entry 0 with generation 65535.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// The offset is taken before the object is appended, so it points at its "n 0 obj"
			// line. Each entry is 20 bytes: ten digits, a space, five digits, a space, "n", a
			// space and a newline.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// pdf.length() is read after the loop and is not changed by the concatenation, so
		// startxref gives the byte where "xref" begins.
		return pdf + xref.toString() + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n"
				+ pdf.length() + "\n%%EOF\n";
	}

	private static String stream(String content) {
		// /Length counts the content characters, which equal bytes in ASCII. The newline before
		// endstream is not counted.
		return "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
	}
}
