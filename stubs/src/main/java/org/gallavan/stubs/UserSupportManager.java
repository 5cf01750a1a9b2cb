// Stand-in for the proof platform: the list of open proof sessions, one for each open prover
// editor.
package org.gallavan.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gallavan.core.pm.IUserSupport;
import org.gallavan.core.pm.IUserSupportManager;

public final class UserSupportManager implements IUserSupportManager {

	public static final UserSupportManager INSTANCE = new UserSupportManager();

	private final List<IUserSupport> supports = new CopyOnWriteArrayList<IUserSupport>();

	public List<IUserSupport> getUserSupports() {
		return supports;
	}

	private UserSupportManager() {
	}
}
