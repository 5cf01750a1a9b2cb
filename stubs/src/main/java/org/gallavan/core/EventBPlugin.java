// Stand-in for the proof platform: the core plug-in's access to the prover's user supports.
package org.gallavan.core;

import org.gallavan.core.pm.IUserSupportManager;
import org.gallavan.stubs.UserSupportManager;

public final class EventBPlugin {

	public static IUserSupportManager getUserSupportManager() {
		return UserSupportManager.INSTANCE;
	}

	private EventBPlugin() {
	}
}
