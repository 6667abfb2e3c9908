/*
 * Holds raw XML reply text for subclasses, whose parse() reads it; parse() here does nothing.
 */
package com.norratro.webapi;

public class XmlResponse
{
	protected final String xml;

	public XmlResponse(final String xml)
	{
		this.xml = xml;
	}

	public void parse() throws Exception
	{
	}
}
