// Stand-in for the proof platform: the prover's confidence levels.
package org.gallavan.core.seqprover;

public interface IConfidence {

	/** The highest confidence of a reviewed proof; above it a proof is discharged. */
	int REVIEWED_MAX = 500;
}
