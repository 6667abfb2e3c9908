/*
 * Walks an XML order list with a pull parser, remembering the open tag name and copying each text
 * value into running fields; every closing ItemOrder tag turns those fields into one PurchasedItem
 * appended to the list. The list is created only when an itemOrdersCount text greater than zero is
 * met.
 */
package com.norratro.webapi;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ItemOrderListXmlResponse extends XmlResponse
{
	public ItemOrderListXmlResponse(final String xml)
	{
		super(xml);
	}

	public ArrayList<PurchasedItem> getItemOrders()
	{
		return this.itemOrders;
	}


	/**
	 * Stays null when the count is zero or negative, or before parse() has run.
	 */
	private ArrayList<PurchasedItem> itemOrders;

	@Override
	public void parse() throws Exception
	{
		XmlPullParser parser = Xml.newPullParser();

		String tagName = "";

		// keeps the last text seen under an orderNo tag
		String orderNo = "";

		String orderDate = "";
		// -1 marks no quantity seen yet; the running fields are not reset between orders, so an
		// order lacking a tag reuses the previous order's value.
		int orderQuantity = -1;
		boolean purchased = false;
		parser.setInput( new StringReader( xml ) );
	parsing:
		for( int type = parser.getEventType() ; XmlPullParser.END_DOCUMENT != type ; type = parser.next() )
		{
			switch( type )
			{
			case XmlPullParser.START_TAG :
				tagName = parser.getName();
				break;

			case XmlPullParser.END_TAG :
				// tagName is cleared after an end tag, so text that follows it (such as line
				// breaks) belongs to no field.
				tagName = parser.getName();
				if( tagName.equals( "ItemOrder" ) )
				{
					PurchasedItem purchasedItem = new PurchasedItem(orderNo, orderDate, orderQuantity, purchased);
					itemOrders.add(purchasedItem);
				}
				tagName = "";
				break;

			case XmlPullParser.TEXT :
				String value = parser.getText();

				if(tagName.equals( "itemOrdersCount" ))
				{
					// A count such as 0 ends the whole loop at once through the labelled break; a
					// non-numeric count throws NumberFormatException.
					if( 0 >= Integer.parseInt( value ))
					{
						break parsing;
					}
					itemOrders = new ArrayList<PurchasedItem>();
				}
				else if(tagName.equals( "ItemOrders" ))
				{
				}
				else if(tagName.equals( "ItemOrder" ))
				{
				}
				else if(tagName.equals( "orderNo" ))
				{
					orderNo = value;
				}
				else if(tagName.equals( "orderDate" ))
				{
					orderDate = value;
				}
				else if(tagName.equals( "orderQuantity" ))
				{
					orderQuantity = Integer.parseInt( value );
				}
				else if(tagName.equals( "purchased" ))
				{
					purchased = Boolean.parseBoolean( value );
				}
				break;
			}
		}
	}
}
