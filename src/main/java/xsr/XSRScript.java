/*
 * Stylesheet element for xsr:script, checked and then compiled in two passes over its children.
 * prepareAttributes records an optional href. validate enforces that with-param children come
 * before at most one body, that href and body exclude each other and that one of them is present,
 * and it counts the params. compile walks the children again, turns the body into an expression,
 * fills each param's select, and hands both, with href, to XSRScriptInstruction.
 */
package xsr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

public class XSRScript extends StyleElement {

	private XSRBody scriptBody = null;

	private String href = null;

	/**
	 * Set by validate and used by compile to size the params array, so both passes must count the
	 * same children.
	 */
	private int numberOfParams = 0;

	public boolean isInstruction() {
		return true;
	}

	protected boolean mayContainSequenceConstructor() {
		return true;
	}

	protected void prepareAttributes() throws XPathException {
		AttributeCollection attrs = getAttributeList();

		for (int i = 0; i < attrs.getLength(); i++) {
			int nc = attrs.getNameCode(i);

			// The Clark name of an unprefixed attribute is its bare local name, so only an href in
			// no namespace matches here.
			String f = getNamePool().getClarkName(nc);

			if (f.equals("href")) {
				href = Whitespace.trim(attrs.getValue(i));

			} else {
				checkUnknownAttribute(nc);
			}
		}

	}

	public void validate() throws XPathException {
		AxisIterator childNodes = iterateAxis(Axis.CHILD);

		NodeInfo currentNode = (NodeInfo) childNodes.next();
		while (currentNode != null) {
			if (currentNode instanceof XSRBody) {
				// Relies on prepareAttributes having already run, so that href is known.
				if (href != null) {
					compileError("xsr:script element with an href attribute must not contain xsr:body");
				} else if (scriptBody != null) {
					compileError("Only one xsr:body is allowed in an xsr:script");
				} else {
					scriptBody = (XSRBody) currentNode;
				}

			} else if (currentNode instanceof XSRWithParam) {
				// Counted only while no body has been seen; a with-param after the body is an
				// error.
				if (scriptBody == null) {
					numberOfParams ++;
				} else {
					compileError("xsr:body must come last");
				}

			} else {
				compileError("Only xsr:with-param and xsr:body are allowed here");
			}

			currentNode = (NodeInfo) childNodes.next();
		}

		// Covers an empty xsr:script and one holding only with-param children.
		if ( (scriptBody == null) && (href == null)){
			compileError("xsr:script must either define href attribute or contain xsr:body");
		}

	}

	public Expression compile(Executable exec) throws XPathException {

		int paramIndex = 0;
		Expression action = null;

        XSRWithParam[] params = new XSRWithParam[numberOfParams];

		AxisIterator childNodes = iterateAxis(Axis.CHILD);

		NodeInfo currentNode = (NodeInfo) childNodes.next();
		while (currentNode != null) {
			if (currentNode instanceof XSRBody) {
				action = makeExpressionVisitor().simplify(
						compileSequenceConstructor(exec, currentNode.iterateAxis(Axis.CHILD), true));

			} else if (currentNode instanceof XSRWithParam) {
				XSRWithParam withParamElement = (XSRWithParam) currentNode;
				// Content, when present, is used instead of select; validate has already rejected
				// having both.
				if (withParamElement.hasChildNodes()) {
					withParamElement.select = makeExpressionVisitor()
							.simplify(compileSequenceConstructor(exec, withParamElement.iterateAxis(Axis.CHILD), true));
				} else {
					withParamElement.select = makeExpressionVisitor().simplify(withParamElement.select);
				}

				params[paramIndex++] = withParamElement;

			}

			currentNode = (NodeInfo) childNodes.next();
		}

		return new XSRScriptInstruction(action, params, href);
	}

}
