/*
 * Contract for the object that owns a game's data behind the ticket screens. It follows the
 * screen's lifecycle calls and installs, downloads, version-checks and deletes a game. It also
 * takes URL, state and event listeners, and answers the values the menu reads: trial state and
 * limit, required version, service id, launch URL, name and version.
 */
package com.norratro.ticket;

import com.norratro.ticket.GameDataListener.OnLoadUrlListener;
import com.norratro.ticket.GameDataListener.TicketEventListener;
import com.norratro.ticket.GameDataListener.TicketStateListener;

/**
 * The game data side of the ticket screens: install and delete, listeners, and the values the
 * game menu reads.
 */
public interface TicketCallback {
	public void onResume();

	public void onPause();

	public void onDestroy();

	public void install();

	public void downloadRpk();

	public void resetAccount();

	public void checkVersion();

	public void restartAfterDelete();

	public void deleteGame();

	public void setListeners(OnLoadUrlListener loadUrlListener, TicketStateListener stateListener);

	public void setEventListener(TicketEventListener l);

	public void setMenuVisible(boolean v);

	public void setWaiting(boolean waiting);

	public void reload();

	public void onWebViewInitConfirmed();

	public void onExit();

	public boolean shouldShowUpdateError();

	public boolean isPlayingTrial();

	public int getTrialLimit();

	public int getRequiredVersion();

	public int getServiceId();

	public String getLaunchUrl();

	public String getAppName();

	public String getVersion();

	/** Text for the about dialog: the app name and its version. */
	public String getInfo();
}
