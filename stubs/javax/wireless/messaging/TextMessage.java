// Stand-in for the JSR 120 Wireless Messaging (SMS) API, which no package registry serves.
// The emulator has no SMS network: Connector.open("sms://...") fails there, so every send fails.
package javax.wireless.messaging;

/**
 * JSR 120 also declares getPayloadText; this stub only sets it.
 */
public interface TextMessage extends Message {

	void setPayloadText(String data);
}
