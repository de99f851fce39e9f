/*
 * Synchronizes per-book reading data (notes, highlights, bookmarks and reading position) with a
 * server by POSTing hand-built XML and parsing the XML reply. Upload reads each book's notes,
 * highlights and bookmarks from SharedPreferences files named after its save path, plus its read
 * indices, and sends them as an uploadList. Download sends a downloadList of product ids with
 * three flags; the reply is parsed by xmlPullResolving, which rewrites those same preference files
 * and the Book_INF row for each known product id. The three flags passed to the constructor pick
 * which kinds of data go both ways. The token and account are read once in the constructor, and
 * each parsed reply overwrites two static fields shared by every instance.
 */
package com.Zaltero.bookmarket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;

import com.Zaltero.bookmarket.BookMarketDBHelper;
import com.Zaltero.bookmarket.ContentInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SynchroUtil {
    /**
     * Sent as the reqCode of the request header. These fields are public, static and mutable, so a
     * change affects every later request from any instance.
     */
    public static String UploadReqCode = "xhrd00000000";
    public static String DownloadReqCode = "XHRD00000000";
    //服务器端口地址  
    private static String UploadUrl = System.getProperty("zaltero.sync.upload", "");// 同步上传信息           
    private static String DownloadUrl = System.getProperty("zaltero.sync.download", "");//同步下载信息   

    /**
     * Both codes are static and set from whatever reqCode and rspCode the last parsed reply held;
     * mResponseCode is also set to null before a non-200 status throws.
     */
    public static String mRequestCode = null;//请求编码    
    public static String mResponseCode = null;//返回编码  

    private Context mContext;
    /**
     * The constructor always overwrites these defaults.
     */
    private boolean mIsLoadAnnot = true;
    private boolean mIsLoadBookmark = true;
    private boolean mIsLoadReadrecord = true;

    SharedPreferences mSharedPreferences = null;
    private String mTokenId;
    private String mUsrAcct;

    //Test下载
    private String testDownloadXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>"
            + "<rspHeader><reqCode>XHRD00000000</reqCode><rspCode>00000000</rspCode><rspDesc>成功</rspDesc>"
            + "<rspTime>2012-09-06 12:00:00</rspTime><usrAcct>v8_0000000000</usrAcct></rspHeader>"
            + "<downloadList><downloadInfo><productId>2439681</productId>"
            + "<notationList><notationInfo><notationType>0</notationType>"
            + "<notationContent>Test</notationContent><notationPage>3</notationPage>"
            + "<notationTime>2012-09-27 09:30:12</notationTime>"
            + "<notationBBox><left>27681.0</left><bottom>49640.0</bottom><right>28681.0</right><top>50640.0</top></notationBBox></notationInfo>"
            + "<notationInfo><notationType>1</notationType><notationColor>#888888</notationColor><notationOpacity>0.8</notationOpacity>"
            + "<notationPage>1</notationPage><notationTime>2012-09-26 09:17:43</notationTime>"
            + "<notationBBox></notationBBox><quadBoxList><quadBox><left>15605.0</left><bottom>53425.0</bottom><right>50519.0</right><top>54548.0</top></quadBox>"
            + "<quadBox><left>9057.0</left><bottom>51865.0</bottom><right>20931.0</right><top>52909.0</top></quadBox>"
            + "<quadBox><left>11145.0</left><bottom>50305.0</bottom><right>50451.0</right><top>51428.0</top></quadBox>"
            + "<quadBox><left>9049.0</left><bottom>48745.0</bottom><right>50177.0</right><top>49889.0</top></quadBox>"
            + "<quadBox><left>9037.0</left><bottom>47185.0</bottom><right>23647.0</right><top>48229.0</top></quadBox></quadBoxList></notationInfo>"
            + "<notationInfo><notationType>1</notationType><notationColor>#888888</notationColor><notationOpacity>0.8</notationOpacity>"
            + "<notationPage>3</notationPage><notationTime>2012-09-26 10:23:15</notationTime>"
            + "<notationBBox></notationBBox><quadBoxList>"
            + "<quadBox><left>12667.0</left><bottom>34398.0</bottom><right>21179.0</right><top>35489.0</top></quadBox>"
            + "<quadBox><left>9349.0</left><bottom>32838.0</bottom><right>25100.0</right><top>33929.0</top></quadBox>"
            + "<quadBox><left>9349.0</left><bottom>31278.0</bottom><right>36630.0</right><top>32369.0</top></quadBox>"
            + "<quadBox><left>37038.0</left><bottom>31067.0</bottom><right>39320.0</right><top>32267.0</top></quadBox>"
            + "<quadBox><left>39696.0</left><bottom>31278.0</bottom><right>41430.0</right><top>32369.0</top></quadBox>"
            + "<quadBox><left>41824.0</left><bottom>31067.0</bottom><right>45325.0</right><top>32267.0</top></quadBox>"
            + "<quadBox><left>9049.0</left><bottom>29718.0</bottom><right>18467.0</right><top>30809.0</top></quadBox></quadBoxList></notationInfo></notationList>"
            + "<readRecordInfo><currentPage>3</currentPage><totalPage>31</totalPage></readRecordInfo><bookmarkList>"
            + "<bookmarkInfo><bookmarkTime>2012-09-26 04:11:05</bookmarkTime><bookmarkPage>3</bookmarkPage><bookmarkName>abc</bookmarkName></bookmarkInfo>"
            + "<bookmarkInfo><bookmarkTime>2012-09-26 HH:12:02</bookmarkTime><bookmarkPage>3</bookmarkPage><bookmarkName>yi</bookmarkName></bookmarkInfo></bookmarkList></downloadInfo>"
            + "</downloadList>"
            + "</XHRDBOSS>";

    /**
     * Only the values are used; the keys are ignored. The constructor stores the caller's map
     * reference, so changes made to that map before Upload or Download are seen.
     */
    private Map<Integer, ContentInfo> mSynchroBooks = new HashMap<Integer, ContentInfo>();

    /**
     * The token and account fall back to "0" when the "xhrd_sharepre" file lacks them; they are
     * fixed for the life of this object.
     */
    public SynchroUtil(Context context, Map<Integer, ContentInfo> contentinfolist, boolean isloadannot, boolean isloadbookmark, boolean isloadreadrecord) {
        this.mSynchroBooks = contentinfolist;
        this.mContext = context;
        this.mIsLoadAnnot = isloadannot;
        this.mIsLoadBookmark = isloadbookmark;
        this.mIsLoadReadrecord = isloadreadrecord;

        mSharedPreferences = mContext.getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
        mTokenId = mSharedPreferences.getString("tokenId", "0");
        mUsrAcct = mSharedPreferences.getString("userAcct", "0");
    }

    /**
     * The reply to an upload goes through the same parser as a download, so its reqCode and
     * rspCode update the static fields, and any downloadInfo it contains would be applied locally.
     */
    public void Upload() throws Exception {
        getHttpResponse(UploadUrl, mGetUploadReqXml());
    }

    /**
     * Throws on a non-200 status or any network or parse failure; local data changed before a
     * failure stays changed.
     */
    public void Download() throws Exception {
        getHttpResponse(DownloadUrl, mGetDownloadReqXml());
    }

    //上传信息
    private String mGetUploadReqXml() {
        // Wraps one uploadInfo per non-null map value in the request header; an empty map still
        // yields an empty uploadList element. Book order follows the map's iteration order.
        StringBuilder UploadXml = new StringBuilder();
        UploadXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        UploadXml.append("<XHRDBOSS>");
        UploadXml.append("<reqHeader>");
        UploadXml.append("<reqCode>" + UploadReqCode + "</reqCode>");
        UploadXml.append("<tokenId>" + mTokenId + "</tokenId>");
        UploadXml.append("<usrAcct>" + mUsrAcct + "</usrAcct>");
        UploadXml.append("</reqHeader>");
        UploadXml.append("<uploadList>");
        for (Map.Entry<Integer, ContentInfo> mSynchroBook : mSynchroBooks.entrySet()) {
            ContentInfo contentInfo = mSynchroBook.getValue();
            if (contentInfo != null)
                UploadXml.append(mGetUploadXmlForOne(contentInfo));
        }
        UploadXml.append("</uploadList>");
        UploadXml.append("</XHRDBOSS>");
        return UploadXml.toString();
    }

    /**
     * Builds one book's uploadInfo; each section appears only when its flag is set. The preference
     * file names are the save path with every '/' turned into '_', and must match the names
     * xmlPullResolving derives from Book_Address, or uploaded and downloaded data land in
     * different files.
     */
    private String mGetUploadXmlForOne(ContentInfo contentInfo) {
        StringBuilder UploadXmlForOne = new StringBuilder();
        UploadXmlForOne.append("<uploadInfo>");
        UploadXmlForOne.append("<productId>" + contentInfo.getProductId() + "</productId>");

        SharedPreferences spBookNote = null;
        if (mIsLoadAnnot) {
            UploadXmlForOne.append("<notationList>");
            // For example, a save path "/sdcard/a.pdf" gives the file "_sdcard_a.pdf_Note".
            String spBookNoteName = contentInfo.getmSavePath().replace("/", "_") + "_Note";
            spBookNote = mContext.getSharedPreferences(spBookNoteName, Context.MODE_PRIVATE);
            // Notes are stored as numbered keys 0..noteCount-1; a missing key yields its default
            // rather than skipping the entry.
            int BookNoteCount = spBookNote.getInt("noteCount", 0);
            String NoteContent = "";
            int NotePage = 0;
            String NoteTime = "";
            String BBox = "";
            // With a count of zero, notationList is still sent, just empty.
            if (BookNoteCount > 0) {
                for (int i = 0; i < BookNoteCount; ++i) {
                    NoteTime = spBookNote.getString("noteTime" + i, "");
                    NotePage = spBookNote.getInt("noteIndex" + i, 0);
                    NoteContent = spBookNote.getString("noteContent" + i, "");
                    BBox = spBookNote.getString("noteBbox" + i, "");

                    UploadXmlForOne.append("<notationInfo>");
                    UploadXmlForOne.append("<notationType>0</notationType>");
                    // Only the note text is escaped; the time and box go in as-is because the box
                    // value is already an XML fragment, as stored by the parser.
                    UploadXmlForOne.append("<notationContent>" + escapeXml(NoteContent) + "</notationContent>");
                    UploadXmlForOne.append("<notationPage>" + NotePage + "</notationPage>");
                    UploadXmlForOne.append("<notationTime>" + NoteTime + "</notationTime>");
                    UploadXmlForOne.append("<notationBBox>" + BBox + "</notationBBox>");
                    UploadXmlForOne.append("</notationInfo>");
                }
            }

            String spBookHighlightName = contentInfo.getmSavePath().replace("/", "_") + "_Highlight";
            SharedPreferences spBookHighlight = mContext.getSharedPreferences(spBookHighlightName, Context.MODE_PRIVATE);
            int HighlightCount = spBookHighlight.getInt("highlightCount", 0);
            String HighlightTime = "";
            int HighlightPage = 0;
            float HighlightOpacity = 0.0f;
            String HighlightBboxs = "";
            int HighlightColor = 0;
            if (HighlightCount > 0) {
                for (int i = 0; i < HighlightCount; ++i) {
                    HighlightTime = spBookHighlight.getString("highlightTime" + i, "");
                    HighlightPage = spBookHighlight.getInt("highlightIndex" + i, 0);
                    // Opacity is kept as an integer percent and sent as a fraction: 80 -> 0.8. The
                    // parser converts back by multiplying by 100.
                    HighlightOpacity = spBookHighlight.getInt("highlightOpacity" + i, 80) / 100.0f;
                    HighlightBboxs = spBookHighlight.getString("highlightBboxs" + i, "");
                    HighlightColor = spBookHighlight.getInt("highlightColor" + i, 0xff888888);
                    // Only the low 24 bits are sent as six hex digits and the alpha byte is
                    // dropped, e.g. 0xff888888 -> "#888888".
                    String HighlightColorStr = String.format("#%06X", HighlightColor & 0xFFFFFF);

                    UploadXmlForOne.append("<notationInfo>");
                    UploadXmlForOne.append("<notationType>1</notationType>");
                    UploadXmlForOne.append("<notationColor>" + HighlightColorStr + "</notationColor>");
                    UploadXmlForOne.append("<notationOpacity>" + HighlightOpacity + "</notationOpacity>");
                    UploadXmlForOne.append("<notationPage>" + HighlightPage + "</notationPage>");
                    UploadXmlForOne.append("<notationTime>" + HighlightTime + "</notationTime>");
                    UploadXmlForOne.append("<notationBBox></notationBBox>");
                    // highlightBboxs already holds a run of quadBox elements, so it is wrapped
                    // directly in quadBoxList.
                    UploadXmlForOne.append("<quadBoxList>" + HighlightBboxs + "</quadBoxList>");
                    UploadXmlForOne.append("</notationInfo>");
                }
            }
            UploadXmlForOne.append("</notationList>");
        }

        if (mIsLoadReadrecord) {
            UploadXmlForOne.append("<readRecordInfo>");
            // The local read index is zero-based and the server's page is one-based: index 2 is
            // sent as currentPage 3. The parser subtracts 1 on the way back.
            UploadXmlForOne.append("<currentPage>" + (contentInfo.getmReadIndex() + 1) + "</currentPage>");
            UploadXmlForOne.append("<totalPage>" + contentInfo.getmTotalIndex() + "</totalPage>");
            UploadXmlForOne.append("</readRecordInfo>");
        }

        if (mIsLoadBookmark) {
            // The bookmark file uses the bare converted path with no suffix.
            String spBookMarkName = contentInfo.getmSavePath().replace("/", "_");
            SharedPreferences spBookMark = mContext.getSharedPreferences(spBookMarkName, Context.MODE_PRIVATE);
            // curIndex serves as the bookmark count; the parser writes the same value to it after
            // a download.
            int BookMarkCount = spBookMark.getInt("curIndex", 0);
            String BookMarkName = "";
            String BookMarkTime = "";
            String BookMarkPage = "";
            // Unlike notationList, bookmarkList is left out entirely when there are no bookmarks.
            if (BookMarkCount != 0)
                UploadXmlForOne.append("<bookmarkList>");

            for (int i = 0; i < BookMarkCount; ++i) {
                UploadXmlForOne.append("<bookmarkInfo>");

                BookMarkName = spBookMark.getString("BookMark_Name" + i, "");
                BookMarkTime = spBookMark.getString("BookMark_Time" + i, "");
                // Pages are stored as zero-based strings and sent one-based, e.g. "4" -> "5"; a
                // non-numeric value makes parseInt throw and the whole upload fails.
                BookMarkPage = spBookMark.getString("BookMark_Page" + i, 0 + "");
                BookMarkPage = Integer.parseInt(BookMarkPage) + 1 + "";  //+1
                UploadXmlForOne.append("<bookmarkTime>" + BookMarkTime + "</bookmarkTime>");
                UploadXmlForOne.append("<bookmarkPage>" + BookMarkPage + "</bookmarkPage>");
                UploadXmlForOne.append("<bookmarkName>" + escapeXml(BookMarkName) + "</bookmarkName>");

                UploadXmlForOne.append("</bookmarkInfo>");
            }
            if (BookMarkCount != 0)
                UploadXmlForOne.append("</bookmarkList>");
        }

        UploadXmlForOne.append("</uploadInfo>");
        return UploadXmlForOne.toString();
    }

    // Escapes user text so that it can be placed inside an XML element
    private static String escapeXml(String text) {
        // Null passes through unchanged.
        if (text == null) {
            return null;
        }
        // '&' is replaced first so the entities added by the later replacements are not escaped
        // again: "a<b&c" -> "a&lt;b&amp;c". Quotes are left alone, which is enough inside element
        // text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    //下载信息
    private String mGetDownloadReqXml() {
        // Each flag is sent as "1" or "0"; the same three values go into every book's
        // downloadInfo.
        String downloadAnnot = "";
        String downloadReadrecord = "";
        String downloadbookmark = "";
        if (mIsLoadAnnot) {
            downloadAnnot = "1";
        } else {
            downloadAnnot = "0";
        }

        if (mIsLoadReadrecord) {
            downloadReadrecord = "1";
        } else {
            downloadReadrecord = "0";
        }

        if (mIsLoadBookmark) {
            downloadbookmark = "1";
        } else {
            downloadbookmark = "0";
        }

        // The request carries only product ids and flags; no local data is sent on download.
        StringBuilder DownloadXml = new StringBuilder();
        DownloadXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        DownloadXml.append("<XHRDBOSS>");
        DownloadXml.append("<reqHeader>");
        DownloadXml.append("<reqCode>" + DownloadReqCode + "</reqCode>");
        DownloadXml.append("<tokenId>" + mTokenId + "</tokenId>");
        DownloadXml.append("<usrAcct>" + mUsrAcct + "</usrAcct>");
        DownloadXml.append("</reqHeader>");
        DownloadXml.append("<downloadList>");
        for (Map.Entry<Integer, ContentInfo> mSynchroBook : mSynchroBooks.entrySet()) {
            ContentInfo contentInfo = mSynchroBook.getValue();
            if (contentInfo != null) {
                DownloadXml.append("<downloadInfo>");
                DownloadXml.append("<productId>" + contentInfo.getProductId() + "</productId>");
                DownloadXml.append("<downloadAnnot>" + downloadAnnot + "</downloadAnnot>");
                DownloadXml.append("<downloadReadrecord>" + downloadReadrecord + "</downloadReadrecord>");
                DownloadXml.append("<downloadbookmark>" + downloadbookmark + "</downloadbookmark>");
                DownloadXml.append("</downloadInfo>");
            }
        }
        DownloadXml.append("</downloadList>");
        DownloadXml.append("</XHRDBOSS>");

        return DownloadXml.toString();
    }

    /**
     * Sends requestXml as a POST body and, on HTTP 200, turns the reply into a string with
     * HttpUtil.responseFromInputStream and parses it. Any other status throws an IOException such
     * as "HTTP 500". Only a read timeout of 5000 ms is set here.
     */
    private void getHttpResponse(String requestUrl, String requestXml) throws Exception {
        URL url = new URL(requestUrl);
        // Content-Length must count bytes, not characters, so it is taken from this encoded array.
        byte[] data = requestXml.getBytes();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);// 允许输入流                                                         
        conn.setDoOutput(true);// 允许输出流                                                
        conn.setRequestMethod("POST"); // 请求方式                                           
        conn.setReadTimeout(5000);// 设置读取超时为5秒                                
        conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");// 设置请求体的类型是文本类型
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));// 设置请求体的长度

        try {
            // The body is written and closed before getResponseCode, which is what sends the
            // request and waits for the reply.
            OutputStream outStream = conn.getOutputStream();// 获得输出流，向服务器写入数据
            outStream.write(data);
            outStream.flush();
            outStream.close();

            // 判断请求响应码是否为200
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 获得响应信息
                InputStream inStream = conn.getInputStream();
                try {
                    // Parsing runs inside the try so the stream is closed even when parsing
                    // throws; that exception then propagates out of Upload or Download.
                    String responseStr = HttpUtil.responseFromInputStream(inStream);
                    xmlPullResolving(responseStr);
                } finally {
                    inStream.close();
                }
            } else {
                mResponseCode = null;
                throw new IOException("HTTP " + conn.getResponseCode());
            }
        } finally {
            // Runs on success and on every failure path.
            conn.disconnect();
        }
    }

    /**
     * Walks the reply in one pass, keeping per-book state between events. Each productId start tag
     * resets the counters i (bookmarks), note and highlight and binds three editors to that book's
     * bookmark, note and highlight files. Notation fields are written under index note or
     * highlight depending on the notationType last read, so notationType must come before the
     * other fields of its notationInfo. Counters advance only at closing tags, so every field of
     * one entry shares one index.
     */
    private void xmlPullResolving(String xmlStr) throws Exception {
        int i = 0;
        int note = 0;
        int highlight = 0;
        String productId = "";
        String currentPage = "";
        String totalPage = "";
        String notationType = "";
        // Collects a box's coordinate elements as XML text, which becomes the stored noteBbox or
        // highlightBboxs value.
        StringBuffer natatonBBox = null;

        SharedPreferences.Editor mEditor = null;
        SharedPreferences.Editor mNoteEditor = null;
        SharedPreferences.Editor mHighlightEditor = null;

        XmlPullParserFactory pullParseFac;
        pullParseFac = XmlPullParserFactory.newInstance();
        XmlPullParser pullParser;
        pullParser = pullParseFac.newPullParser();
        InputStream bin = new ByteArrayInputStream(xmlStr.getBytes());
        InputStreamReader in;
        in = new InputStreamReader(bin);
        pullParser.setInput(in);
        //get the event type(start document/start tag...) [EVENT TYPE]
        int eventType = pullParser.getEventType();
        //document end
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // For text and document events getName returns null, but only the tag cases use it.
            String nodeName = pullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("reqCode".equals(nodeName)) {
                        mRequestCode = pullParser.nextText();
                    } else if ("rspCode".equals(nodeName)) {
                        mResponseCode = pullParser.nextText();
                    } else if ("productId".equals(nodeName)) {
                        productId = pullParser.nextText();
                        // Each book's lists are numbered from 0 again.
                        i = note = highlight = 0;
                        BookMarketDBHelper mBookMarketDBHelper = new BookMarketDBHelper(mContext);
                        mBookMarketDBHelper.open();
                        // Finds the book's file path by product id; its converted form names the
                        // three preference files, the same way the upload side uses the save path.
                        Cursor mCursor = mBookMarketDBHelper.fetchNiceData("Book_INF", new String[]{"Book_Address"}, " Book_ProductId = ? ", new String[]{productId}, null, null, null);
                        // Only the first matching row is used.
                        if (mCursor.moveToFirst()) {
                            String msharedName = mCursor.getString(0).replace("/", "_");
                            SharedPreferences mshared = mContext.getSharedPreferences(msharedName, Context.MODE_PRIVATE);
                            SharedPreferences mNoteShared = mContext.getSharedPreferences(msharedName + "_Note", Context.MODE_PRIVATE);
                            SharedPreferences mHighlightShared = mContext.getSharedPreferences(msharedName + "_Highlight", Context.MODE_PRIVATE);
                            mEditor = mshared.edit();
                            mNoteEditor = mNoteShared.edit();
                            mHighlightEditor = mHighlightShared.edit();
                        } else {
                            // No local book has this productId, so the rest of its downloadInfo is skipped.
                            int skipType = pullParser.next();
                            while (skipType != XmlPullParser.END_DOCUMENT && !(skipType == XmlPullParser.END_TAG && "downloadInfo".equals(pullParser.getName()))) {
                                skipType = pullParser.next();
                            }
                        }
                        // The cursor and helper are closed in both branches.
                        mCursor.close();
                        mBookMarketDBHelper.close();
                    } else if ("notationList".equals(nodeName)) {
                        // The start of notationList empties both the note and highlight files, so
                        // the server's list fully replaces local notes and highlights.
                        mNoteEditor.clear();
                        mNoteEditor.commit();
                        mHighlightEditor.clear();
                        mHighlightEditor.commit();
                    } else if ("notationType".equals(nodeName)) {
                        notationType = pullParser.nextText();
                    } else if ("notationContent".equals(nodeName)) {
                        String notationContent = pullParser.nextText();
                        mNoteEditor.putString("noteContent" + note, notationContent);
                        mNoteEditor.commit();
                    } else if ("notationPage".equals(nodeName)) {
                        // A non-numeric page makes parseInt throw and stops the parse partway,
                        // leaving earlier writes in place.
                        int notationpage = Integer.parseInt(pullParser.nextText());
                        if (notationType.equals("0")) {
                            mNoteEditor.putInt("noteIndex" + note, notationpage);
                        } else {
                            mHighlightEditor.putInt("highlightIndex" + highlight, notationpage);
                        }
                        // Both editors are committed whichever one was written; commit writes
                        // synchronously.
                        mNoteEditor.commit();
                        mHighlightEditor.commit();
                    } else if ("notationTime".equals(nodeName)) {
                        String notationpage = pullParser.nextText();
                        if (notationType.equals("0")) {
                            mNoteEditor.putString("noteTime" + note, notationpage);
                        } else {
                            mHighlightEditor.putString("highlightTime" + highlight, notationpage);
                        }
                        mNoteEditor.commit();
                        mHighlightEditor.commit();
                    } else if ("notationBBox".equals(nodeName)) {
                        // A new buffer starts at each notationBBox and at each quadBoxList, so
                        // boxes from earlier entries do not carry over.
                        natatonBBox = new StringBuffer();
                    } else if ("quadBoxList".equals(nodeName)) {
                        natatonBBox = new StringBuffer();
                    } else if ("quadBox".equals(nodeName)) {
                        natatonBBox.append("<quadBox>");
                    } else if ("left".equals(nodeName)) {
                        // Coordinates are appended in the order they arrive, e.g.
                        // "<quadBox><left>9.0</left><bottom>4.0</bottom>..." for a quad box.
                        natatonBBox.append("<left>" + pullParser.nextText() + "</left>");
                    } else if ("right".equals(nodeName)) {
                        natatonBBox.append("<right>" + pullParser.nextText() + "</right>");
                    } else if ("top".equals(nodeName)) {
                        natatonBBox.append("<top>" + pullParser.nextText() + "</top>");
                    } else if ("bottom".equals(nodeName)) {
                        natatonBBox.append("<bottom>" + pullParser.nextText() + "</bottom>");
                    } else if ("notationColor".equals(nodeName)) {
                        String notationColorStr = pullParser.nextText();
                        // A hex string such as "#888888" becomes an ARGB int; see mColorConvert.
                        int notationColor = mColorConvert(notationColorStr);

                        mHighlightEditor.putInt("highlightColor" + highlight, notationColor);
                        mHighlightEditor.commit();
                    } else if ("notationOpacity".equals(nodeName)) {
                        // Stored back as an integer percent: "0.5" -> 50.
                        int notationOpacity = (int) (Float.parseFloat(pullParser.nextText()) * 100);
                        mHighlightEditor.putInt("highlightOpacity" + highlight, notationOpacity);
                        mHighlightEditor.commit();
                    } else if ("quadBoxList".equals(nodeName)) {

                    } else if ("bookmarkName".equals(nodeName)) {
                        String bookmarkName = pullParser.nextText();
                        // Bookmark fields are only staged here; they are committed when
                        // bookmarkList closes.
                        mEditor.putString("BookMark_Name" + i, bookmarkName);
                    } else if ("bookmarkList".equals(nodeName)) {
                        // The start of bookmarkList empties the book's bookmark file, so
                        // downloaded bookmarks replace local ones.
                        mEditor.clear();
                        mEditor.commit();
                    } else if ("bookmarkName".equals(nodeName)) {
                        String bookmarkName = pullParser.nextText();
                        mEditor.putString("BookMark_Name" + i, bookmarkName);
                    } else if ("bookmarkPage".equals(nodeName)) {
                        // The one-based server page is stored zero-based as a string: "3" -> "2".
                        String bookmarkPage = Integer.parseInt(pullParser.nextText()) - 1 + "";
                        mEditor.putString("BookMark_Page" + i, bookmarkPage);
                    } else if ("bookmarkTime".equals(nodeName)) {
                        String bookmarkTime = pullParser.nextText();
                        mEditor.putString("BookMark_Time" + i, bookmarkTime);
                    } else if ("currentPage".equals(nodeName)) {
                        // Held until readRecordInfo closes, when both values are written to the
                        // database together.
                        currentPage = Integer.parseInt(pullParser.nextText()) - 1 + "";
                    } else if ("totalPage".equals(nodeName)) {
                        totalPage = pullParser.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("readRecordInfo".equals(nodeName)) {
                        BookMarketDBHelper mBookMarketDBHelper = new BookMarketDBHelper(mContext);
                        mBookMarketDBHelper.open();
                        // Writes the zero-based read index and the total page count into the
                        // Book_INF row for the current product id.
                        mBookMarketDBHelper.updateDBData("Book_INF", new String[]{"Read_Index", "Total_Index"}, new String[]{currentPage, totalPage}, " Book_ProductId = ? ", new String[]{productId});
                        mBookMarketDBHelper.close();
                    } else if ("bookmarkInfo".equals(nodeName)) {
                        // Incremented at the closing tag so the fields of this bookmark were
                        // already stored under its index.
                        ++i;
                    } else if ("notationInfo".equals(nodeName)) {
                        if (notationType.equals("0")) {
                            ++note;
                        } else if (notationType.equals("1")) {
                            ++highlight;
                        }
                    } else if ("bookmarkList".equals(nodeName)) {
                        // The bookmark count goes to both activeMaxNum and curIndex; the upload
                        // side reads curIndex as the count.
                        mEditor.putInt("activeMaxNum", i);
                        mEditor.putInt("curIndex", i);
                        mEditor.commit();
                    } else if ("notationList".equals(nodeName)) {
                        // The final counters become the stored counts, matching keys 0..count-1.
                        mNoteEditor.putInt("noteCount", note);
                        mHighlightEditor.putInt("highlightCount", highlight);
                        mNoteEditor.commit();
                        mHighlightEditor.commit();
                    } else if ("notationBBox".equals(nodeName)) {
                        // notationBBox closes before its notationInfo does, so note still indexes
                        // the current entry.
                        if (notationType.equals("0"))
                            mNoteEditor.putString("noteBbox" + note, natatonBBox.toString());
                        mNoteEditor.commit();
                    } else if ("quadBoxList".equals(nodeName)) {
                        // Stored only for highlights, under the current highlight index, before
                        // notationInfo closes and advances it.
                        if (notationType.equals("1"))
                            mHighlightEditor.putString("highlightBboxs" + highlight, natatonBBox.toString());
                        mHighlightEditor.commit();
                    } else if ("quadBox".equals(nodeName)) {
                        natatonBBox.append("</quadBox>");
                    }
                    break;

                default:
                    break;
            }

            // Moves to the next event; after the skip loop this steps past the closing
            // downloadInfo.
            eventType = pullParser.next();
        }
    }

    //字符转颜色
    private int mColorConvert(String colorStr) {
        // After stripping '#', six hex digits give an opaque color (alpha 255 from Color.rgb) and
        // eight are read as AARRGGBB: "#888888" -> 0xFF888888, "#80FF0000" -> 0x80FF0000. Non-hex
        // digits make parseInt throw.
        int parseColor = 0;
        colorStr = colorStr.replace("#", "");

        if (colorStr.length() == 6) {
            String red = colorStr.substring(0, 2);
            String green = colorStr.substring(2, 4);
            String blue = colorStr.substring(4, 6);
            int intRed = Integer.parseInt(red, 16); // 16进制转换成10进制  
            int intGreen = Integer.parseInt(green, 16); // 16进制转换成10进制  
            int intBlue = Integer.parseInt(blue, 16); // 16进制转换成10进制            

            parseColor = Color.rgb(intRed, intGreen, intBlue);
        } else if (colorStr.length() == 8) {
            String alpha = colorStr.substring(0, 2);
            String red = colorStr.substring(2, 4);
            String green = colorStr.substring(4, 6);
            String blue = colorStr.substring(6, 8);

            int intAlpha = Integer.parseInt(alpha, 16); // 16进制转换成10进制 
            int intRed = Integer.parseInt(red, 16); // 16进制转换成10进制
            int intGreen = Integer.parseInt(green, 16); // 16进制转换成10进制
            int intBlue = Integer.parseInt(blue, 16); // 16进制转换成10进制    
            parseColor = Color.argb(intAlpha, intRed, intGreen, intBlue);
        }

        // Any other length returns 0.
        return parseColor;
    }
}
