/*
 * Stylesheet element for xsr:with-param, one named argument of an xsr:script. prepareAttributes
 * requires a name and parses an optional select. validate checks placement, forbids select
 * together with content, type-checks or defaults select, and rejects a name already used by an
 * earlier sibling. The value ends up in select, which XSRScript fills from the content when there
 * is any and XSRScriptInstruction reads at run time.
 */
package xsr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceException;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Whitespace;

public class XSRWithParam extends StyleElement {

    /**
     * Shared with XSRScript and XSRScriptInstruction in the same package, which both replace it.
     */
    protected Expression select = null;
    
	public boolean isInstruction() {
		return true;
	}

	protected boolean mayContainSequenceConstructor() {
		return true;
	}

	protected void prepareAttributes() throws XPathException {
        String nameAtt = null;
        String selectAtt = null;

 		AttributeCollection attrs = getAttributeList();

		for (int i = 0; i < attrs.getLength(); i++) {
			int nc = attrs.getNameCode(i);

			String f = getNamePool().getClarkName(nc);
			if (f.equals("name")) {
				// The name is trimmed; select is kept verbatim.
				nameAtt = Whitespace.trim(attrs.getValue(i));

			} else if (f.equals("select")) {
                selectAtt = attrs.getValue(i);

			} else {
				checkUnknownAttribute(nc);
			}
		}

		if (nameAtt != null) {
            try {
                this.setObjectName(makeQName(nameAtt));
            } catch (NamespaceException err) {
                compileError("Prefix in variable name has not been declared: " + nameAtt, "XTSE0280");
            } catch (XPathException err) {
                // A name such as $x fails QName parsing, so the message adds a hint about the
                // leading dollar sign.
                String expl = nameAtt.startsWith("$") ? " (must not start with '$')" : "";
                compileError("Variable name is not a valid QName: " + nameAtt + expl, "XTSE0020");
            }

            // select is parsed only when a name was given.
            if (selectAtt != null) {
                select = makeExpression(selectAtt);
            }
		} else {
            reportAbsence("name");
		}
	}

	public void validate() throws XPathException {
        if (this.getParent() instanceof XSRScript) {
            if (!hasChildNodes()) {
                if (select != null) {
                    select = typeCheck("select", select);
                } else {
                    // An empty element without select supplies the empty sequence as its value.
                    select = new Literal(EmptySequence.getInstance());
                }
            } else {
                if (select != null) {
                    compileError("xsr:with-param element with a select attribute must be empty");
                }
            }

            // Only earlier siblings are compared, so each duplicate pair is reported once, by the
            // later element.
            AxisIterator childNodes = iterateAxis(Axis.PRECEDING_SIBLING);
            Item currentNode = childNodes.next();

            while (currentNode != null) {
                if (currentNode instanceof XSRWithParam) {
                    if (this.getObjectName() != null && this.getObjectName().equals(((XSRWithParam)currentNode).getObjectName())) {
                        compileError("Duplicate parameter name");
                    }
                }
 
                currentNode = childNodes.next();
            }

        } else {
            compileError("xsr:with-param must be immediately within xsr:script");
        }
	}

	/**
	 * Produces no instruction of its own; XSRScript compiles its content into select.
	 */
	public Expression compile(Executable exec) throws XPathException {
        return null;
    }

}
