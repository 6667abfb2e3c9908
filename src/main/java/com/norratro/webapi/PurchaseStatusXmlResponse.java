/*
 * Pulls three values from an XML purchase status reply: whether the item is purchased, its order
 * date and its item code. parse() tracks which tag is open and routes each text event to the
 * matching field; text in any other tag is ignored.
 */
package com.norratro.webapi;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class PurchaseStatusXmlResponse extends XmlResponse
{
	/**
	 * Stays false when no purchased tag appears; orderDate and itemCode likewise stay null when
	 * their tags are absent.
	 */
	private boolean purchased;
	private String orderDate;

	private String itemCode;

	public boolean isPurchased()
	{
		return this.purchased;
	}

	public String getOrderDate()
	{
		return this.orderDate;
	}

	public String getItemCode() {
		return this.itemCode;
	}

	public PurchaseStatusXmlResponse( final String xml )
	{
		super( xml );
	}

	@Override
	public void parse() throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();
		String tagName = "";
		// tagName is set on start tags and cleared on end tags, so only text inside a tag counts
		// toward it.
		parser.setInput( new StringReader( xml ) );
		for( int type = parser.getEventType() ; XmlPullParser.END_DOCUMENT != type ; type = parser.next() )
		{
			switch( type )
			{
			case XmlPullParser.START_TAG :
				tagName = parser.getName();
				break;
			case XmlPullParser.END_TAG :
				tagName = "";
				break;
			case XmlPullParser.TEXT :
				String text = parser.getText();
				if( tagName.equals( "purchased" ))
				{
					// Boolean.parseBoolean gives true only for true in any letter case; other
					// text, such as yes or 1, gives false.
					purchased =  Boolean.parseBoolean(text);
				}
				else if( tagName.equals( "orderDate" ) )
				{
					orderDate = text;
				}
				else if( tagName.equals( "itemCode" ) )
				{
					itemCode = text;
				}
				break;
			default :
				break;
			}
		}
	}
}
