package org.gallavan.texteditor.ui.editor.proofstatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.gallavan.core.IContextRoot;
import org.gallavan.core.IEvent;
import org.gallavan.core.IEventBRoot;
import org.gallavan.core.ILabeledElement;
import org.gallavan.core.IMachineRoot;
import org.gallavan.core.IPOSequent;
import org.gallavan.core.IPOSource;
import org.gallavan.core.IPSRoot;
import org.gallavan.core.IPSStatus;
import org.gallavan.core.seqprover.IConfidence;
import org.rodinp.core.IRodinElement;
import org.rodinp.core.IRodinFile;
import org.rodinp.core.RodinCore;
import org.rodinp.core.RodinDBException;

/**
 * This class creates and indexes instances of {@link ProofObligation}.
 * A {@link ProofObligation} represents an {@link IPSStatus} instance, namely 
 * a proof obligation with a label along with a proof status. This label is 
 * then associated to a specific component through a chain of declarations using
 * the {@link IPOSequent}s and {@link IPOSource}s associated to this proof
 * obligation. The class currently limits this search to invariants, events, 
 * guards, actions, witnesses and axioms.
 * 
 * @see ProofObligation
 * @see IPSStatus
 */
public final class ProofStatusIndex {

	/**
	 * The state of a particular proof obligation.
	 */
	public enum Status {

		/**
		 * A proof obligation in this state means that its prover sequents have 
		 * reached a discharged state with a confidence above {@link
		 * IConfidence#REVIEWED_MAX}, namely above 500.
		 */
		DISCHARGED("discharged"),
		
		/**
		 * A proof obligation in this state means that its prover sequents have 
		 * reached a discharged state with a confidence between 
		 * {@link IConfidence#PENDING} and {@link IConfidence#REVIEWED_MAX}, 
		 * namely between 1 and 500.
		 */
		REVIEWED("reviewed"),
		
		/**
		 * A proof obligation in this state means that its prover sequents have 
		 * not reached a discharged state, that is {@link IPSStatus#getConfidence()} 
		 * returns a value lower than 1.
		 */
		PENDING("not proven");
		
		public final String description;
		
		private Status(String description) {
			this.description = description;
		}
	}
	
	/**
	 * A summary of the proof status of a set of a given
	 * {@link ProofObligation}.
	 */
	public enum Summary {
		
		/**
		 * All the proof obligations are discharged.
		 */
		DISCHARGED,
		
		/**
		 * All the proof obligations are reviewed, that is there are some that 
		 * are reviewed but none that are pending.
		 */
		REVIEWED,
		
		/**
		 * Some proof obligations are discharged or reviewed, that is not all of
		 * them are pending.
		 */
		PARTIAL,
		
		/**
		 * All of the proof obligations are pending, that is non reviewed nor 
		 * partially reviewed.
		 */
		PENDING
	}
	
	/**
	 * Represents an {@link IPSStatus} and is understood to be the <i>proof 
	 * obligation</i> of a specific element's semantics (an invariant's theorem,
	 * an event's guard's theorem, etc).
	 * 
	 * <p>
	 * It is an immutable object. It only contains the information relevant for
	 * the correct opening of the editor and the display of the hover proposal. 
	 * </p>
	 */
	public static final class ProofObligation {
		
		/**
		 * The name of this proof obligation.
		 */
		public final String name;

		/**
		 * The proof status of this proof obligation.
		 */
		public final Status status;
		
		/**
		 * Whether this obligation is considered <i>broken</i> by the proving 
		 * system or not.
		 * 
		 * @see IPSStatus#isBroken()
		 */
		public final boolean broken;
		
		/**
		 * Whether this obligation has a manual proof or not.
		 * 
		 * @see IPSStatus#getHasManualProof()
		 */
		public final boolean manual;
		
		/**
		 * The handle to the underlying proof obligation. This will be used to 
		 * open the obligation in PP. 
		 */
		public final IPSStatus handle;
		
		/**
		 * Contains all the declarations modified or relied upon by this 
		 * proof obligation.
		 */
		final Set<IRodinElement> sources;
		
		ProofObligation(
				String name, 
				Status status, 
				boolean broken, 
				boolean manual,
				IPSStatus handle,
				Set<IRodinElement> sources) {
			
			this.name = name;
			this.status = status;
			this.broken = broken;
			this.manual = manual;
			this.handle = handle;
			this.sources = sources;
		}
		
		/**
		 * Returns a string description of this obligation's status.
		 * 
		 * @return a description of the status
		 */
		public String describeStatus() {
			// Examples of the result are "discharged (auto)", "reviewed (manual)", "not proven"
			// and "discharged, proof broken". A broken proof hides the manual/auto marker, and
			// pending never shows it.
			StringBuilder result = new StringBuilder(this.status.description);
			if (this.broken) {
				result.append(", proof broken");
			} else if (this.status != Status.PENDING) {
				result.append(this.manual ? " (manual)" : " (auto)");
			}
			return result.toString();
		}
	}
	
	/**
	 * Represents an empty index instance. Its {@link #forLabel(String, String)}
	 * method will always return an empty list.
	 */
	public static final ProofStatusIndex EMPTY = new ProofStatusIndex(
			Collections.<ProofObligation>emptyList(),
			Collections.<String, IRodinElement>emptyMap());

	private final List<ProofObligation> obligations;
	private final Map<String, IRodinElement> elements;
	
	private ProofStatusIndex(
			List<ProofObligation> obligations, 
			Map<String, IRodinElement> elements) {
		
		this.obligations = obligations;
		this.elements = elements;
	}
	
	/**
	 * Returns the proof obligations whose {@link IPOSequent#getSources()} 
	 * point to the element designated by the specified pair of event and label.
	 * 
	 * @param event the event's identifier or <code>null</code>
	 * @param label a label in the event or component
	 * @return a list containing any associated proof obligation
	 */
	public List<ProofObligation> forLabel(String event, String label) {
		// The key for a guard is "evt1/grd1". Invariants and axioms have no event and use "/inv1".
		// An unknown key yields an empty list.
		return forElement(this.elements.get(labelKey(event, label)));
	}

	/**
	 * Returns the proof obligations whose {@link IPOSequent#getSources()} 
	 * point to the event designated by the specified identifier.
	 * 
	 * @param event the event's identifier
	 * @return a list containing any associated proof obligation
	 */
	public List<ProofObligation> forEvent(String event) {
		// The "event:" prefix keeps event entries in a different key form from labelled entries,
		// e.g. "event:evt1" versus "evt1/grd1".
		return forElement(this.elements.get(eventKey(event)));
	}
	
	/**
	 * This is a linear scan over all obligations. The result keeps the index's ascending name
	 * order, and a null element yields an immutable empty list.
	 */
	private List<ProofObligation> forElement(IRodinElement element) {

		if (element == null) return Collections.emptyList();
		
		List<ProofObligation> result = new ArrayList<ProofObligation>();
		
		for (ProofObligation obligation : this.obligations) {
			if (obligation.sources.contains(element)) 
				result.add(obligation);
		}
		
		return result;
	}
	
	/**
	 * Returns a {@link Summary} instance representing the summary of the
	 * status of the specified list of {@link ProofObligation}s.
	 * 
	 * @return a Summary instance or <code>null</code> if the list is empty
	 */
	public static Summary summarize(List<ProofObligation> obligations) {
		
		// An empty list has no summary. imageFor(Summary) relies on this null to show no image.
		if (obligations.isEmpty()) return null;
		
		int discharged = 0;
		int reviewed = 0;
		
		for (ProofObligation obligation : obligations) {
			// Broken obligations count as neither discharged nor reviewed. For example, two
			// discharged obligations, one of them broken, give PARTIAL.
			if (obligation.broken) continue;
			if (obligation.status == Status.DISCHARGED) 
				discharged++;
			else if (obligation.status == Status.REVIEWED)
				reviewed++;
		}
		
		// This test must come first, because an all-discharged list also passes the next test with
		// reviewed == 0.
		if (discharged == obligations.size()) return Summary.DISCHARGED;
		if (discharged + reviewed == obligations.size()) return Summary.REVIEWED; 
		if (discharged + reviewed > 0) return Summary.PARTIAL; 
		return Summary.PENDING;
	}
	
	/**
	 * Returns a string such as "x of y proof obligations discharged"
	 * that represents the proof obligation status of the specified 
	 * obligations.
	 * 
	 * @param obligations a list of proof obligations
	 * @return a description of the status
	 */
	public static String describe(List<ProofObligation> obligations) {
		
		int discharged = 0;
		int reviewed = 0;
		
		for (ProofObligation obligation : obligations) {
			// As in summarize, broken proofs are not counted. Three obligations with two
			// discharged and one reviewed give "2 of 3 proof obligations discharged, 1 reviewed";
			// an empty list gives "0 of 0 proof obligations discharged".
			if (!obligation.broken && obligation.status == Status.DISCHARGED) 
				discharged++;
			else if (!obligation.broken && obligation.status == Status.REVIEWED)
				reviewed++;
		}
		
		StringBuilder result = new StringBuilder();
		result.append(discharged)
		.append(" of ")
		.append(obligations.size())
		.append(obligations.size() == 1 ? " proof obligation" : " proof obligations")
		.append(" discharged");
		
		if (reviewed > 0) 
			result.append(", ").append(reviewed).append(" reviewed");
		
		return result.toString();
	}
	
	private static String labelKey(String event, String label) {
		return (event == null ? "" : event) + "/" + label;
	}
	
	private static String eventKey(String event) {
		return "event:" + event;
	}
	
	/**
	 * Builds a new proof status index for the specified file, or returns
	 * {@link #EMPTY} if the file is not an existing Event-B component.
	 * 
	 * @param file the Event-B edited file
	 * @return a new built proof status index instance
	 * @throws CoreException if anything goes wrong with reading the proving data
	 */
	public static ProofStatusIndex build(IFile file) throws CoreException {

		// Check if we need to (and are able to) create a proof status index.
		IRodinFile rodinFile = RodinCore.valueOf(file);
		// Files that are not Rodin files, files that do not exist and roots that are not Event-B
		// all yield EMPTY.
		if (rodinFile == null || !rodinFile.exists() || 
				!(rodinFile.getRoot() instanceof IEventBRoot))
				
				return EMPTY;

		@SuppressWarnings("null")
		IEventBRoot root = (IEventBRoot) rodinFile.getRoot();
		// Keys are unique, so a later element with the same event and label replaces the earlier
		// one.
		Map<String, IRodinElement> elements = new HashMap<String, IRodinElement>();
		
		/*
		 * Index declarations from which proof obligations may stem:
		 * - Machines: invariants, events(guards, actions, witnesses).
		 * - Contexts: axioms.
		 */
		if (root instanceof IMachineRoot) {
			
			IMachineRoot machine = (IMachineRoot) root;
			
			// Invariants are indexed without an event, giving keys of the form "/label".
			addLabeled(elements, null, machine.getInvariants());
			
			for (IEvent event : machine.getEvents()) {
				// An unlabelled event is skipped together with its guards, actions and witnesses.
				if (!event.hasLabel()) continue; 
				String eventLabel = event.getLabel();
				elements.put(eventKey(eventLabel), event);
				addLabeled(elements, eventLabel, event.getGuards());
				addLabeled(elements, eventLabel, event.getActions());
				addLabeled(elements, eventLabel, event.getWitnesses());
			}
			
		} else if (root instanceof IContextRoot) {
			
			addLabeled(elements, null, ((IContextRoot) root).getAxioms());
		}
		
		// Build the list of proof obligations, if any.
		List<ProofObligation> obligations = new ArrayList<ProofObligation>();
		IPSRoot psRoot = root.getPSRoot();
		
		// Without a proof status root the labels are still indexed, but every lookup returns an
		// empty list.
		if (psRoot != null && psRoot.exists())
			for (IPSStatus status : psRoot.getStatuses())
				obligations.add(read(status));

		// Sort the proof obligations by ascending name.
		Collections.sort(obligations, new Comparator<ProofObligation>() {
			@Override
			public int compare(ProofObligation a, ProofObligation b) {
				return a.name.compareTo(b.name);
			}
		});

		// Construct the resulting proof status index.
		return new ProofStatusIndex(obligations, elements);
	}
	
	private static void addLabeled(
			Map<String, IRodinElement> elements,
			String event,
			ILabeledElement[] labeled) throws RodinDBException {
		
		for (ILabeledElement element : labeled) {
			if (!element.hasLabel()) continue; 
			elements.put(labelKey(event, element.getLabel()), element);
		}
	}
	
	private static ProofObligation read(IPSStatus status) throws RodinDBException {

		/*
		 * Determine the status of the proof obligation:
		 */
		int confidence = status.getConfidence();
		Status obligationStatus;
		
		// Confidence above REVIEWED_MAX means discharged, from 1 up to REVIEWED_MAX means
		// reviewed, and 0 or below means pending.
		if (confidence > IConfidence.REVIEWED_MAX) 
			obligationStatus = Status.DISCHARGED;
		else if (confidence > 0)
			obligationStatus = Status.REVIEWED;
		else
			obligationStatus = Status.PENDING;
		
		/*
		 * Fill in the sources:
		 */
		
		Set<IRodinElement> sources = new HashSet<IRodinElement>();
		IPOSequent sequent = status.getPOSequent();
		
		// Without an existing sequent the sources stay empty. The obligation is then listed in the
		// index but never returned by forLabel or forEvent.
		if (sequent != null && sequent.exists()) {

			for (IPOSource source : sequent.getSources()) {
				try {
					// Skipping one unresolvable source keeps the remaining sources of the same
					// sequent.
					sources.add(source.getSource());
				} catch (RodinDBException exception) {
					// Sources that cannot be resolved are skipped.
				}
			}
		}
		
		// Return the finalized proof obligation.
		return new ProofObligation(
				status.getElementName(),
				obligationStatus,
				status.isBroken(),
				status.getHasManualProof(),
				status, 
				sources);
	}
}
