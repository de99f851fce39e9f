/*
 * Calls FPDFDocument, FPDFPage, FPDFBitmap and BookMarkNode directly against the native library in
 * target/native. The tests cover page sizes, rendering into a bitmap block, link actions, the
 * outline, text search, a note saved and read back, and password checks. Before each test, the
 * library path is set, the library is initialised and two.pdf is loaded into doc. After each test,
 * doc is closed and the library destroyed. Every call checked here returns 0 on success and a
 * RESULT_ constant otherwise.
 */
package com.Zaltero.Native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.Zaltero.TestPdf;
import com.Zaltero.bookmarket.BookMarketPlugInTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The PDF engine (the libPDF.so stand-in built into target/native) driven through FPDFDocument and
 * FPDFPage the way ZalteroApplication drives them: load, parse, render into a block, links.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FPDFDocument doc;

	private static FPDFDocument open(File file, String password) {
		FPDFDocument document = new FPDFDocument();
		// A null password opens an unlocked file. Any nonzero result fails at once.
		assertEquals(0, document.StartLoadDocument(file.getPath(), password, null));
		return document;
	}

	/** As loadAndCacheBasePage and AsyncRenderBlock take a page. */
	private static FPDFPage page(FPDFDocument document, int index) {
		FPDFPage page = new FPDFPage();
		assertEquals(0, page.LoadPage(document, index));
		// The annotation count is asked for before parsing, and its result is ignored here.
		page.AnnotGetCount();
		assertEquals(0, page.StartParse(false));
		// Parsing completes inside StartParse, so progress is already 100 on return.
		assertEquals(100, page.GetParseProgress());
		return page;
	}

	@Before
	public void openTwoPages() throws Exception {
		// Points the library path at target/native, with the trailing slash, before the first
		// native call.
		BookMarketPlugInTool.soPath = new File("target/native").getAbsolutePath() + "/";
		File file = TestPdf.twoPages(tmp.newFile("two.pdf"));
		doc = new FPDFDocument();
		// The size passed is 5 << 20, which is 5 × 1,048,576 = 5,242,880.
		assertEquals(0, doc.InitLibrary(5 << 20));
		assertEquals(0, doc.StartLoadDocument(file.getPath(), null, null));
	}

	@After
	public void close() {
		doc.CloseDocument();
		assertEquals(0, doc.DestoryLibrary());
	}

	@Test
	public void pagesRenderWithTheirLinkAndOutline() {
		assertEquals(2, doc.GetPageCount());
		FPDFPage one = page(doc, 0);
		Point size = new Point();
		one.GetPageSize(size);
		// The sizes come straight from the MediaBox entries, [0 0 300 400] and [0 0 400 300].
		assertEquals("(300,400)", size.toString());
		page(doc, 1).GetPageSize(size);
		assertEquals("(400,300)", size.toString());

		// Page 1 shown 600 wide: white paper, and the blue box at x 20-120, y 20-70 (points, y up).
		FPDFBitmap block = new FPDFBitmap();
		// 600 × 800 is page 1 at twice its size, so a point (x, y) lands at pixel (2x, 2(400 −
		// y)).
		assertEquals(0, block.CreateDIB(600, 800, BaseBitmap.FPDFDIB_BGRA, 0, 0));
		assertEquals(0, one.StartRender(block, 0, 0, 600, 800, 0, PDFNativeClass.RenderFlag_ANNOT, null, 0));
		int[] pixels = new int[600 * 800];
		assertEquals(0, block.GetIntRGBData(pixels, 0, -1));
		assertEquals(0xffffffff, pixels[0]);
		// The box spans points x 20–120 and y 20–70, which is pixels x 40–240 and rows 660–760.
		// The pixel at x 100, row 700 is therefore blue, and it sits at index 700 × 600 + 100.
		assertEquals(0xff0000ff, pixels[700 * 600 + 100]);
		int[] part = new int[2 * 2];
		// A 2×2 read starting at (99, 699) puts pixel (100, 700) at index 3, the same blue pixel.
		assertEquals(0, PDFNativeClass.CreateNativeHandle().GetDibPartDataAsArray(block.mBitmapAddress, part, 99, 699, 2, 2));
		assertEquals(0xff0000ff, part[3]);
		assertEquals(0, block.DestroyDIB());

		// The link over "Go to two" leads to page 2, and answers at its place on the shown page.
		assertEquals(1, one.linkAreas.size());
		int action = one.linkAreas.get(0).actionAddress;
		Point type = doc.ActionGetTypeAndSize(action);
		assertEquals(PDFNativeClass.Action_DestType_PAGE, type.x);
		assertEquals(1, doc.ActionGetIntData(action, type.x, PDFNativeClass.Action_DataType_PageIndex, type.y));
		// The link rectangle [40 290 200 330] becomes pixels x 80–400 and rows 140–220 at 600 ×
		// 800. So (200, 180) hits the link, and (200, 400) returns 0.
		assertEquals(0, one.ConvertLinkToDeviceCoordinate(600, 800));
		assertEquals(action, one.GetPointLinkAction(200, 180));
		assertEquals(0, one.GetPointLinkAction(200, 400));

		BookMarkNode first = BookMarkNode.CreateFromParentBookMark(doc, null);
		BookMarkNode second = BookMarkNode.CreateFromSiblingBookMark(doc, first);
		assertEquals("One", first.getBookMarkTitle(doc));
		assertEquals(0, first.getBookMarkDestPage(doc));
		assertEquals("Two", second.getBookMarkTitle(doc));
		assertEquals(1, second.getBookMarkDestPage(doc));
		assertFalse(first.hasChild(doc));
		// "Two" is the last top-level entry, so asking for its next sibling gives null.
		assertNull(BookMarkNode.CreateFromSiblingBookMark(doc, second));
	}

	@Test
	public void aWordIsFoundOnPageTwoWithItsRectangle() {
		FPDFPage two = page(doc, 1);
		// MATCHCASE misses because the page text is lower case. Flags of 0 ignore case and find
		// the one hit.
		assertEquals(PDFNativeClass.RESULT_NOTFOUND, two.FindFrom("ZEBRA", PDFNativeClass.MATCHCASE, 0));
		assertEquals(0, two.FindFrom("ZEBRA", 0, 0));
		assertEquals(1, two.CountFoundRect());
		Rectangle found = new Rectangle();
		assertEquals(0, two.GetFoundRect(0, found));
		assertEquals(new Rectangle(101, 217, 161, 195).toString(), found.toString());
		assertEquals(PDFNativeClass.RESULT_NOTFOUND, two.FindNext());
		assertEquals(PDFNativeClass.RESULT_NOTFOUND, page(doc, 0).FindFrom("zebra", 0, 0));
	}

	@Test
	public void aSavedNoteIsReadBackAfterReopening() {
		FPDFPage two = page(doc, 1);
		// The note rectangle runs x 300–320 and y 230–250, so the later point (310, 240) falls
		// inside it.
		assertEquals(0, two.AnnotRTAddNote("Reader", "Remember the zebra", 0xffff0000, 80, new Rectangle(300, 250, 320, 230)));
		File saved = new File(tmp.getRoot(), "noted.pdf");
		assertEquals(0, doc.SaveDocument(saved.getPath(), 0, false));
		// The page is closed only after the save, and the file is then read back through a
		// separate FPDFDocument.
		assertEquals(0, two.ClosePage());

		FPDFDocument reopened = open(saved, null);
		FPDFPage noted = page(reopened, 1);
		Reciever type = new Reciever();
		assertEquals(1, noted.AnnotGetCount());
		assertEquals(0, noted.AnnotGetIntInfo(0, PDFNativeClass.ANNOTINFO_TYPE, type));
		assertEquals(PDFNativeClass.ANNOT_NOTE, type.mRecieveValue);
		assertEquals("Remember the zebra", noted.AnnotGetStringInfo(0, PDFNativeClass.ANNOTINFO_CONTENTS));
		assertEquals("Reader", noted.AnnotGetStringInfo(0, PDFNativeClass.ANNOTINFO_AUTHOR));
		assertEquals(0, noted.AnnotGetIndexAtPoint(310, 240));
		noted.ClosePage();
		reopened.CloseDocument();
	}

	@Test
	public void theWrongPasswordIsRefused() throws Exception {
		File locked = new File(tmp.getRoot(), "locked.pdf");
		try (InputStream in = getClass().getResourceAsStream("locked.pdf")) {
			Files.copy(in, locked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertEquals(PDFNativeClass.RESULT_PASSWORD, new FPDFDocument().StartLoadDocument(locked.getPath(), "wrong", null));
		// A null password is refused like a wrong one. Only the right password opens the two
		// pages.
		assertEquals(PDFNativeClass.RESULT_PASSWORD, new FPDFDocument().StartLoadDocument(locked.getPath(), null, null));
		FPDFDocument unlocked = open(locked, "secret");
		assertEquals(2, unlocked.GetPageCount());
		unlocked.CloseDocument();
	}
}
