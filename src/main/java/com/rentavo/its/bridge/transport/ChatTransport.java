/*
 * Defines what the bridge needs from a chat backend (sign-in, joining and leaving rooms, sending
 * text, availability and archive requests) and the callbacks the backend sends back through
 * Listener. Several capabilities have defaults that throw UnsupportedOperationException or do
 * nothing, so a minimal implementation only supplies the core room operations. Archive results
 * arrive later through roomArchiveReceived or roomArchiveFailed rather than as return values of
 * requestRoomArchive.
 */
package com.rentavo.its.bridge.transport;

import com.rentavo.its.bridge.directory.RoomDefinition;
import com.rentavo.its.bridge.security.UserIdentity;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Application-facing boundary for Sametime transports.
 */
public interface ChatTransport extends AutoCloseable {

	/**
	 * Callbacks may run on transport threads; the optional ones default to doing nothing, so a
	 * listener only overrides the events it handles.
	 */
	interface Listener {

		/**
		 * Runs room event work only while the room's membership is still current.
		 *
		 * @param currentMembership reports whether the event's room still has active membership state
		 * @param work publishes the event only when room membership is current
		 */
		default void applyCurrentRoomEvent(BooleanSupplier currentMembership, Runnable work) {
			// The supplier is evaluated once, right before the work, so membership that ends after
			// this check does not stop work already started.
			if (currentMembership.getAsBoolean()) {
				work.run();
			}
		}

		void roomMessageReceived(String roomId, String userId, String display, String text);
		void roomParticipantsChanged(String roomId, List<String> participants);
		default void roomPresenceChanged(String roomId, String userId, String display, boolean present) {
		}
		default void availabilityChanged(String availability) {
		}
		void connectionLost(String reason);

		default void roomArchiveReceived(String roomId, List<ArchiveMessage> messages, String source) {
		}

		default void roomArchiveFailed(String roomId, String reason) {
		}

		/**
		 * Reports a lost connection for one room; by default it is treated as a connection-wide loss.
		 *
		 * @param roomId the affected room identifier
		 * @param reason the status reason
		 */
		default void roomConnectionLost(String roomId, String reason) {
			// A listener that does not track rooms separately therefore sees any single-room loss
			// as a full disconnect.
			connectionLost(reason);
		}

	}

	UserIdentity authenticateUser(String username, char[] password) throws Exception;

	/**
	 * Authenticates with a Sametime token.
	 *
	 * The default implementation clears the supplied token and fails as unsupported.
	 *
	 * @param userId the identity the token was issued for
	 * @param token opaque token
	 * @return verified display identity
	 * @throws Exception login, connection, or unsupported capability failure
	 */
	default UserIdentity authenticateWithSametimeToken(String userId, char[] token) throws Exception {
		// The token is zero-filled before the exception so the caller's array never keeps the
		// secret, even on this unsupported path.
		Arrays.fill(token, '\0');
		throw new UnsupportedOperationException("Token authentication is unavailable for this transport");
	}

	void joinExistingRoom(RoomDefinition room) throws Exception;
	void leaveRoom(String roomId);
	/**
	 * Changes the visible account availability.
	 *
	 * @param availability availability token
	 */
	default void changeAvailability(String availability) {
		// Callers must be ready for this exception unless the transport overrides the method.
		throw new UnsupportedOperationException("Availability changes are unavailable.");
	}
	void submitRoomText(String roomId, String text);
	/**
	 * Requests the room history.
	 *
	 * @param roomId the room identifier
	 */
	void requestRoomArchive(String roomId);
	@Override
	void close();

}
