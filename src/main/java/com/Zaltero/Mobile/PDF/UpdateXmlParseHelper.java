/*
 * Parses the update XML with SAX into an UpdateInfoBean. The nested handler tracks which container
 * element it is inside (UpdateInfo, PushInfo or VersionInfo) and remembers the local name of the
 * most recently opened element; the next characters callback stores that text into the matching
 * field. PushInfo and VersionInfo beans are created on their start tag and appended to the result
 * on their end tag. The path overload opens the file, delegates to the stream overload and then
 * closes the file.
 */
package com.Zaltero.Mobile.PDF;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateXmlParseHelper 
{
    /**
     * 
     * @param version  reserved
     */
    public static UpdateInfoBean parseUpdateBeanFromXML(Context context,InputStream inputStream, int version) throws ParserConfigurationException, SAXException, IOException
	{
		// A null stream yields null rather than an empty bean, so callers must check the result.
		if (inputStream == null) 
		{
			return null;
		}
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler matches localName, which a parser reports only when namespace aware.
		factory.setNamespaceAware(true);
		SAXParser saxParser = factory.newSAXParser();
		ManagerUpdateXMLHandler handler = new ManagerUpdateXMLHandler(context , version);
		saxParser.parse(inputStream, handler);
		
		return handler.getUpdateInfoBean();
	}
    
    /**
     * Parses with version 0 and closes the stream in finally, so the file is released even when
     * parsing throws; a missing file makes the FileInputStream constructor throw before any
     * parsing starts.
     */
    public static UpdateInfoBean parseUpdateBeanFromXML(Context context, String updateXmlPath) throws ParserConfigurationException, SAXException, IOException
    {
    	
    	FileInputStream fis = new FileInputStream(updateXmlPath);
    	UpdateInfoBean updateInfoBean;
    	try
    	{
    		updateInfoBean = parseUpdateBeanFromXML(context, fis, 0);
    	}
    	finally
    	{
    		fis.close();
    	}
    	
    	return updateInfoBean;
    }

	public static class ManagerUpdateXMLHandler extends DefaultHandler
	{
		
		/**
		 * Parser states name the container whose child text is being read; -1 in currentState
		 * means none, and text that arrives then is discarded.
		 */
		private final int State_UpdateInfo = 0;
		private final int State_pushInfoList = 1;
		private final int State_PushInfo = 2;
		private final int State_VersionInfo = 3;
		private int currentState = -1;
		
		/*
		 * the follow is define element name and attribute name   
		 */
		private final String UpdateInfo_LocalName = "UpdateInfo";
		
		private final String UpdateInfo_xmlVersion = "xmlVersion";
		private final String UpdateInfo_xmlMinReaderVersion = "xmlMinReaderVersion";
		private final String UpdateInfo_readerNewestMustUpdateVersion = "readerNewestMustUpdateVersion";
		private final String UpdateInfo_readerNewestVersion = "readerNewestVersion";
		
		private final String  PushInfoList_LocalName = "pushInfoList";
		private final String  PushInfoList_Attr_title = "title";
		private final String  PushInfoList_Attr_lid = "lid";
		
		private final String  PushInfo_LocalName = "PushInfo";
		private final String  PushInfo_Attr_type = "type";
		private final String  PushInfo_Attr_priority = "priority";
		private final String  PushInfo_Attr_url = "url";
		private final String  PushInfo_title = "title";
		private final String  PushInfo_describe = "describe";
		private final String  PushInfo_detail = "detail";
		
		private final String  VersionInfo_LocalName = "VersionInfo";
		private final String  VersionInfo_Attr_vid = "vid";
		private final String  VersionInfo_path = "path";
		private final String  VersionInfo_updateDescripte = "updateDescripte";
		private final String  VersionInfo_moreDetail = "moreDetail";
		
		/**
		 * Local name of the last opened element, consumed by the next characters callback and then
		 * cleared.
		 */
		private String InterestElementAttributeName = null;
		
		private PushInfoBean mCurrentPushInfoBean;//当前解析的通知广播栏信息
		private UpdateVersionBean mCurrentVersionBean;//当前解析的版本信息
		
		private UpdateInfoBean updateInfoBean;
		
		
		public ManagerUpdateXMLHandler(Context context,int version)
		{
			// Each handler gets a fresh UpdateInfoBean, so each parse builds its own result.
			updateInfoBean = new UpdateInfoBean();
		}
		
		// external entities are never fetched
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
		{
			// Any entity reference the document declares is read as empty text, so it adds no
			// characters to the parse.
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{
			if (UpdateInfo_LocalName.equals(localName))
			{
				currentState = State_UpdateInfo;
			}
			else if (PushInfoList_LocalName.equals(localName)) 
			{
				currentState = State_pushInfoList;
				// The list object already exists in the bean; only its title and lid attributes
				// are copied in.
				PushInfoList pushInfoList = updateInfoBean.pushInfoList;
				pushInfoList.title = attributes.getValue(PushInfoList_Attr_title);
				pushInfoList.lid = attributes.getValue(PushInfoList_Attr_lid);
				
			}
			else if (PushInfo_LocalName.equals(localName)) 
			{
				currentState = State_PushInfo;
				mCurrentPushInfoBean = new PushInfoBean();
				mCurrentPushInfoBean.type = attributes.getValue(PushInfo_Attr_type);
				mCurrentPushInfoBean.priority = attributes.getValue(PushInfo_Attr_priority);
				String urlValue = attributes.getValue(PushInfo_Attr_url);
				// Any url value containing "false" sets the flag to false; otherwise the field
				// keeps the value PushInfoBean gives it.
				if (urlValue != null && urlValue.contains("false")) 
				{
					mCurrentPushInfoBean.url = false;
				}
			}
			else if (VersionInfo_LocalName.equals(localName)) 
			{
				currentState = State_VersionInfo;
				mCurrentVersionBean = new UpdateVersionBean();
				mCurrentVersionBean.vid = attributes.getValue(VersionInfo_Attr_vid);
			}
			// Set for every element, containers included, so the whitespace right after a
			// container's start tag is consumed by characters without matching any field.
			InterestElementAttributeName = localName;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException 
		{
			
			if (InterestElementAttributeName != null) 
			{
				switch (currentState) 
				{
					case State_UpdateInfo:
					{
						if (UpdateInfo_xmlVersion.equals(InterestElementAttributeName)) 
						{
							updateInfoBean.setXmlVersion(new String(ch, start, length));
						}
						else if (UpdateInfo_xmlMinReaderVersion.equals(InterestElementAttributeName)) 
						{
							updateInfoBean.setXmlMinReaderVersion(new String(ch, start, length));
						}
						else if (UpdateInfo_readerNewestMustUpdateVersion.equals(InterestElementAttributeName)) 
						{
							updateInfoBean.setReaderNewestMustUpdateVersion(new String(ch, start, length));
						}
						else if (UpdateInfo_readerNewestVersion.equals(InterestElementAttributeName)) 
						{
							updateInfoBean.setReaderNewestVersion(new String(ch, start, length));
						}
					}
						break;
						
					// pushInfoList carries data only in attributes, which startElement reads, so
					// its text is ignored.
					case State_pushInfoList:
					{
						//do nothing
					}
						break;
						
					case State_PushInfo:
					{
						if (mCurrentPushInfoBean != null) 
						{
							if (PushInfo_title.equals(InterestElementAttributeName)) 
							{
								mCurrentPushInfoBean.title = new String(ch, start, length);
							}
							else if (PushInfo_describe.equals(InterestElementAttributeName)) 
							{
								mCurrentPushInfoBean.describe = new String(ch, start, length);
							}
							else if (PushInfo_detail.equals(InterestElementAttributeName)) 
							{
								mCurrentPushInfoBean.detail = new String(ch, start, length);
							}
						}
					}
						break;
						
					case State_VersionInfo:
					{
						if (mCurrentVersionBean != null) 
						{
							if (VersionInfo_path.equals(InterestElementAttributeName)) 
							{
								mCurrentVersionBean.path = new String(ch, start, length);
							}
							else if (VersionInfo_updateDescripte.equals(InterestElementAttributeName)) 
							{
								mCurrentVersionBean.updateDescripte = new String(ch, start, length);
							}
							else if (VersionInfo_moreDetail.equals(InterestElementAttributeName)) 
							{
								mCurrentVersionBean.moreDetail = new String(ch, start, length);
							}
						}
					}
					    break;

					default:
						break;
				}
				// Clearing the name means only the first characters callback after a start tag is
				// stored; e.g. after <xmlVersion>1.0</xmlVersion>, the newline that follows finds
				// a null name and cannot overwrite "1.0".
				InterestElementAttributeName = null;
			}	

			
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException 
		{
			if (UpdateInfo_LocalName.equals(localName))//边界条件，重置解析状态
			{
				// Each recognised end tag resets the state to -1; text is read again only after
				// the next recognised container start tag.
				currentState = -1;
			}
			else if (PushInfoList_LocalName.equals(localName))
			{
				currentState = -1;
			}
			else if (PushInfo_LocalName.equals(localName)) 
			{
				currentState = -1;
				if (mCurrentPushInfoBean != null) 
				{
					// Appended in document order; clearing the reference ends all writes to this
					// bean.
					updateInfoBean.pushInfoList.pushInfoList.add(mCurrentPushInfoBean);
				}
				mCurrentPushInfoBean = null;
			}
			else if (VersionInfo_LocalName.equals(localName)) 
			{
				currentState = -1;
				if (mCurrentVersionBean != null) 
				{
					// Appended in document order, which decides which entry the UpdateInfoBean
					// lookups return when two VersionInfo entries share a vid.
					updateInfoBean.addUpdateVersionBean(mCurrentVersionBean);
				}
				mCurrentVersionBean = null;
			}

			
		}

		public UpdateInfoBean getUpdateInfoBean() 
		{
			// Returns the bean being filled; call it after parse returns, because the bean is
			// populated incrementally.
			return updateInfoBean;
		}
		
	}

}
