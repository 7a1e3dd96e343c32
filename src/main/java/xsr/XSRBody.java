/*
 * Stylesheet element for xsr:body. It accepts no attributes of its own, must sit directly inside
 * xsr:script, and compiles to nothing itself, because XSRScript compiles its children into the
 * script text.
 */
package xsr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;

public class XSRBody extends StyleElement {

    public boolean isInstruction() {
        return true;
    }

    public boolean mayContainSequenceConstructor() {
        return true;
    }

    protected void prepareAttributes() throws XPathException {
        AttributeCollection attrs = getAttributeList();

        // Every attribute goes to checkUnknownAttribute, since none is recognised here.
        for (int i = 0; i<attrs.getLength(); i++) {
            int nc = attrs.getNameCode(i);
            checkUnknownAttribute(nc);
        }

    }

    public void validate() throws XPathException {
   		if (! (getParent() instanceof XSRScript)) {
   			compileError("xsr:body must be immediately within xsr:script");
   		}
    }

    public Expression compile(Executable exec) throws XPathException {
        return null;
    }

}
