// Stand-in for the JSR 120 Wireless Messaging (SMS) API, which no package registry serves.
// The emulator has no SMS network: Connector.open("sms://...") fails there, so every send fails.
package javax.wireless.messaging;

import javax.microedition.io.Connection;

/**
 * JSR 120 also declares binary and multipart types, receive and listeners.
 */
public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws java.io.IOException;
}
