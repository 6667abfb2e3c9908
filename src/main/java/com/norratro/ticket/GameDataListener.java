/*
 * Groups the listener interfaces that the ticket code passes between the web view and its
 * callback; default methods make each callback optional.
 */
package com.norratro.ticket;

public class GameDataListener {
	/** ticketEvent type: a game data download failed; value is the error code. */
	public static final int TICKET_EVENT_DOWNLOAD_ERROR = 1;

	public interface TicketStateListener {
		public default void onLogin() {
		}

		public default void onInitWebStarted() {
		}
	}

	public interface TicketEventListener {
		public default void ticketEvent(int type, int value) {
		}

		public default void onCancel() {
		}

		public default void onSuccess(String[] ids, String signature) {
		}

		public default void onFailure(String code, String msg) {
		}
	}

	/**
	 * Types handled by TicketLoaderWebView: 0 launch, 1 menu, 2 error, 3 cancelled.
	 */
	public interface OnLoadUrlListener {
		public void onLoadUrl(int type);
	}
}
