/*
 * Marker contract: an implementor answers whether it is embedded.
 */
package com.quaredex.imanager.repository;

public interface EmbeddedMeta {
	boolean isEmbedded();
}
