/*
 * Maps the local name of an xsr extension element (script, with-param or body) to its stylesheet
 * class; any other name yields null.
 */
package xsr;

import net.sf.saxon.style.ExtensionElementFactory;

public class XSRElementFactory
implements ExtensionElementFactory {

	public Class getExtensionClass(String localName) {
		if (localName.equals("script"))
			return XSRScript.class;
		if (localName.equals("with-param"))
			return XSRWithParam.class;
		if (localName.equals("body"))
			return XSRBody.class;
		return null;
	}

	public static String xeval()
	{
		return "eval!";
	}
	
}
