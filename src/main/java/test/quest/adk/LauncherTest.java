/*
 * Starts a Launcher in a temporary install directory built from a copy of the conf directory, with
 * free ports written into the copied service definitions. The test drives it as a socket client.
 * createAgent sets the system properties before constructing the Launcher. testServeAndShutdown
 * sends control commands and matches replies to requests by sequence number, through a queue that
 * the client listener fills. stopAgent shuts down and deletes the directory.
 * testShutdownNeedsAdmin calls processMessage directly, without starting the agent.
 */
package test.quest.adk;

import com.raldaro.adk.AgentExitState;
import com.raldaro.adk.Launcher;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.comm.client.SocketClientComms;
import com.raldaro.adk.constants.AgentProperties;
import com.raldaro.adk.constants.ControlCommands;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.security.Role;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * <p>Description: Tests for {@link Launcher}: the agent starts from a copy of the shipped conf,
 * answers a client over 127.0.0.1 and stops on the client's shutdown command.</p>
 */
public class LauncherTest extends Assert
{
	private File dir;
	private int port;
	private Launcher launcher;
	private SocketClientComms client;
	/**
	 * Filled on the client's listener thread and drained by send on the test thread. A blocking
	 * queue lets send wait with a timeout.
	 */
	private final BlockingQueue<Message> replies = new LinkedBlockingQueue<Message>();

	@Before
	public void createAgent() throws Exception
	{
		dir = Files.createTempDirectory("launchertest").toFile();
		File conf = new File(dir, "conf");
		// The test works on a copy, so rewriting ports and any state the agent writes never touch
		// the source conf directory.
		FileUtils.copyFiles(new File(AgentProperties.CONF_DIR_NAME), conf, true);
		// Free ports for the comms and web services, so the test collides with no running agent.
		port = setPort(new File(conf, "SERVICE/communicationsservice.xml"), "3843");
		setPort(new File(conf, "SERVICE/webservice.xml"), "40403");
		// These properties are set before the Launcher is constructed. They are never cleared, so
		// they stay in force for later code in the same JVM.
		System.setProperty(AgentProperties.INSTALL_DIR, dir.getPath());
		System.setProperty(AgentProperties.CONF_DIR, conf.getPath());
		System.setProperty(AgentProperties.LOG_DIR, new File(dir, "log").getPath());
		System.setProperty(AgentProperties.STORAGE_DIR, new File(dir, "data").getPath());
		System.setProperty(AgentProperties.REGISTRY, "44");
		launcher = new Launcher(conf);
	}

	@After
	public void stopAgent()
	{
		// client is set only after testServeAndShutdown has started the agent. For
		// testShutdownNeedsAdmin, disconnect and shutdown are skipped.
		if (client != null)
		{
			client.disconnect("test over");
			launcher.shutdown(true);
		}
		// Runs after both tests and removes the copied conf together with any log and data the
		// agent wrote under dir.
		FileUtils.deleteDirectoryAndContents(dir);
	}

	@Test
	public void testServeAndShutdown() throws Exception
	{
		// As Launcher.main does, without its wait for the shutdown request and its System.exit.
		launcher.start();
		client = new SocketClientComms(null);
		// Queues every incoming message for send to match later. The listener returns null.
		client.addMessageListener(msg -> {
			replies.add(msg);
			return null;
		});
		client.connect("127.0.0.1", port);

		Message reply = send(ControlCommands.MONITOR);
		assertEquals(MessageType.CONTROL_COMMAND, reply.getMessageType());
		assertEquals(ControlCommands.MONITOR, reply.getProperty(ControlCommands.COMMAND));
		assertEquals("ADK.Data", reply.getXMLData().getName());
		assertFalse("No runtime statistics", reply.getXMLData().getChildren().isEmpty());

		reply = send("noSuchCommand");
		assertEquals(MessageType.ERROR_RESPONSE, reply.getMessageType());
		assertTrue(reply.getProperty("ErrorMessageKey"), reply.getProperty("ErrorMessageKey").contains("Unknown control command noSuchCommand"));
		// The unknown command was answered with an error and did not count as a shutdown request.
		assertEquals("no", launcher.getRuntimeStatistics().get("Shutdown Requested"));

		assertEquals(MessageType.SIMPLE_RESPONSE, send(ControlCommands.SHUTDOWN).getMessageType());
		// Once SHUTDOWN has been acknowledged, the statistic holds the exit state instead of "no".
		assertEquals(AgentExitState.STOP, launcher.getRuntimeStatistics().get("Shutdown Requested"));
		// What main does once the request is in: stop the agent, then exit with the state's code.
		launcher.shutdown(true);
		assertEquals(AgentExitState.STOP, launcher.getAgent().getExitState());
		assertEquals(0, AgentExitState.STOP.getCode());
	}

	@Test
	public void testShutdownNeedsAdmin() throws Exception
	{
		// The role comes from the connection, which is ADMIN without authentication: a USER one is
		// handed to the listener as the comms service would. The agent need not run for this.
		Message msg = new Message(MessageType.CONTROL_COMMAND);
		msg.setProperty(ControlCommands.COMMAND, ControlCommands.SHUTDOWN);
		msg.setProperty("role", Role.USER.toString());
		try
		{
			launcher.processMessage(msg);
			fail("A USER may not shut the agent down");
		}
		catch (ProcessMessageException expected)
		{
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Insufficient privileges"));
		}
		// The refused request leaves the agent unmarked for shutdown.
		assertEquals("no", launcher.getRuntimeStatistics().get("Shutdown Requested"));
	}

	private Message send(String command) throws Exception
	{
		Message msg = new Message(MessageType.CONTROL_COMMAND);
		msg.setProperty(ControlCommands.COMMAND, command);
		// The reply's SequenceNumber property is compared as text against this number.
		String sequence = Integer.toString(client.sendMessage(msg));
		// Other messages (e.g. the login acknowledgement) are passed over.
		for (Message reply; (reply = replies.poll(10, TimeUnit.SECONDS)) != null;)
		{
			if (sequence.equals(reply.getProperty("SequenceNumber")))
			{
				return reply;
			}
		}
		throw new AssertionError("No reply to " + command);
	}

	/**
	 * Replaces the shipped port in a copied service definition with a free one.
	 */
	private static int setPort(File file, String shipped) throws Exception
	{
		int port;
		// Port 0 asks the system for any free port. The socket is closed as soon as the number is
		// read, before the agent starts, leaving the port for the agent to bind.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Path path = file.toPath();
		String xml = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		// Replaces only the shipped port when it appears as whole element text between '>' and
		// '<'. The same digits inside attribute values or longer numbers are left alone, and every
		// match is replaced.
		Files.write(path, xml.replace(">" + shipped + "<", ">" + port + "<").getBytes(StandardCharsets.UTF_8));
		return port;
	}
}
