package com.evvalio.common.message;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 * SCITopicHandler singleton to handle JMS interactions via a JMS TopicSender.
 */
public class SCITopicHandler {

	private static final Logger log = Logger.getLogger(SCITopicHandler.class);

	private static SCITopicHandler m_instance = null;

	private String destinationName, mqConnChannel, queueManager, hostname;
	private int port;
	private String channel;

	private SCITopicHandler() { }

	/**
	 * Created lazily and shared by every SCIMessage, so the MQ properties set here apply to all of
	 * them.
	 */
	public static SCITopicHandler getInstance() {
		if (m_instance == null) {
			synchronized (SCITopicHandler.class) {
				if (m_instance == null) {
					m_instance = new SCITopicHandler();
				}
			}
		}

		return m_instance;
	}

	/**
	 * Must be called before log(); until then every field is null and the port is 0.
	 */
	public void setMqProperties(
			String destinationName,
			String mqConnChannel,
			String queueManager,
			String hostname,
			int port,
			String channel) {

		this.destinationName = destinationName;
		this.mqConnChannel = mqConnChannel;
		this.queueManager = queueManager;
		this.hostname = hostname;
		this.port = port;
		this.channel = channel;
	}

	/**
	 * Publish the message to the configured JMS topic, using a new sender
	 * that is closed afterwards.
	 */
	public void log(SCIMessage message) {

		try {
			// A new connection, session and publisher are opened and closed for every message.
			TopicMessageSender messageSender = new TopicMessageSender(
					destinationName,
					mqConnChannel,
					queueManager,
					hostname,
					port,
					channel);

			int severity = message.getSeverity();

			// Send message to the JMS; the severity is its priority, kept within JMS's 0 to 9.
			String strJMSMessageID = messageSender.sendTextMessage(
					message.toString(), "", Math.min(Math.max(severity, 0), 9), false);

			// This is null if the send failed inside sendTextMessage.
			log.info("JMSMessageID:" + strJMSMessageID);
			log.info("Closing Sender's all session");
			messageSender.closeAll();
			log.info("========================================");

		} catch (JMSException x) {
			log.error("Failed to log to JMS", x);
		}
	}
}

// vim: set tabstop=4 shiftwidth=4 :
