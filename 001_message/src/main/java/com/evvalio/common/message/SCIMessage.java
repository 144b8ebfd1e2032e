package com.evvalio.common.message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * An alarm or progress message that is published to a JMS topic through the
 * SCITopicHandler. The text sent is the timestamp (with GMT offset), a short
 * severity tag and the message body.
 */
public class SCIMessage {

	private static final Logger log = Logger.getLogger(SCIMessage.class);

	private static final int ALARM = 1;

	private static final int PROGRESS = 30;

	/**
	 * Shared by every instance; getCurrentTimeStamp locks dateFormatter because SimpleDateFormat
	 * keeps mutable state and is not thread-safe.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy.MM.dd HH:mm:ss");

	private String m_message;

	private String m_timestamp;

	private int m_severity;

	private SCITopicHandler handler;

	/**
	 * Create a SCIMessage.
	 * 
	 * @param message
	 *            text message
	 * @param severity
	 *            severity of the message
	 */

	public SCIMessage(String message, int severity) {

		handler = SCITopicHandler.getInstance();

		m_message = message;
		m_severity = severity;
		// The timestamp is fixed when the message is built, not when it is sent.
		m_timestamp = getCurrentTimeStamp();
	}

	/**
	 * Log a progress message.
	 * @param progress message body
	 */
	public static void progressMessage(String progress) {
		logMessage(progress, PROGRESS);
	}

	/**
	 * Log an alarm message.
	 * @param alarm message body
	 */
	public static void alarm(String alarm) {
		logMessage(alarm, ALARM);
	}

	/**
	 * Create and send a message; failures are only logged.
	 * 
	 * @param message
	 *            text message
	 * @param severity
	 *            severity of the message
	 */
	private static void logMessage(String message, int severity) {
		log.trace("SCIMessage.logMessage");

		try {
			// Throwable is caught so that a failure to publish, including an Error, never reaches
			// the caller of alarm or progressMessage.
			SCIMessage msg = new SCIMessage(message, severity);

			msg.log();

		} catch (Throwable x) {
			String errMsg = "Failed to write message to the alarm or progress watcher: "
					+ message;
			log.warn(errMsg);
			log.debug(errMsg, x);
		}
	}

	private String getCurrentTimeStamp() {

		log.debug("SCIMessage.getCurrentTimeStamp");

		synchronized (dateFormatter) {

			String dateString = dateFormatter.format(new Date());
			try {

				log.debug("Current Date = " + dateString);

				TimeZone timeZone = TimeZone.getDefault();
				log.debug("timeZone.getID() = " + timeZone.getID());

				// Offset of the default zone at this instant, daylight saving included. For
				// GMT+5:30 this is 19800000 ms, which gives 330 minutes, hours 5 and minutes 30,
				// and the text "(GMT +5:30)".
				long lngTimeInMilli = timeZone.getOffset(System
						.currentTimeMillis());
				long lngdiffinMinutes = (lngTimeInMilli / (1000 * 60));
				long hours = lngdiffinMinutes / 60;

				log.debug("hours = " + hours);

				// For a negative offset both parts are negative. For -3:30 this gives -210
				// minutes, hours -3 and minutes -30.
				long minutes = lngdiffinMinutes % 60;
				log.debug("minutes = " + minutes);

				String strHrs = hours + "";

				if (strHrs != null) {
					log.debug("Hours = " + strHrs);
					// The string is never empty because it comes from a long. A missing '-' means
					// the hours are non-negative, so "+" is added.
					if ((strHrs.charAt(0) != '-')) {
						strHrs = "+" + strHrs.trim();
					}
				}

				String strMins = minutes + "";
				// The sign is carried by the hours, so negative minutes are shown as their
				// absolute value. Zero is padded to "00"; other values are not padded.
				if (minutes == 0L)
					strMins = "00";
				else if (minutes < 0L)
					strMins = Long.toString(-minutes);

				dateString = dateString + " (GMT " + strHrs + ":" + strMins
						+ ")";
				log.info("Date/Time = " + dateString);
			} catch (Exception x) {
				log.error("Exception caught while converting GMT timezone", x);
				log.info("Setting to default Date");
			}
			return dateString;
		}
	}

	public String getTimeStamp() {

		log.debug("SCIMessage.getTimeStamp");
		return m_timestamp;
	}

	private String getShortStrSeverity(int sev) {

		log.trace("SCIMessage.getShortStrSeverity");

		switch (sev) {
		case ALARM:
			return " [ AL ] ";

		case PROGRESS:
			return " [ PR ] ";

		default:
			// unknown severities are reported as alarms
			log
					.warn("SCIMessage.getShortStrSeverity : Returning default ... sev="
							+ sev);
			return " [ AL ] ";
		}
	}

	/**
	 * Logs this alarm message to the JMS Topic
	 */
	public void log() {
		log.debug("SCIMessage.log");
		handler.log(this);
	}

	/**
	 * The severity of the message
	 * 
	 * @return severity of a message
	 */

	public int getSeverity() {
		log.debug("SCIMessage.getSeverity");
		return m_severity;
	}

	@Override
	public String toString() {
		log.debug("SCIMessage.toString");

		// The text sent is the timestamp, the severity tag with its spaces, then the body.
		return new StringBuffer(200).append(getTimeStamp()).append(
				getShortStrSeverity(m_severity)).append(m_message).toString();
	}
}

// vim: set sw=4 tabstop=4 :
