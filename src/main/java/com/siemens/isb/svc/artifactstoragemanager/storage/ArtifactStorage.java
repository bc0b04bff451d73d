/*
 * Storage operations keyed by object name: signed upload and download URLs with an expiry, copy,
 * move and delete, existence checks, URI lookup and direct file upload. Deletion can target either
 * a temporary or a permanent bucket.
 */
package com.siemens.isb.svc.artifactstoragemanager.storage;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Map;

public interface ArtifactStorage {
    URL newUploadURL(String key, Map queryParams, Date expirationTime);

    URL newDownloadURL(String key, Map queryParams, Date expirationTime);

    void copyObjectSingleOperation(String key);

    @Deprecated
    void deleteAnObjectNonVersionedBucket(String key);

    void deleteAnObjectFromPermanentBucket(String key);

    void deleteAnObjectFromTemporaryBucket(String key);

    void moveObjectSingleOperation(String key);
    
    boolean checkFileExistsOnArtifactStorage(String key);
    
    boolean checkFileExistsOnArtifactStorage(String key, String bucketName);

	URI getObjectURI(String key);
	
	URL uploadFile(String key, File uploadFile, Date expirationTime);
}
