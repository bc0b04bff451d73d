/*
 * Unchecked exception carrying only a message, thrown when an OSS call fails.
 */
package com.siemens.isb.svc.artifactstoragemanager.exception;

public class ArtifactStorageException extends RuntimeException {
	public ArtifactStorageException(String message) {
		super(message);
	}
}
