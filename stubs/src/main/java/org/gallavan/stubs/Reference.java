// Stand-in for the proof platform: a refines, sees or extends clause naming another component, or
// an event's refines/extends clause naming an abstract event.
package org.gallavan.stubs;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.IContextRoot;
import org.gallavan.core.IExtendsContext;
import org.gallavan.core.IMachineRoot;
import org.gallavan.core.IRefinesEvent;
import org.gallavan.core.IRefinesMachine;
import org.gallavan.core.ISeesContext;

public final class Reference extends Handle implements IRefinesMachine, ISeesContext,
		IExtendsContext, IRefinesEvent {

	Reference(IFile file, String path, String name) {
		super(file, path, name);
	}

	public boolean hasAbstractMachineName() {
		return true;
	}

	public String getAbstractMachineName() {
		return name;
	}

	public IMachineRoot getAbstractMachineRoot() {
		return new MachineRoot(sibling(name, "bum"));
	}

	public IContextRoot getSeenContextRoot() {
		return new ContextRoot(sibling(name, "buc"));
	}

	public IContextRoot getAbstractContextRoot() {
		return getSeenContextRoot();
	}

	public boolean hasAbstractEventLabel() {
		return true;
	}

	public String getAbstractEventLabel() {
		return name;
	}
}
