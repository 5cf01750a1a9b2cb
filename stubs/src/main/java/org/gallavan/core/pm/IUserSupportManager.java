// Stand-in for the proof platform: the prover's list of open proof sessions.
package org.gallavan.core.pm;

import java.util.List;

public interface IUserSupportManager {

	List<IUserSupport> getUserSupports();
}
