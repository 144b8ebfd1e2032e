package com.evvalio.common.examples;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSubscriber;

import com.evvalio.common.message.SCIMessage;
import com.evvalio.common.message.SCITopicHandler;
import com.ibm.mq.jms.MQTopic;
import com.ibm.mq.jms.MQTopicConnectionFactory;
import com.ibm.msg.client.wmq.WMQConstants;

/**
 * Publishes an alarm and a progress message (the first two arguments) on the stand-in queue manager
 * over bindings, and prints each message that a subscriber on the topic receives, as the alarm and
 * progress watcher would.
 */
public class MessageExample {
	private static final String TOPIC = "SCI.ALARMS";
	private static final String QUEUE_MANAGER = "EXAMPLE.QM";

	public static void main(String[] args) throws Exception {
		SCITopicHandler.getInstance().setMqProperties(TOPIC, "MQBINDING", QUEUE_MANAGER, null, 0, null);

		MQTopicConnectionFactory factory = new MQTopicConnectionFactory();
		factory.setQueueManager(QUEUE_MANAGER);
		factory.setTransportType(WMQConstants.WMQ_CM_BINDINGS);
		TopicConnection con = factory.createTopicConnection();
		TopicSubscriber watcher = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(new MQTopic(TOPIC));
		con.start();

		SCIMessage.alarm(args[0]);
		SCIMessage.progressMessage(args[1]);

		for (int i = 0; i < 2; i++) {
			TextMessage message = (TextMessage) watcher.receive(5000);
			System.out.println(message == null ? "No message received" : message.getText());
		}

		con.close();
	}
}
