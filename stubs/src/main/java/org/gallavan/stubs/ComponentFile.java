// Stand-in for the proof platform: a file of the component database, which is the workspace file
// itself.
package org.gallavan.stubs;

import org.eclipse.core.resources.IFile;
import org.rodinp.core.IInternalElement;
import org.rodinp.core.IRodinFile;

public final class ComponentFile implements IRodinFile {

	private final IFile file;

	public ComponentFile(IFile file) {
		this.file = file;
	}

	public boolean exists() {
		return getRoot().exists();
	}

	/** A machine, context or proof-status root, by the file's extension. */
	public IInternalElement getRoot() {
		String extension = file.getFileExtension();
		if ("bum".equals(extension))
			return new MachineRoot(file);
		if ("buc".equals(extension))
			return new ContextRoot(file);
		return new ProofStatusRoot(file);
	}

	public IFile getResource() {
		return file;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ComponentFile && ((ComponentFile) other).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
