// Stand-in for the proof platform: the component database's entry point; components are the .bum/.buc files themselves.
package org.rodinp.core;

import org.eclipse.core.resources.IFile;
import org.gallavan.stubs.ComponentFile;

public final class RodinCore {

	/**
	 * Returns the handle of a machine (.bum) or context (.buc) file, or null for any other file.
	 */
	public static IRodinFile valueOf(IFile file) {
		String extension = file == null ? null : file.getFileExtension();
		return "bum".equals(extension) || "buc".equals(extension) ? new ComponentFile(file) : null;
	}

	private RodinCore() {
	}
}
