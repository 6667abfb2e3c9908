/*
 * Callbacks from the ticket screens to the app: show the layout, start or open the game menu,
 * launch through the market or a runtime with direct-launch parameters, and report a ticket's end.
 */
package com.norratro.ticket;

/**
 * What the ticket screens ask of the app: show the game menu, start the game, open the market or
 * a runtime, and hear how a ticket ended.
 */
public interface GameLauncher {
	public void showLayout(boolean isOverLappedLayout);

	public void playGame();

	public void launchGame();

	public void openMenu(boolean checkGame);

	public void onStart();

	public void launchMarket(String id, String[] directLaunchParams);

	public void launchRuntime(String id, String[] directLaunchParams);

	public void onCancel();

	public void onSuccess(String[] ids, String signature);

	public void onFailure(String code, String msg);
}
