package com.evvalio.common.message;

import com.ibm.mq.jms.MQTopic;
import com.ibm.mq.jms.MQTopicConnectionFactory;
import com.ibm.msg.client.wmq.WMQConstants;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.log4j.Logger;

/**
 * Publishes text messages to an MQ JMS topic.
 */
public class TopicMessageSender {

	private static final Logger log = Logger
			.getLogger(TopicMessageSender.class);

	private Connection con = null;

	private Session session;

	private MessageProducer producer;

	private final String destinationName;

	private final String QMGR;

	private final String hostname;

	private final String mqConnChannel;

	private final int port;

	private final String channel;

	/**
	 * @param destinationName
	 * @param mqConnChannel
	 * @param QMGR
	 * @param hostname
	 * @param port
	 * @param channel
	 * @throws JMSException
	 */
	public TopicMessageSender(String destinationName, String mqConnChannel,
			String QMGR, String hostname, int port, String channel)
			throws JMSException {

		this.destinationName = destinationName;
		this.mqConnChannel = mqConnChannel;
		this.QMGR = QMGR;
		this.hostname = hostname;
		this.port = port;
		this.channel = channel;

		// After construction the connection is open, and the caller owns it until closeAll().
		// If setUp fails, what it opened is closed here, as no caller can reach it.
		try {
			setUp();
		} catch (JMSException x) {
			closeAll();
			throw x;
		}
	}

	public String sendTextMessage(String strText, int iPriority)
			throws JMSException {

		// Passing a null type and a null correlation ID leaves those headers unset.
		return sendTextMessage(strText, null, iPriority, null, false);
	}

	public String sendTextMessage(String strText, String msgType, int iPriority)
			throws JMSException {

		return sendTextMessage(strText, msgType, iPriority, null, false);
	}

	public String sendTextMessage(String strText, String msgType,
			int iPriority, boolean isTrace) throws JMSException {

		return sendTextMessage(strText, msgType, iPriority, null, isTrace);
	}

	/**
	 * @param strText
	 *            the text message body
	 * @param msgType
	 *            the value to set in the JMS type header
	 * @param iPriority
	 *            the JMS priority
	 * @param strCorrelID
	 *            the JMS correlation ID
	 * @param isTrace
	 *            trace flag
	 * @return the JMS message ID, or null if the message was not sent
	 * @throws JMSException
	 */
	public String sendTextMessage(String strText, String msgType,
			int iPriority, String strCorrelID, boolean isTrace)
			throws JMSException {

		// Stays null if the publish fails or the producer is not a TopicPublisher.
		String result = null;

		try {

			log.debug("TopicMessageSender.sendTextMessage");
			log.info("Text Message= " + strText);

			TextMessage mess = session.createTextMessage();
			mess.setText(strText);

			if (msgType != null) {
				mess.setJMSType(msgType);
			}

			if (strCorrelID != null) {
				mess.setJMSCorrelationID(strCorrelID);
			}

			// The message is non-persistent and expires after 60000 ms (1 * 60 * 1000), so it is
			// dropped if nobody consumes it within a minute.
			if (producer instanceof TopicPublisher) {
				((TopicPublisher) producer).publish(mess,
						DeliveryMode.NON_PERSISTENT, iPriority, 1 * 60 * 1000);

				// The session is transacted, so nothing is delivered until this commit.
				session.commit();

				result = mess.getJMSMessageID();
			}

		} catch (JMSException x) {

			// The exception is logged and swallowed despite the throws clause, so callers see a
			// null ID and no exception.
			log.error("Error sending text message", x);
		}

		return result;
	}

	/**
	 * Close a JMS session.
	 */
	public void closeSession() {

		try {
			if (session != null) {
				session.close();

				log.info("Closed session for JMS Sender to "
						+ destinationName + ", for session oid " + session);
			}

		} catch (JMSException x) {
			log.error("JMSException is caught during session close: ", x);
		}

		// Cleared even when close fails, so a second call does nothing.
		session = null;
	}

	/**
	 * Return a new JMS TextMessage.
	 * 
	 * @return a new empty JMS TextMessage
	 * @throws JMSException
	 */
	public TextMessage createTextMessage() throws JMSException {

		TextMessage tmess = null;

		try {
			tmess = session.createTextMessage();

		} catch (JMSException x) {

			log.error("Could not create a text message in Message Sender : ", x);
			// Only the text of the cause is carried into the new exception.
			throw new JMSException(
					"Could not create a text message in Message Sender : " + x);
		}

		return tmess;
	}

	/**
	 * Close a JMS connection.
	 */
	public void closeConnection() {

		try {
			if (con != null) {
				con.close();

				log.info("Closed connection for JMS Sender to "
						+ destinationName);
			}

		} catch (JMSException x) {
			log.error("JMSException is caught during connection close", x);
		}

		con = null;
	}

	/**
	 * Close any producer, session and connection opened during the lifecycle of
	 * this object.
	 */
	public void closeAll() {

		// Children are closed before their parent: producer, then session, then connection.
		closeProducer();
		closeSession();
		closeConnection();
	}

	/**
	 * Close the message producer.
	 */
	public void closeProducer() {

		try {

			if (producer != null) {
				producer.close();
			}

		} catch (JMSException x) {

			log.warn("Error during closeProducer", x);
		}

		producer = null;
	}

	/**
	 * Return a Connection Factory based on the configured properties (means of
	 * connectivity, Queue Manager name etc.) for use in connecting to a JMS
	 * Topic.
	 * 
	 * @return a JMS ConnectionFactory
	 * @throws JMSException
	 */
	public ConnectionFactory getConnFact() throws JMSException {

		MQTopicConnectionFactory topConFact = null;

		try {
			topConFact = new MQTopicConnectionFactory();

			topConFact.setQueueManager(QMGR);

			// The comparison ignores case; any other value, null included, selects client (TCP)
			// transport.
			if (("MQBINDING").equalsIgnoreCase(mqConnChannel)) {

				log.info("Using MQ bindings");
				topConFact.setTransportType(WMQConstants.WMQ_CM_BINDINGS);

			} else {

				log.info("Using TCP bindings");
				topConFact.setTransportType(WMQConstants.WMQ_CM_CLIENT);
			}

			topConFact.setHostName(hostname);

			topConFact.setPort(port);

			topConFact.setChannel(channel);

		} catch (Exception x) {

			// The exception is swallowed. The factory may be returned partly configured, or null
			// if construction failed, which setUp checks.
			log.error("Exception caught getting connection factory", x);
		}

		return topConFact;
	}

	/**
	 * Set up JMS connections and resources.
	 * 
	 * @throws JMSException
	 */
	private void setUp() throws JMSException {

		log.info("Inside setup method");
		log.info("Queue Manager Name:" + QMGR);
		log.info("Topic destination:" + destinationName);
		log.info("Server Channel:" + channel);
		log.info("HostName:" + hostname);
		log.info("Port:" + port);

		ConnectionFactory connectionFactory = getConnFact();

		if (connectionFactory == null) {

			log.error("Connection factory is Invalid or not specified");

			throw new JMSException("Connection factory is null");
		}

		log.info("Connection factory is created");

		// This cast relies on getConnFact returning an MQTopicConnectionFactory.
		con = ((TopicConnectionFactory) connectionFactory)
				.createTopicConnection();

		// Each setUp, including a reconnect, registers a new listener on the new connection.
		con.setExceptionListener(new RebindExceptionListener());

		// Transacted session: published messages are committed explicitly
		session = ((TopicConnection) con).createTopicSession(true,
				Session.AUTO_ACKNOWLEDGE);

		log.info("Created session for JMS SENDER to destination,  "
				+ destinationName + " with oid " + session);

		// The topic is created directly from its name, not looked up.
		MQTopic topic = new MQTopic(destinationName);

		log.info("destination = " + topic + " for JMS SENDER has been resolved");

		producer = ((TopicSession) session).createPublisher(topic);

		log.info("producer = " + producer);
		log.info("destination = " + topic);

		con.start();

		log.info("Producer is created");
	}

	/**
	 * Inner class to handle the JMS connection re-establishment in case of
	 * connection broken. onException closes the sender and reopens the
	 * connection, then throws a RuntimeException.
	 */
	public class RebindExceptionListener implements ExceptionListener {

		/**
		 * This runs on the provider's thread. It replaces the connection, session and producer of
		 * this same sender, then always throws, even when the reconnect succeeds.
		 */
		public void onException(JMSException ex) {

			log.error("JMS Error occurred", ex);

			try {
				TopicMessageSender.this.closeAll();
				TopicMessageSender.this.setUp();

			} catch (Exception x) {
				log
						.error(
								"Couldn't even close down and restart the JMS connections",
								x);
			}

			log.debug("Throwing RuntimeException containing string: "
					+ ex.toString());

			throw new RuntimeException("Error reconnecting to JMS", ex);
		}
	}
}

// vim: set sw=4 tabstop=4 :
