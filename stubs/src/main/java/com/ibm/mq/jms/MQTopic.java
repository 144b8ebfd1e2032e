// Stand-in for IBM's MQ client (com.ibm.mq.jms.MQTopic): a JMS topic of the given name, handed on to
// ActiveMQ. A real deployment puts IBM's client in place of the stubs module.
package com.ibm.mq.jms;

import org.apache.activemq.command.ActiveMQTopic;

public class MQTopic extends ActiveMQTopic {
	public MQTopic(String name) {
		super(name);
	}
}
