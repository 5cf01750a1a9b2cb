// Stand-in for the proof platform: the type of an identifier, kept as its text.
package org.gallavan.core.ast;

public final class Type {

	private final String text;

	public Type(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
