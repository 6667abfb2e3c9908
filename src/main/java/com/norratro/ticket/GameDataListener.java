package com.norratro.ticket;

public class GameDataListener {
	public interface TicketStateListener {
	}

	public interface TicketEventListener {
	}

	public interface OnLoadUrlListener {
		public void onLoadUrl(int type);
	}
}
