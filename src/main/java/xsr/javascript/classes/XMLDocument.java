/*
 * Exposes to scripts, through Rhino's jsGet_ property convention, the local names of the
 * document's root element and of the current node, both reached from the node held as
 * XSRShell.context's context item.
 */
package xsr.javascript.classes;

import net.sf.saxon.dom.DocumentOverNodeInfo;
import net.sf.saxon.om.NodeInfo;

import org.mozilla.javascript.ScriptableObject;

import xsr.XSRShell;

public class XMLDocument extends ScriptableObject {
	
	@Override
    public String getClassName() {
        return "XMLDocument";
    }
    public void jsConstructor() {
    }
    
    public String jsGet_documentElement()
    {
        return DocumentOverNodeInfo.wrap((NodeInfo) XSRShell.context.getContextItem()).getOwnerDocument()
                .getDocumentElement().getLocalName();
    }
    
    public String jsGet_currentElement()
    {
    	return DocumentOverNodeInfo.wrap((NodeInfo) XSRShell.context.getContextItem()).getLocalName();
    }
}
