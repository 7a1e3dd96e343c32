/*
 * Exercises the xsr extension elements by compiling small stylesheets with Saxon and comparing the
 * serialized result of running them on an XML string. transform wraps the given templates in an
 * XSLT 2.0 stylesheet that declares xsr as an extension-element prefix. It compiles that
 * stylesheet under a system id and returns the output as a string. Compile-time failures are
 * gathered through an optional ErrorListener, so a test can check the reported message as well as
 * the exception.
 */
package xsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XSRScriptTest {

	/**
	 * A shared input document whose three items supply counts and values for the scripts.
	 */
	static final String LIST = "<list><item>one</item><item>two</item><item>three</item></list>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the templates, as a stylesheet with the given system id, on the XML through Saxon. */
	static String transform(String systemId, String templates, String xml, ErrorListener listener)
			throws TransformerException {
		TransformerFactory factory = new TransformerFactoryImpl();
		if (listener != null) {
			factory.setErrorListener(listener);
		}
		// Omitting the XML declaration lets results be compared directly with short markup
		// strings.
		String stylesheet = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
				+ " xmlns:xsr='http://example.org/xsr.XSRElementFactory' extension-element-prefixes='xsr'>"
				+ "<xsl:output omit-xml-declaration='yes'/>" + templates + "</xsl:stylesheet>";
		StringWriter out = new StringWriter();
		// The system id is the base URI for the stylesheet, so relative href values on xsr:script
		// resolve against it.
		factory.newTransformer(new StreamSource(new StringReader(stylesheet), systemId))
				.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
		return out.toString();
	}

	static String transform(String templates, String xml) throws TransformerException {
		// Tests that load no relative resources use a fixed system id.
		return transform("file:/test.xsl", templates, xml, null);
	}

	@Test
	public void inlineScriptGetsParamsAndABodyMadeByXslt() throws Exception {
		// The body is built by XSLT. The value-of yields the text n * 2, so the script starts with
		// n * 2 + 1, and count(//item) = 3 gives 7. The value of s comes from its content,
		// "x-one". e has neither select nor content and prints null. all holds three items, so
		// length is 3 and all[2] is "three". The typeof list shows number, string and boolean.
		assertEquals("<out>7|x-one|null|3,three|number,string,boolean</out>", transform(
				"<xsl:template match='/'><out><xsr:script>"
				+ "<xsr:with-param name='n' select='count(//item)'/>"
				+ "<xsr:with-param name='s'><xsl:value-of select=\"concat('x-', //item[1])\"/></xsr:with-param>"
				+ "<xsr:with-param name='e'/>"
				+ "<xsr:with-param name='all' select='//item'/>"
				+ "<xsr:with-param name='b' select='true()'/>"
				+ "<xsr:body><xsl:value-of select=\"'n * 2'\"/> + 1 + '|' + s + '|' + e + '|' + all.length"
				+ " + ',' + all[2] + '|' + [typeof n, typeof s, typeof b]</xsr:body>"
				+ "</xsr:script></out></xsl:template>", LIST));
	}

	@Test
	public void scriptInAVariableKeepsItsParamNames() throws Exception {
		// The variable captures the script's text output, 3 + 1 = 4, under the param name k.
		assertEquals("<var>4</var>", transform("<xsl:template match='/'><xsl:variable name='v'><xsr:script>"
				+ "<xsr:with-param name='k' select='3'/><xsr:body>k+1</xsr:body></xsr:script></xsl:variable>"
				+ "<var><xsl:value-of select='$v'/></var></xsl:template>", LIST));
	}

	@Test
	public void hrefScriptDefinesAFunctionForLaterScripts() throws Exception {
		// The library sits in a lib folder under the temporary root. The stylesheet's system id
		// points into that root, so href='lib/greet.js' resolves to the library.
		File lib = new File(folder.newFolder("lib"), "greet.js");
		Files.write(lib.toPath(), "function greet(who) { return 'hello ' + who; }".getBytes("UTF-8"));
		String systemId = new File(folder.getRoot(), "test.xsl").toURI().toString();
		// The href script defines greet and writes nothing before out. The later script can still
		// call greet because all scripts share one global scope.
		assertEquals("<out>hello three</out>", transform(systemId, "<xsl:template match='/'>"
				+ "<xsr:script href='lib/greet.js'/>"
				+ "<out><xsr:script><xsr:with-param name='w' select='//item[3]'/><xsr:body>greet(w)</xsr:body>"
				+ "</xsr:script></out></xsl:template>", LIST, null));
	}

	@Test
	public void badUsesFailToCompileWithTheirMessage() throws Exception {
		// Each case pairs a bad template body with a fragment of the message it must report. The
		// fragment is matched by containment, not equality.
		String[][] cases = {
				{ "<xsr:body/>", "xsr:body must be immediately within xsr:script" },
				{ "<xsr:with-param name='a'/>", "xsr:with-param must be immediately within xsr:script" },
				{ "<xsr:script><xsr:body/><xsr:with-param name='a'/></xsr:script>", "xsr:body must come last" },
				{ "<xsr:script><xsr:body/><xsr:body/></xsr:script>", "Only one xsr:body is allowed" },
				{ "<xsr:script href='a.js'><xsr:body/></xsr:script>", "with an href attribute must not contain" },
				{ "<xsr:script><xsr:with-param name='a'/></xsr:script>", "must either define href attribute" },
				{ "<xsr:script><out/><xsr:body/></xsr:script>", "Only xsr:with-param and xsr:body are allowed" },
				{ "<xsr:script><xsr:with-param name='a'/><xsr:with-param name='a'/><xsr:body/></xsr:script>",
						"Duplicate parameter name" },
				{ "<xsr:script><xsr:with-param name='a' select='1'>2</xsr:with-param><xsr:body/></xsr:script>",
						"with a select attribute must be empty" },
				{ "<xsr:script><xsr:with-param select='1'/><xsr:body/></xsr:script>", "\"name\"" },
				{ "<xsr:script><xsr:with-param name='$a'/><xsr:body/></xsr:script>", "must not start with '$'" },
				{ "<xsr:script lang='js'><xsr:body/></xsr:script>", "lang" },
		};
		for (String[] c : cases) {
			final List<String> messages = new ArrayList<String>();
			// Warnings are ignored. Errors and fatal errors are both recorded, because the message
			// that matters may come through either one.
			ErrorListener listener = new ErrorListener() {
				public void warning(TransformerException e) {
				}

				public void error(TransformerException e) {
					messages.add(e.getMessage());
				}

				public void fatalError(TransformerException e) {
					messages.add(e.getMessage());
				}
			};
			try {
				transform("file:/test.xsl", "<xsl:template match='/'>" + c[0] + "</xsl:template>", LIST, listener);
				// Reaching this line means the bad stylesheet compiled, which fails the test.
				fail("compiled: " + c[0]);
			} catch (TransformerConfigurationException expected) {
				assertTrue(c[0] + " gave " + messages, messages.toString().contains(c[1]));
			}
		}
	}

	@Test
	public void xmlDocumentNamesTheCurrentAndTheDocumentElement() throws Exception {
		String script = "<xsr:script><xsr:body>var d = new XMLDocument(); d.currentElement + ' in '"
				+ " + d.documentElement</xsr:body></xsr:script>";
		// In the root template the current element is reported as null. Inside the item template
		// it is item. The document element is list both times.
		assertEquals("<r>null in list<i>item in list</i></r>", transform("<xsl:template match='/'><r>" + script
				+ "<xsl:apply-templates select='//item[1]'/></r></xsl:template>"
				+ "<xsl:template match='item'><i>" + script + "</i></xsl:template>", LIST));
	}
}
