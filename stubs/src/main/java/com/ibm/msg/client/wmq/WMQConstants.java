// Stand-in for IBM's MQ client (com.ibm.msg.client.wmq.WMQConstants): only the transport types the
// project uses. A real deployment puts IBM's client in place of the stubs module.
package com.ibm.msg.client.wmq;

public interface WMQConstants {
	/** Connect to a queue manager on this same machine. */
	int WMQ_CM_BINDINGS = 0;

	/** Connect over TCP to a queue manager at a host name and port. */
	int WMQ_CM_CLIENT = 1;
}
