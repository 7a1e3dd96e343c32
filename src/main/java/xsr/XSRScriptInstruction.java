/*
 * Run-time instruction that executes an xsr script through a single XSRShell shared by all
 * instances. The script comes either from href or from the body's content. The constructor and the
 * optimize, simplify and promotion hooks keep the body and each param's select registered as child
 * expressions, so Saxon's rewrites reach them. At run time processLeavingTail maps param names to
 * their select expressions, loads or builds the script text, and passes it to the shell.
 */
package xsr;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.Instruction;
import net.sf.saxon.instruct.TailCall;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.StandardUnparsedTextResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

public class XSRScriptInstruction extends Instruction {

	// The contents of the xsr:script element
	private Expression action ;

    /**
     * Holders for the parameters; only their object name and select expression are read here.
     */
    private XSRWithParam[] params;

    private String href;

    /**
     * Static: created by the first constructor call and reused by every later instance.
     */
    private static XSRShell xsrShell;

	public XSRScriptInstruction(Expression action, XSRWithParam[] params, String href) {
		this.action = action;
		this.params = params;
		this.href = href;

		if (action != null) {
            adoptChildExpression(action);
        }

        // Expects a non-null array in which every element has a select expression.
        for (int i=0; i<params.length; i++) {
            adoptChildExpression(params[i].select);
        }

        if (xsrShell == null) {
            xsrShell = new XSRShell();
        }
	}

	public final boolean createsNewNodes() {
		return true;
	}

	public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
		if (action != null) {
            action = visitor.optimize(action, contextItemType);
        }
        adoptChildExpression(action);

		for (int i=0; i<params.length; i++) {
            params[i].select = visitor.optimize(params[i].select, contextItemType);
            adoptChildExpression(params[i].select);
        }

		return this;
	}

	public Expression simplify(ExpressionVisitor visitor) throws XPathException {
		if (action != null) {
            action = visitor.simplify(action);
        }

		for (int i=0; i<params.length; i++) {
            params[i].select = visitor.simplify(params[i].select);
        }

		return this;
	}

	protected void promoteInst(PromotionOffer offer) throws XPathException {
		if (action != null) {
            action = doPromotion(action, offer);
        }
        
		for (int i=0; i<params.length; i++) {
            params[i].select = doPromotion(params[i].select, offer);
        }
	}

	/**
	 * Body first, then params in document order, the same order that simplify and promoteInst
	 * follow.
	 */
	public Iterator iterateSubExpressions() {

        ArrayList list = new ArrayList(params.length+1);

        if (action != null) {
            list.add(action);
        }

        for (int i=0; i<params.length; i++) {
            list.add(params[i].select);
        }

        return list.iterator();
	}

	/**
	 * Writes an empty xsrScript element; neither the body nor the params are shown.
	 */
	public void explain(ExpressionPresenter out) {
		out.startElement("xsrScript");
		out.endElement();
	}

    @Override
    public Expression copy() {
        Expression actionCopy = action == null ? null : action.copy();

        XSRWithParam[] paramsCopy = new XSRWithParam[params.length];
        for (int i=0; i<params.length; i++) {
            // Each copy gets a fresh holder carrying the param's name and a copy of its select
            // expression.
            paramsCopy[i] = new XSRWithParam();
            paramsCopy[i].setObjectName(params[i].getObjectName());
            paramsCopy[i].select = params[i].select.copy();
        }

        return new XSRScriptInstruction(actionCopy, paramsCopy, href);
    }

    /**
     * Concatenates the string values of every item the body yields, with no separator: items "a"
     * and "b" give "ab", and an empty sequence gives an empty string. Needs action to be non-null,
     * which holds when XSRScript had no href, because it then demanded a body.
     */
    private String extractScriptBody(XPathContext context) throws XPathException {
        String scriptBody = "";
        SequenceIterator iter = action.iterate(context);

        Item item = iter.next();
        while (item != null)
        {
            scriptBody += item.getStringValue();

            item = iter.next();
        }

        return scriptBody;
    }

	public TailCall processLeavingTail(XPathContext context) throws XPathException {
        Hashtable scriptParams = new Hashtable();
        for (int i=0; i<params.length; i++) {
            // Values are the unevaluated select expressions, keyed by the string form of each
            // param name; XSRWithParam.validate rejects duplicate names among siblings, so no
            // entry is overwritten.
            scriptParams.put(params[i].getObjectName().toString(), params[i].select);
        }

        if (href != null) { // external script
            String expressionBaseURI = this.getSystemId();

            Configuration config = context.getConfiguration();
            Platform platform = Configuration.getPlatform();
            URI absoluteURI;

            try {
                // A relative href such as lib/x.js is resolved against this instruction's system
                // id; a malformed URI becomes an XPathException carrying the reason and the input.
                absoluteURI = platform.makeAbsolute(href, expressionBaseURI);

                // The file is read as UTF-8 text and passed to the shell as a reader, with the
                // absolute URI as its name.
                StandardUnparsedTextResolver unparsedTextResolver = new StandardUnparsedTextResolver();
                unparsedTextResolver.setDebugging(false);

                xsrShell.evaluateReader(context, scriptParams
                        , unparsedTextResolver.resolve(absoluteURI, "UTF-8", config)
                        , absoluteURI.toString()
                        , 1 );

            } catch (URISyntaxException err) {
                throw new XPathException(err.getReason() + ": " + err.getInput(), err);
            }
        } else { // embedded script
            // Inline script: the body is evaluated in the current context every time the
            // instruction runs.
            String scriptBody = this.extractScriptBody(context);

            xsrShell.evaluateString(context, scriptParams, scriptBody,
                    ExpressionLocation.truncateURI(getSystemId()),
                    100);
        }

		// Returning null leaves no tail call for the caller to run.
		return null;
	}

}
