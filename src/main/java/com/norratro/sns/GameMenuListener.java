/*
 * Callbacks a game menu uses to ask its owner to start, update, close or open a purchase.
 */
package com.norratro.sns;

/**
 * What a game menu's buttons and pages ask of the menu's owner.
 */
public interface GameMenuListener {
	public void onGameStart();

	public void onUpdate();

	public void onClose();

	public void onOpenPurchaseView(String paymentId, String appId);
}
