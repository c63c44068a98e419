/*
 * Tree node pairing an object with child nodes; referenceObjects returns it.
 */
package com.quaredex.imanager.api;

import java.util.List;

public class ReferenceTree {
	public final Object object;
	public final List<ReferenceTree> referencing;

	public ReferenceTree(Object object, List<ReferenceTree> referencing) {
		this.object = object;
		this.referencing = referencing;
	}


}
