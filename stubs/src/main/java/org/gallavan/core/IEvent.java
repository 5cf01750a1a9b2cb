// Stand-in for the proof platform: an event of a machine.
package org.gallavan.core;

import org.rodinp.core.RodinDBException;

public interface IEvent extends ILabeledElement, ICommentedElement {

	IParameter[] getParameters() throws RodinDBException;

	IRefinesEvent[] getRefinesClauses() throws RodinDBException;

	IGuard[] getGuards() throws RodinDBException;

	IAction[] getActions() throws RodinDBException;

	IWitness[] getWitnesses() throws RodinDBException;
}
