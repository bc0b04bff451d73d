/*
 * Abstract base with no members of its own; subclasses implement ArtifactStorage through it.
 */
package com.siemens.isb.svc.artifactstoragemanager.storage;

public abstract class BaseArtifactStorage implements ArtifactStorage {

}
