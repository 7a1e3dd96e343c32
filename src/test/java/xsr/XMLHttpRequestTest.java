/*
 * Each test runs a script against a small local HTTP server and compares the text the script
 * returns. A fresh server is started before every test and stopped after it. Scripts run through
 * XSRScriptTest.transform inside an xsr:script body. The server echoes what it received, so the
 * assertions can check the method, headers and body that XMLHttpRequest sent.
 */
package xsr;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class XMLHttpRequestTest {

	private HttpServer server;

	private String url;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port; url is built from the port actually bound
		// after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with the method, the X-Test and Authorization request headers and the request
		// body, or a 404 for /missing.
		server.createContext("/", exchange -> {
			// Missing headers come back from getFirst as null and print as "null", and an empty
			// body leaves a trailing space, so a plain GET echoes as "GET abc null ".
			String body = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
					+ exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 200;
			if (exchange.getRequestURI().getPath().equals("/missing")) {
				status = 404;
				body = "no such page";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// getWithAHeader reads this header back through x.responseHeaders.Tag.
			exchange.getResponseHeaders().add("Tag", "t1");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * The helper function error runs f and returns the first word of the thrown message, or 'none'
	 * if nothing was thrown. Tests can therefore compare error codes such as SECURITY_ERR instead
	 * of whole messages.
	 */
	private static String script(String body) throws Exception {
		return XSRScriptTest.transform("<xsl:template match='/'><xsr:script><xsr:body>"
				+ "function error(f) { try { f(); return 'none'; } catch (e) { return e.message.split(' ')[0]; } }\n"
				+ body + "</xsr:body></xsr:script></xsl:template>", "<x/>");
	}

	@Test
	public void getWithAHeader() throws Exception {
		// The handler sees states 1 to 4 in order. The echo is "GET abc null " because the X-Test
		// header came from the object given to send and no Authorization header was sent.
		assertEquals("1,2,3,4|200|OK|GET abc null |t1", script("var states = [];"
				+ "var x = new XMLHttpRequest(); x.onreadystatechange = function () { states.push(x.readyState); };"
				+ "x.open('GET', '" + url + "/page#frag'); x.send({'X-Test': 'abc'});"
				+ "states + '|' + x.status + '|' + x.statusText + '|' + x.responseText + '|' + x.responseHeaders.Tag"));
	}

	@Test
	public void postSendsItsBody() throws Exception {
		// The stylesheet text &amp; reaches the script as "&", so the body "a=1&b=2" is sent and
		// echoed back. The serializer escapes it again in the output. The lower-case 'post' still
		// arrives as POST.
		assertEquals("POST null null a=1&amp;b=2", script("var x = new XMLHttpRequest();"
				+ "x.open('post', '" + url + "/form'); x.send({}, 'a=1&amp;b=2'); x.responseText"));
	}

	@Test
	public void credentialsFromOpenOrTheUrlAreSent() throws Exception {
		// Both calls must send the same Authorization header. The first takes its credentials from
		// open's user and password arguments. The second takes them from the user:pw@ part that
		// replace inserts after the scheme.
		assertEquals("GET null Basic dXNlcjpwdw== |GET null Basic dXNlcjpwdw== ", script("function get(u, user, pw) {"
				+ " var x = new XMLHttpRequest(); x.open('GET', u, false, user, pw); x.send({}); return x.responseText; }"
				+ "get('" + url + "/a', 'user', 'pw') + '|' + get('" + url.replace("//", "//user:pw@") + "/a')"));
	}

	@Test
	public void errorStatusCompletesAndIOFailureThrows() throws Exception {
		// The socket is closed when the try ends, which leaves a port with no listener. Sending to
		// it is expected to end in an IOException.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		// A 404 still completes to readyState 4 with its status text and body. The same object is
		// then reopened on the closed port.
		assertEquals("4 404 Not Found no such page|IOException", script("var x = new XMLHttpRequest();"
				+ "x.open('GET', '" + url + "/missing'); x.send({});"
				+ "var r = x.readyState + ' ' + x.status + ' ' + x.statusText + ' ' + x.responseText;"
				+ "x.open('GET', 'http://127.0.0.1:" + closedPort + "/'); r + '|' + error(function () { x.send({}); })"));
	}

	@Test
	public void badCallsThrowTheirErrors() throws Exception {
		// The codes appear in call order. The three open calls all fail, so the object is never
		// opened, and both send and reading status give INVALID_STATE_ERR.
		assertEquals("SECURITY_ERR NOT_SUPPORTED_ERR SYNTAX_ERR INVALID_STATE_ERR INVALID_STATE_ERR",
				script("var x = new XMLHttpRequest(); [error(function () { x.open('trace', '" + url + "'); }),"
						+ "error(function () { x.open('GET', 'ftp://127.0.0.1/'); }),"
						+ "error(function () { x.open('GE T', '" + url + "'); }),"
						+ "error(function () { x.send({}); }),"
						+ "error(function () { return x.status; })].join(' ')"));
	}
}
