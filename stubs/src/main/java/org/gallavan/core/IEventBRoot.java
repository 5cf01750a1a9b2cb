// Stand-in for the proof platform: the root of a machine or context, with its checked and proof-status siblings.
package org.gallavan.core;

public interface IEventBRoot extends ICommentedElement {

	String getComponentName();

	ISCMachineRoot getSCMachineRoot();

	ISCContextRoot getSCContextRoot();

	IPSRoot getPSRoot();
}
