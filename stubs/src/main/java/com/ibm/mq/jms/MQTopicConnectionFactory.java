// Stand-in for IBM's MQ client (com.ibm.mq.jms.MQTopicConnectionFactory), handed on to ActiveMQ.
// Bindings: an in-VM, non-persistent broker named after the queue manager (a queue manager on this
// same machine). Client: plain tcp://hostname:port, which fails at once when nothing listens there.
// A real deployment puts IBM's client in place of the stubs module.
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;

import org.apache.activemq.ActiveMQConnectionFactory;

import com.ibm.msg.client.wmq.WMQConstants;

public class MQTopicConnectionFactory extends ActiveMQConnectionFactory {
	private String queueManager;
	private int transportType;
	private String hostName;
	private int port;

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** The server-connection channel has no counterpart in ActiveMQ, so it is not used. */
	public void setChannel(String channel) {
	}

	@Override
	public TopicConnection createTopicConnection() throws JMSException {
		setBrokerURL(transportType == WMQConstants.WMQ_CM_BINDINGS
				? "vm://" + queueManager + "?broker.persistent=false&broker.useJmx=false"
				: "tcp://" + hostName + ":" + port);
		return super.createTopicConnection();
	}
}
