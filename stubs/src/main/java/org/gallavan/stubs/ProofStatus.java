// Stand-in for the proof platform: the proof status of one obligation of a .bps file, with the
// elements of the component that it stems from.
package org.gallavan.stubs;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.IPOSequent;
import org.gallavan.core.IPOSource;
import org.gallavan.core.IPSStatus;
import org.rodinp.core.IRodinElement;

public final class ProofStatus extends Handle implements IPSStatus {

	private final int confidence;
	private final boolean broken;
	private final boolean manual;
	private final IFile component;
	private final String[] sources;

	ProofStatus(IFile file, String name, int confidence, boolean broken, boolean manual,
			IFile component, String[] sources) {
		super(file, "po " + name, name);
		this.confidence = confidence;
		this.broken = broken;
		this.manual = manual;
		this.component = component;
		this.sources = sources;
	}

	public int getConfidence() {
		return confidence;
	}

	public boolean isBroken() {
		return broken;
	}

	public boolean getHasManualProof() {
		return manual;
	}

	public IPOSequent getPOSequent() {
		return new IPOSequent() {
			// Always true here, even if the .bps file or its line is gone, whereas a handle of the
			// platform reports whether its element is actually stored.
			public boolean exists() {
				return true;
			}

			public IPOSource[] getSources() {
				IPOSource[] result = new IPOSource[sources.length];
				for (int i = 0; i < sources.length; i++) {
					final String path = sources[i];
					result[i] = new IPOSource() {
						public IRodinElement getSource() {
							return new Handle(component, path, path);
						}
					};
				}
				return result;
			}
		};
	}
}
