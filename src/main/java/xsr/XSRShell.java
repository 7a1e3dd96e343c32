/*
 * The one JavaScript shell that every XSRScriptInstruction runs its scripts in. The constructor
 * enters a Rhino context, makes the standard objects and defines the host classes XMLHttpRequest
 * and XMLDocument in one global scope, which all scripts share. Each evaluation stores the XPath
 * context, puts the evaluated params into the scope, runs the script and writes a result that is
 * neither undefined nor null as text to the current output.
 */
package xsr;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import xsr.javascript.classes.XMLDocument;
import xsr.javascript.classes.XMLHttpRequest;

public class XSRShell {

	public static XPathContext context;

	public static Context globalContext;

	public static Scriptable globalScope;

	public XSRShell() {
		globalContext = Context.enter();
		globalScope = globalContext.initStandardObjects();
		try {
			ScriptableObject.defineClass(globalScope, XMLHttpRequest.class);
			ScriptableObject.defineClass(globalScope, XMLDocument.class);
		} catch (Exception err) {
			throw new IllegalStateException("Cannot define the host classes", err);
		}
	}

	public void evaluateString(XPathContext context, Hashtable params, String source, String sourceName, int lineno)
			throws XPathException {
		setParams(context, params);
		write(globalContext.evaluateString(globalScope, source, sourceName, lineno, null));
	}

	public void evaluateReader(XPathContext context, Hashtable params, Reader reader, String sourceName, int lineno)
			throws XPathException {
		setParams(context, params);
		try {
			write(globalContext.evaluateReader(globalScope, reader, sourceName, lineno, null));
		} catch (IOException err) {
			throw new XPathException(err);
		}
	}

	/**
	 * Evaluates each param's select in the given context and puts the value into the global scope
	 * under the param's name.
	 */
	private void setParams(XPathContext context, Hashtable params) throws XPathException {
		XSRShell.context = context;
		Iterator entries = params.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			ArrayList values = new ArrayList();
			SequenceIterator iter = ((Expression) entry.getValue()).iterate(context);
			for (Item item = iter.next(); item != null; item = iter.next()) {
				values.add(toJavaScript(item));
			}
			Object value = values.isEmpty() ? null
					: values.size() == 1 ? values.get(0)
					: globalContext.newArray(globalScope, values.toArray());
			ScriptableObject.putProperty(globalScope, (String) entry.getKey(), value);
		}
	}

	/**
	 * Numbers become JavaScript numbers and booleans booleans; any other item gives its string
	 * value.
	 */
	private static Object toJavaScript(Item item) {
		if (item instanceof NumericValue) {
			return Double.valueOf(((NumericValue) item).getDoubleValue());
		}
		if (item instanceof BooleanValue) {
			return Boolean.valueOf(((BooleanValue) item).getBooleanValue());
		}
		return item.getStringValue();
	}

	private static void write(Object result) throws XPathException {
		if (result != null && !(result instanceof Undefined)) {
			context.getReceiver().characters(Context.toString(result), 0, 0);
		}
	}
}
