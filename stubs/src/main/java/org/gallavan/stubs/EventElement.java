// Stand-in for the proof platform: an event read from a machine's text.
package org.gallavan.stubs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.IAction;
import org.gallavan.core.IEvent;
import org.gallavan.core.IGuard;
import org.gallavan.core.IParameter;
import org.gallavan.core.IRefinesEvent;
import org.gallavan.core.IWitness;

/**
 * Its getters return what was parsed with the machine's text and never reread the file, unlike the
 * platform's handles.
 */
public final class EventElement extends Element implements IEvent {

	final List<Element> parameters = new ArrayList<Element>();
	final List<Reference> refines = new ArrayList<Reference>();
	final List<Element> guards = new ArrayList<Element>();
	final List<Element> actions = new ArrayList<Element>();
	final List<Element> witnesses = new ArrayList<Element>();

	EventElement(IFile file, String label, String comment) {
		super(file, String.valueOf(label), label, comment);
	}

	public IParameter[] getParameters() {
		return parameters.toArray(new IParameter[0]);
	}

	public IRefinesEvent[] getRefinesClauses() {
		return refines.toArray(new IRefinesEvent[0]);
	}

	public IGuard[] getGuards() {
		return guards.toArray(new IGuard[0]);
	}

	public IAction[] getActions() {
		return actions.toArray(new IAction[0]);
	}

	public IWitness[] getWitnesses() {
		return witnesses.toArray(new IWitness[0]);
	}
}
