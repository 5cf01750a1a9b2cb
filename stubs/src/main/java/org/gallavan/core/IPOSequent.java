// Stand-in for the proof platform: the sequent of a proof obligation.
package org.gallavan.core;

import org.rodinp.core.RodinDBException;

public interface IPOSequent {

	boolean exists();

	IPOSource[] getSources() throws RodinDBException;
}
