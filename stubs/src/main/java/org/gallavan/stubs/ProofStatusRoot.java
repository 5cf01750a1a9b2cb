// Stand-in for the proof platform: the prover's output for a component (.bps), written by hand:
// one proof obligation per line, "PO-NAME CONFIDENCE [broken] [manual] : SOURCE...", where a
// SOURCE is "/label" (invariant, axiom), "event" or "event/label" (guard, action, witness).
package org.gallavan.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.IPSRoot;
import org.gallavan.core.IPSStatus;
import org.rodinp.core.RodinDBException;

public final class ProofStatusRoot extends Handle implements IPSRoot {

	public ProofStatusRoot(IFile file) {
		super(file, "", baseName(file));
	}

	public IPSStatus[] getStatuses() throws RodinDBException {
		// The obligations stem from the machine or, when there is none, the context beside it.
		IFile component = sibling(name, "bum");
		if (!new MachineRoot(component).exists())
			component = sibling(name, "buc");
		List<IPSStatus> result = new ArrayList<IPSStatus>();
		for (String line : text().split("\r?\n")) {
			int colon = line.indexOf(':');
			String[] head = (colon < 0 ? line : line.substring(0, colon)).trim().split("\\s+");
			if (head.length < 2)
				continue;
			try {
				List<String> flags = Arrays.asList(head).subList(2, head.length);
				String sources = colon < 0 ? "" : line.substring(colon + 1).trim();
				result.add(new ProofStatus(file, head[0], Integer.parseInt(head[1]),
						flags.contains("broken"), flags.contains("manual"), component,
						sources.length() == 0 ? new String[0] : sources.split("\\s+")));
			} catch (NumberFormatException e) {
				throw new RodinDBException(e);
			}
		}
		return result.toArray(new IPSStatus[0]);
	}
}
