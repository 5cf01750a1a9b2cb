// Stand-in for the proof platform: the handle of an element of a component file. Two handles are
// equal when they name the same element (the same path) of the same file.
package org.gallavan.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.rodinp.core.IInternalElement;
import org.rodinp.core.IRodinFile;
import org.rodinp.core.RodinDBException;

public class Handle implements IInternalElement {

	protected final IFile file;
	/** "/label" for invariants and axioms, "event" and "event/label" inside events. */
	final String path;
	final String name;

	Handle(IFile file, String path, String name) {
		this.file = file;
		this.path = path;
		this.name = name;
	}

	public boolean exists() {
		return Files.isRegularFile(Paths.get(file.getLocation().toOSString()));
	}

	public IRodinFile getRodinFile() {
		return new ComponentFile(file);
	}

	public IInternalElement getRoot() {
		return new ComponentFile(file).getRoot();
	}

	public String getElementName() {
		return name;
	}

	/** The file's text, read anew on each call. */
	String text() throws RodinDBException {
		try {
			return Files.readString(Paths.get(file.getLocation().toOSString()));
		} catch (IOException e) {
			throw new RodinDBException(e);
		}
	}

	/** The file of the same folder with the given name and extension. */
	IFile sibling(String base, String extension) {
		return file.getParent().getFile(new Path(base + "." + extension));
	}

	/** The file name without its extension. */
	static String baseName(IFile file) {
		String name = file.getName();
		return name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Handle && ((Handle) other).file.equals(file)
				&& ((Handle) other).path.equals(path);
	}

	@Override
	public int hashCode() {
		return file.hashCode() * 31 + path.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
