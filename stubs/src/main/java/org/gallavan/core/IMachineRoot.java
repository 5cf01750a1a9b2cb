// Stand-in for the proof platform: the root of a machine.
package org.gallavan.core;

import org.rodinp.core.RodinDBException;

public interface IMachineRoot extends IEventBRoot {

	IVariable[] getVariables() throws RodinDBException;

	IInvariant[] getInvariants() throws RodinDBException;

	IEvent[] getEvents() throws RodinDBException;

	ISeesContext[] getSeesClauses() throws RodinDBException;

	IRefinesMachine[] getRefinesClauses() throws RodinDBException;
}
