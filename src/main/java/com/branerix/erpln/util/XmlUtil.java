package com.branerix.erpln.util;

import javax.xml.transform.TransformerFactory;

/**
 * XML helpers.
 */
public class XmlUtil
{
	/**
	 * The JDK's own TransformerFactory, whatever other provider the classpath holds: it accepts the
	 * secure processing feature and the external access attributes.
	 */
	public static TransformerFactory newTransformerFactory()
	{
		return TransformerFactory.newDefaultInstance();
	}
}
