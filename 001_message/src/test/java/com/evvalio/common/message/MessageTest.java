/*
 * Tests that text sent through SCIMessage, SCITopicHandler and TopicMessageSender reaches a JMS
 * topic. Each test opens a separate watcher connection to the same queue manager and transport and
 * subscribes before anything is sent, then reads with a timed receive. Connection failures are
 * checked both as a thrown JMSException and as a log line. Tests that change state for the whole
 * JVM, such as the default time zone or a log4j appender, put it back in a finally block.
 */
package com.evvalio.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSubscriber;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.ibm.mq.jms.MQTopic;
import com.ibm.mq.jms.MQTopicConnectionFactory;
import com.ibm.msg.client.wmq.WMQConstants;

public class MessageTest {
	/**
	 * Matches the prefix each message starts with: a four-digit year, month and day joined by
	 * dots, then hours, minutes and seconds, then a GMT offset whose hour may have one or more
	 * digits and whose minutes have two, as in "(GMT +5:30)".
	 */
	private static final String STAMP = "\\d{4}\\.\\d{2}\\.\\d{2} \\d{2}:\\d{2}:\\d{2} \\(GMT [+-]\\d+:\\d{2}\\)";

	/**
	 * A non-durable topic subscriber only gets messages published after it exists, so it is
	 * created before sending; the connection delivers nothing until start() is called.
	 */
	private static TopicSubscriber subscribe(TopicConnection con, String topic) throws JMSException {
		TopicSubscriber subscriber = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(new MQTopic(topic));
		con.start();
		return subscriber;
	}

	private static TopicConnection connect(int transportType, String queueManager, int port) throws JMSException {
		MQTopicConnectionFactory factory = new MQTopicConnectionFactory();
		factory.setQueueManager(queueManager);
		factory.setTransportType(transportType);
		factory.setHostName("localhost");
		factory.setPort(port);
		return factory.createTopicConnection();
	}

	/**
	 * receive returns null after the 5000 ms timeout, so this assertion turns a lost message into
	 * a clear failure rather than a NullPointerException from getText().
	 */
	private static String receiveText(TopicSubscriber subscriber) throws JMSException {
		TextMessage message = (TextMessage) subscriber.receive(5000);
		assertNotNull("no message received", message);
		return message.getText();
	}

	@Test
	public void alarmAndProgressMessageReachTheTopic() throws Exception {
		// The watcher and the handler both use bindings to QM.REPORT, so they reach the same
		// broker; the bindings factory goes by queue manager alone, which is why port is 0.
		TopicConnection watcher = connect(WMQConstants.WMQ_CM_BINDINGS, "QM.REPORT", 0);
		try {
			TopicSubscriber subscriber = subscribe(watcher, "SCI.ALARMS");
			SCITopicHandler.getInstance().setMqProperties("SCI.ALARMS", "MQBINDING", "QM.REPORT", null, 0, null);

			SCIMessage.alarm("Disk full");
			SCIMessage.progressMessage("Backup done");

			// Both messages go to one topic in publish order, so the first receive must be the
			// alarm tagged AL and the second the progress message tagged PR.
			assertTrue(receiveText(subscriber).matches(STAMP + " \\[ AL \\] Disk full"));
			assertTrue(receiveText(subscriber).matches(STAMP + " \\[ PR \\] Backup done"));
		} finally {
			watcher.close();
		}
	}

	@Test
	public void sendTextMessageOnClientAndBindings() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("client-test");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		int port = broker.addConnector("tcp://127.0.0.1:0").getConnectUri().getPort();
		broker.start();
		TopicConnection clientWatcher = connect(WMQConstants.WMQ_CM_CLIENT, "QM.CLIENT", port);
		TopicConnection bindingsWatcher = connect(WMQConstants.WMQ_CM_BINDINGS, "QM.DIRECT", 0);
		try {
			TopicSubscriber subscriber = subscribe(clientWatcher, "ORDERS");
			TopicMessageSender sender = new TopicMessageSender("ORDERS", "CLIENT", "QM.CLIENT", "localhost", port, "SVRCONN");
			// The returned id must equal the JMSMessageID the subscriber sees, and the type,
			// correlation id and priority 7 must arrive unchanged.
			String id = sender.sendTextMessage("order 42", "ORDER", 7, "corr-1", false);
			sender.closeAll();

			TextMessage received = (TextMessage) subscriber.receive(5000);
			assertNotNull(id);
			assertEquals(id, received.getJMSMessageID());
			assertEquals("order 42", received.getText());
			assertEquals("ORDER", received.getJMSType());
			assertEquals("corr-1", received.getJMSCorrelationID());
			assertEquals(7, received.getJMSPriority());

			// Bindings is chosen whatever the case of MQBINDING.
			subscriber = subscribe(bindingsWatcher, "ORDERS");
			sender = new TopicMessageSender("ORDERS", "mqBinding", "QM.DIRECT", null, 0, null);
			assertNotNull(sender.sendTextMessage("order 43", 4));
			sender.closeAll();
			assertEquals("order 43", receiveText(subscriber));
		} finally {
			clientWatcher.close();
			bindingsWatcher.close();
			broker.stop();
		}
	}

	@Test
	public void timeStampShowsTheGmtOffset() {
		TimeZone defaultZone = TimeZone.getDefault();
		try {
			// The hour of the offset loses its leading zero while the minutes keep two digits, so
			// +05:30 shows as "+5:30" and a zero offset as "+0:00".
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
			assertTrue(new SCIMessage("x", 1).getTimeStamp().endsWith(" (GMT +5:30)"));
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
			assertTrue(new SCIMessage("x", 1).getTimeStamp().endsWith(" (GMT -3:30)"));
			TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
			assertTrue(new SCIMessage("x", 1).getTimeStamp().endsWith(" (GMT +0:00)"));
		} finally {
			// TimeZone.setDefault affects the whole JVM, so the saved zone is restored for the
			// tests that follow.
			TimeZone.setDefault(defaultZone);
		}
	}

	@Test
	public void unknownSeverityIsShownAsAlarm() {
		assertTrue(new SCIMessage("odd", 99).toString().matches(STAMP + " \\[ AL \\] odd"));
	}

	@Test
	public void unreachableQueueManagerIsOnlyLogged() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, and closing the socket at once leaves nothing
		// listening there, so a client connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}

		try {
			new TopicMessageSender("SCI.ALARMS", "CLIENT", "QM.GONE", "localhost", port, "SVRCONN");
			fail("expected JMSException");
		} catch (JMSException expected) {
		}

		StringWriter logged = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), logged);
		Logger.getLogger(SCITopicHandler.class).addAppender(appender);
		try {
			SCITopicHandler.getInstance().setMqProperties("SCI.ALARMS", "CLIENT", "QM.GONE", "localhost", port, "SVRCONN");
			// Unlike the sender's constructor, the alarm does not throw when the queue manager
			// cannot be reached. The failure only shows as an ERROR line, which SimpleLayout
			// writes as "LEVEL - message".
			SCIMessage.alarm("nobody listens");
		} finally {
			Logger.getLogger(SCITopicHandler.class).removeAppender(appender);
		}
		assertTrue(logged.toString().contains("ERROR - Failed to log to JMS"));
	}
}
