/*
 * A process-wide singleton that picks one implementation each of the service and notification
 * callbacks by trying a fixed list of class names in order and instantiating the first one that
 * loads by reflection. The receiver service and the broadcast receiver reach these implementations
 * through getInstance and a getter. A loaded implementation is cached in an instance field. A
 * failed lookup leaves the field null, so the next getter call tries the whole list again.
 */
package com.norratro.c2dm;

import com.norratro.utils.android.Logger;

public final class C2DMManager {
	/**
	 * Created eagerly when the class loads, so getInstance just returns this object.
	 */
	private static C2DMManager instance = new C2DMManager();

	/**
	 * The names are tried in order and the first one that instantiates wins, so earlier entries
	 * take priority over later ones.
	 */
	private static final String[] serviceClassNames = {
		"com.norratro.C2DMServiceGgee",
		"com.norratro.C2DMServiceSocial",
		"com.norratro.ticket.c2dm.C2DMServiceTicket",
		"com.norratro.c2dm.gamecenter.C2DMServiceGamecenter"
	};

	/**
	 * Same rule as the service list: order sets priority, and the first class that loads is used.
	 */
	private static final String[] notificationClassNames = {
		"com.norratro.C2DMNotificationGgee",
		"com.norratro.C2DMNotificationSocial",
		"com.norratro.ticket.c2dm.C2DMNotificationTicket",
		"com.norratro.c2dm.gamecenter.C2DMNotificationGamecenter"
	};

	private static final String[] externalClassNames = {
		"com.norratro.C2DMExternalGgee",
		"com.norratro.C2DMExternalSocial",
		"com.norratro.ticket.c2dm.C2DMExternalTicket",
		"com.norratro.c2dm.gamecenter.C2DMExternalGamecenter"
	};

	private C2DMServiceInterface serviceInterface = null;
	private C2DMNotificationInterface notificationInterface = null;
	private C2DMExtension extensionHandler = null;

	private C2DMManager() {
	}

	private void loadServiceInterface() {

		for (String className : serviceClassNames) {
			try {
				// Class.forName throws when the class is absent, newInstance needs an accessible
				// no-arg constructor, and the cast throws if the class doesn't implement the
				// interface. Each of these is swallowed below, so the loop moves on to the next
				// name.
				serviceInterface = (C2DMServiceInterface) Class.forName(className).newInstance();

				if (null != serviceInterface) {
					Logger.debug("C2DMManager set service interface:" + serviceInterface.getClass().getName());
					return;
				}
			} catch (Exception ex) {
			}
		}

		// Reached only when every name failed; the field stays null, and the getter will retry the
		// full list on its next call.
		serviceInterface = null;
		Logger.debug("C2DMManager set service interface fail");
	}

	private void loadNotificationInterface() {
		for (String className : notificationClassNames) {
			try {
				notificationInterface = (C2DMNotificationInterface) Class.forName(className).newInstance();

				if (null != notificationInterface) {
					Logger.debug("C2DMManager set notification interface:" + notificationInterface.getClass().getName());
					return;
				}
			} catch (Exception ex) {
			}
		}

		notificationInterface = null;
		Logger.debug("C2DMManager set notification interface fail");
	}

	public static C2DMManager getInstance() {
		return instance;
	}

	public C2DMServiceInterface getServiceInterface() {
		// A null field means the interface is not loaded yet or an earlier load failed. Either way
		// the lookup runs again, and the getter can still return null.
		if (serviceInterface == null) {
			loadServiceInterface();
		}
		return serviceInterface;
	}

	public C2DMNotificationInterface getNotificationInterface() {
		if (notificationInterface == null) {
			loadNotificationInterface();
		}
		return notificationInterface;
	}
}
