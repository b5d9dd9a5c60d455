/*
 * Unit tests that run OutOfProcessWebRequest.doRequest against jMock mocks of its factory,
 * configuration, connection and streams, so no real socket is opened. Each test declares the exact
 * calls expected, each exactly once: the URL built from a null IP address and port "1234",
 * optional Basic authorization, timeouts, request headers and a single write of the body. After
 * that comes either a data processor built from the response stream or, when reading the response
 * fails, one built from the error stream text. checkDataWritten then inspects the captured body
 * bytes for the delimiter and command layout.
 */
package test.quest.adk.runtime.collector.oop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.oop.Factory;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorConfiguration;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessCollectorErrorType;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessDataProcessor;
import com.raldaro.adk.runtime.collector.oop.OutOfProcessWebRequest;
import com.raldaro.adk.runtime.collector.oop.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class OutOfProcessWebRequestTest extends MockBaseClass {
	
	/**
	 * The command sent in every test; checkDataWritten compares the body against its
	 * default-charset bytes.
	 */
	private static final String COMMAND = "global/SetLogLevel?loglevel=DEBUG";
	private OutOfProcessWebRequest webRequest;
	/**
	 * All collaborators come from the inherited mock context, so any call a test's expectations do
	 * not declare fails that test.
	 */
	private Factory factory = context.mock(Factory.class);
	private HttpURLConnection connection = context.mock(HttpURLConnection.class);
	private OutOfProcessCollectorConfiguration config = context.mock(OutOfProcessCollectorConfiguration.class);
	private OutOfProcessDataProcessor dataProcessor = context.mock(OutOfProcessDataProcessor.class);
	private InputStream inputStream = context.mock(InputStream.class, "inputStream");
	private OutputStream outputStream = context.mock(OutputStream.class, "outputStream");
	/**
	 * The URL each test expects when getIPAddress returns null and getPort returns "1234".
	 */
	private String url = "http://localhost:1234/CommandInBody";

	@Before
	public void before() {
		// A fresh request per test, built on the mock factory so the connection and processor it
		// uses are the ones each test returns.
		webRequest = new OutOfProcessWebRequest(factory);
	}

	/**
	 * Test a web request with authentication.
	 */
	@Test
	public void testAuthenticatedSuccesfullRequest() {
		// Any exception, including one raised by an unmet or unexpected call during doRequest,
		// becomes a JUnit failure carrying its text.
		try {
			final List<byte[]> listOfBytes = new ArrayList<byte[]>();
			context.checking(new EnhancedExpectations() {{ 
				oneOf(config).getIPAddress(); will(returnValue(null));
				oneOf(config).getPort(); will(returnValue("1234"));
				oneOf(config).useAuthentication(); will(returnValue(true));
				oneOf(config).getPassword(); will(returnValue("trout25"));
				oneOf(factory).openConnection(with(equal(new URL(url)))); will(returnValue(connection));
				// Only the "Basic " prefix of the Authorization value is checked, so how the
				// credentials are encoded is not pinned down here.
				oneOf(connection).setRequestProperty(with(equal("Authorization")), with(new StartsWithMatcher("Basic ")));
				
				oneOf(config).getConnectTimeout(); will(returnValue(10000));
				oneOf(connection).setConnectTimeout(10000);
				oneOf(config).getReadTimeout(); will(returnValue(10000));
				oneOf(connection).setReadTimeout(10000);

				oneOf(connection).setDoOutput(true);
				oneOf(connection).setRequestProperty("Content-Type", "application/octet-stream");
				// 95 is the expected body length for COMMAND with no query; the query test expects
				// 103, which is 8 more for "select 1".
				oneOf(connection).setRequestProperty("Content-Length", "95");
				oneOf(connection).setRequestProperty("Connection", "Keep-Alive");
				oneOf(connection).setRequestProperty("Keep-Alive", "timeout=300, max=600");
				oneOf(connection).getOutputStream(); will(returnValue(outputStream));
				// The body must go out in exactly one write; the buffer is handed to
				// captureByteArray for checkDataWritten, while offset and length may be anything.
				oneOf(outputStream).write(with(captureByteArray(listOfBytes)), with(any(Integer.class)), with(any(Integer.class)));
				oneOf(outputStream).flush();
				oneOf(outputStream).close();
				oneOf(connection).getInputStream(); will(returnValue(inputStream));
				
				// The processor is created from whatever stream the connection returned, and that
				// stream must then be closed exactly once.
				oneOf(factory).newDataProcessor(with(any(InputStream.class))); will(returnValue(dataProcessor));
				oneOf(inputStream).close();
			}});

			OutOfProcessDataProcessor processor = webRequest.doRequest(config, COMMAND);
			
			assertSame("Invalid data processor:", dataProcessor, processor);
			
			checkDataWritten(listOfBytes, null);
		} catch (Exception e) {
			fail(e.toString());
		}
	}

	/**
	 * Checks the captured body: exactly one write, starting with the delimiter, then the command
	 * bytes, then two more delimiters, each preceded by one unchecked byte, and finally the query
	 * bytes when query is non-null. Ranges are read from offset 0 of the buffer, so bytes past the
	 * last checked range are ignored.
	 */
	private void checkDataWritten(final List<byte[]> listOfBytes,
			byte[] query) {
		
		assertEquals("Wrong number of writes",
				1,
				listOfBytes.size());

		int from = 0;
		int to = from + OutOfProcessWebRequest.COMMAND_DELIMITER_BYTES.length;
		assertTrue("Expected a command delimiter",
				Arrays.equals(OutOfProcessWebRequest.COMMAND_DELIMITER_BYTES, Arrays.copyOfRange(listOfBytes.get(0), from, to)));

		from = to;
		to = from + COMMAND.getBytes().length;
		
		assertEquals("Expected a command",
				COMMAND,
				new String(Arrays.copyOfRange(listOfBytes.get(0), from, to)));

		// The +1 skips one byte after the command that this check leaves unverified; the same skip
		// precedes the third delimiter.
		from = to + 1;
		to = from + OutOfProcessWebRequest.COMMAND_DELIMITER_BYTES.length;
		assertTrue("Expected a command delimiter",
				Arrays.equals(OutOfProcessWebRequest.COMMAND_DELIMITER_BYTES, Arrays.copyOfRange(listOfBytes.get(0), from, to)));
		
		from = to + 1;
		to = from + OutOfProcessWebRequest.COMMAND_DELIMITER_BYTES.length;
		assertTrue("Expected a command delimiter",
				Arrays.equals(OutOfProcessWebRequest.COMMAND_DELIMITER_BYTES, Arrays.copyOfRange(listOfBytes.get(0), from, to)));
		
		// The query begins right after the third delimiter, with no skipped byte.
		if (query != null) {
			from = to;
			to = from + query.length;
			assertTrue("Query has wrong contents",
					Arrays.equals(query, Arrays.copyOfRange(listOfBytes.get(0), from, to)));
		}
	}
	
	/**
	 * Test a web request without authentication.
	 */
	@Test
	public void testSuccesfullRequest() {
		try {
			final List<byte[]> listOfBytes = new ArrayList<byte[]>();
			context.checking(new EnhancedExpectations() {{ 
				oneOf(config).getIPAddress(); will(returnValue(null));
				oneOf(config).getPort(); will(returnValue("1234"));
				// Without authentication, neither a password lookup nor an Authorization header is
				// expected.
				oneOf(config).useAuthentication(); will(returnValue(false));
				oneOf(factory).openConnection(with(equal(new URL(url)))); will(returnValue(connection));
				
				oneOf(config).getConnectTimeout(); will(returnValue(10000));
				oneOf(connection).setConnectTimeout(10000);
				oneOf(config).getReadTimeout(); will(returnValue(10000));
				oneOf(connection).setReadTimeout(10000);

				oneOf(connection).setDoOutput(true);
				oneOf(connection).setRequestProperty("Content-Type", "application/octet-stream");
				oneOf(connection).setRequestProperty("Content-Length", "95");
				oneOf(connection).setRequestProperty("Connection", "Keep-Alive");
				oneOf(connection).setRequestProperty("Keep-Alive", "timeout=300, max=600");
				oneOf(connection).getOutputStream(); will(returnValue(outputStream));
				oneOf(outputStream).write(with(captureByteArray(listOfBytes)), with(any(Integer.class)), with(any(Integer.class)));
				oneOf(outputStream).flush();
				oneOf(outputStream).close();
				oneOf(connection).getInputStream(); will(returnValue(inputStream));
				
				oneOf(factory).newDataProcessor(with(any(InputStream.class))); will(returnValue(dataProcessor));
				oneOf(inputStream).close();
			}});

			OutOfProcessDataProcessor processor = webRequest.doRequest(config, COMMAND);
			
			assertSame("Invalid data processor:", dataProcessor, processor);

			checkDataWritten(listOfBytes, null);
		} catch (Exception e) {
			fail(e.toString());
		}
	}

	/**
	 * Test a web request with a query and timeout
	 */
	@Test
	public void testSuccesfullRequestWithQuery() {
		try {
			final List<byte[]> listOfBytes = new ArrayList<byte[]>();
			final byte[] query = Utils.toBytes("select 1");
			// 15 * 20 * 1000 = 300000, passed directly to doRequest as the read timeout.
			final int timeout = 15 * 20 * 1000;
			
			context.checking(new EnhancedExpectations() {{ 
				oneOf(config).getIPAddress(); will(returnValue(null));
				oneOf(config).getPort(); will(returnValue("1234"));
				oneOf(config).useAuthentication(); will(returnValue(false));
				oneOf(factory).openConnection(with(equal(new URL(url)))); will(returnValue(connection));
				
				oneOf(config).getConnectTimeout(); will(returnValue(10000));
				oneOf(connection).setConnectTimeout(10000);
				// With an explicit timeout, getReadTimeout is not expected: the passed value goes
				// to setReadTimeout, while the connect timeout still comes from the config.
				oneOf(connection).setReadTimeout(timeout);

				oneOf(connection).setDoOutput(true);
				oneOf(connection).setRequestProperty("Content-Type", "application/octet-stream");
				oneOf(connection).setRequestProperty("Content-Length", "103");
				oneOf(connection).setRequestProperty("Connection", "Keep-Alive");
				oneOf(connection).setRequestProperty("Keep-Alive", "timeout=300, max=600");
				oneOf(connection).getOutputStream(); will(returnValue(outputStream));
				oneOf(outputStream).write(with(captureByteArray(listOfBytes)), with(any(Integer.class)), with(any(Integer.class)));
				oneOf(outputStream).flush();
				oneOf(outputStream).close();
				oneOf(connection).getInputStream(); will(returnValue(inputStream));
				
				oneOf(factory).newDataProcessor(with(any(InputStream.class))); will(returnValue(dataProcessor));
				oneOf(inputStream).close();
			}});

			// This overload also takes a third argument, null here, plus the query bytes and the
			// read timeout.
			OutOfProcessDataProcessor processor = webRequest.doRequest(config, COMMAND, null, query, timeout);
			
			assertSame("Invalid data processor:", dataProcessor, processor);

			checkDataWritten(listOfBytes, query);
		} catch (Exception e) {
			fail(e.toString());
		}
	}
	/**
	 * Test web request failure, use the other form of doRequest with defaulted timeouts.
	 */
	@Test
	public void testFailedRequest() throws IOException, ADKException {
		// Supplies the bytes "error" as the connection's error stream. This test declares its
		// exceptions instead of catching them, so they reach JUnit directly.
		final ByteArrayInputStream errorBAIS = new ByteArrayInputStream("error".getBytes());
		final List<byte[]> listOfBytes = new ArrayList<byte[]>();
		context.checking(new EnhancedExpectations() {{ 
			oneOf(config).getIPAddress(); will(returnValue(null));
			oneOf(config).getPort(); will(returnValue("1234"));
			oneOf(config).useAuthentication(); will(returnValue(false));
			oneOf(factory).openConnection(with(equal(new URL(url)))); will(returnValue(connection));
			
			oneOf(config).getConnectTimeout(); will(returnValue(10000));
			oneOf(connection).setConnectTimeout(10000);
			oneOf(config).getReadTimeout(); will(returnValue(10000));
			oneOf(connection).setReadTimeout(10000);

			oneOf(connection).setDoOutput(true);
			oneOf(connection).setRequestProperty("Content-Type", "application/octet-stream");
			oneOf(connection).setRequestProperty("Content-Length", "95");
			oneOf(connection).setRequestProperty("Connection", "Keep-Alive");
			oneOf(connection).setRequestProperty("Keep-Alive", "timeout=300, max=600");
			oneOf(connection).getOutputStream(); will(returnValue(outputStream));
			oneOf(outputStream).write(with(captureByteArray(listOfBytes)), with(any(Integer.class)), with(any(Integer.class)));
			oneOf(outputStream).flush();
			oneOf(outputStream).close();
			// Reading the response fails, after which doRequest is expected to ask for the
			// response code, the response message and the error stream, in that order of
			// declaration.
			oneOf(connection).getInputStream(); will(throwException(new IOException()));
			oneOf(connection).getResponseCode();
			oneOf(connection).getResponseMessage();
			oneOf(connection).getErrorStream(); will(returnValue(errorBAIS));
			
			// The error text sits between the "OOPCollector request failed : " prefix and a
			// trailing newline, and the processor is built with COLLECTOR_ERROR; no input stream
			// close is expected on this path.
			oneOf(factory).newDataProcessor("OOPCollector request failed : error\n", OutOfProcessCollectorErrorType.COLLECTOR_ERROR); will(returnValue(dataProcessor));
		}});

		OutOfProcessDataProcessor processor = webRequest.doRequest(config, COMMAND);
		
		assertSame("Invalid data processor:", dataProcessor, processor);

		checkDataWritten(listOfBytes, null);
	}

	/**
	 * Hamcrest matcher accepting any String that begins with the given prefix. A non-String
	 * argument throws ClassCastException, and null throws NullPointerException.
	 */
	private static class StartsWithMatcher extends BaseMatcher<String> {

		private final String prefix;
		private Object matched;

		public StartsWithMatcher(String prefix) {
			this.prefix = prefix;
		}
		
		@Override
		public boolean matches(Object obj) {
			// The argument is stored before the test so describeTo can show the actual value even
			// when the match fails.
			matched = obj;
			return ((String)obj).startsWith(prefix);
		}

		@Override
		public void describeTo(Description desc) {
			// Prints the last argument in quotes, or "null" in quotes if matches has not run yet.
			desc.appendText("\"" + matched + "\"");
		}
	}
}
