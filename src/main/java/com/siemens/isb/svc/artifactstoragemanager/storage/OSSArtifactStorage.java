/*
 * Implements ArtifactStorage on one injected OSS client over two configured buckets. Uploads land
 * in the temporary bucket, while downloads, default existence checks and URI lookups read the
 * permanent one. Presigned URLs are built by a shared helper that adds upload headers only for
 * PUT. A move is a copy followed by a delete of the source, and the delete runs only if the copy
 * did not throw. Most OSS failures are logged and rethrown as ArtifactStorageException by the log
 * helpers, but presign argument errors are only logged and leave a null URL.
 */
package com.siemens.isb.svc.artifactstoragemanager.storage;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CopyObjectRequest;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.GenericRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.siemens.isb.svc.artifactstoragemanager.exception.ArtifactStorageException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OSSArtifactStorage extends BaseArtifactStorage {

    @Autowired
    private OSSClient ossClient;

    @Value("${oss_artifact_bucket_permanent}")
    private String ossArtifactBucketPermanent;

    @Value("${oss_artifact_bucket_temp}")
    private String ossArtifactBucketTemp;

    @Override
    public URL newUploadURL(String key, Map queryParams, Date expirationTime) {
        log.info("Generating a new upload URL for the key: " + key);

        URL signedUploadUrl = null;
        try {
            GeneratePresignedUrlRequest generatePresignedUrlRequest =
                    generatePresignedUrlRequest(key, queryParams, expirationTime, HttpMethod.PUT, ossArtifactBucketTemp);
            // ClientException is rethrown as ArtifactStorageException by logClientException, while
            // IllegalArgumentException and NullPointerException are only logged, so the method
            // then returns null.
            signedUploadUrl = ossClient.generatePresignedUrl(generatePresignedUrlRequest);
        } catch (ClientException see) {
            logClientException(see);
        } catch (IllegalArgumentException iae) {
            logException(iae);
        } catch (NullPointerException e) {
            logException(e);
        }
        log.info("Generated a new upload URL for the key " + key);
        return signedUploadUrl;
    }

    @Override
    public URL newDownloadURL(String key, Map queryParams, Date expirationTime) {
        log.info("Generating a new download URL for the key: " + key);

        URL signedDownloadUrl = null;
        try {
            // Signed for GET against the permanent bucket, so the URL works only for objects
            // already copied or moved there; failures are handled as in newUploadURL.
            GeneratePresignedUrlRequest generatePresignedUrlRequest = generatePresignedUrlRequest(
                    key, queryParams, expirationTime, HttpMethod.GET, ossArtifactBucketPermanent);
            signedDownloadUrl = ossClient.generatePresignedUrl(generatePresignedUrlRequest);
        } catch (ClientException ace) {
            logClientException(ace);
        } catch (IllegalArgumentException iae) {
            logException(iae);
        } catch (NullPointerException e) {
            logException(e);
        }
        log.info("Generated a new download URL for the key " + key);

        return signedDownloadUrl;
    }

    /*
     * Copy object from temporary bucket to permanent bucket
     */
    @Override
    public void copyObjectSingleOperation(String key) {
        copyObjectSingleOperation(key, ossArtifactBucketTemp, key, ossArtifactBucketPermanent);
    }

    /*
     * Copy object from temporary bucket to permanent bucket with different key
     */
    public void copyObjectSingleOperation(String fromKey, String toKey) {
        copyObjectSingleOperation(fromKey, ossArtifactBucketTemp, toKey, ossArtifactBucketPermanent);
    }

    private void copyObjectSingleOperation(String fromKey, String fromBucket, String toKey, String toBucket) {
        try {
            ObjectMetadata objectMetadata = new ObjectMetadata();
            CopyObjectRequest copyObjectRequest = new CopyObjectRequest(fromBucket, fromKey, toBucket, toKey);
            copyObjectRequest.setNewObjectMetadata(objectMetadata);
            // Both exception helpers throw, so a failed copy ends here with
            // ArtifactStorageException and callers never reach their follow-up delete.
            ossClient.copyObject(copyObjectRequest);
        } catch (OSSException ase) {
            logOssClientException(ase);
        } catch (ClientException ace) {
            logClientException(ace);
        }
    }

    @Override
    public void deleteAnObjectNonVersionedBucket(String key) {
        // Targets the temporary bucket, the same bucket as deleteAnObjectFromTemporaryBucket.
        deleteAnObjectNonVersionedBucket(key, ossArtifactBucketTemp);
    }

    @Override
    public void deleteAnObjectFromPermanentBucket(String key) {
        deleteAnObjectNonVersionedBucket(key, ossArtifactBucketPermanent);
    }

    @Override
    public void deleteAnObjectFromTemporaryBucket(String key) {
        deleteAnObjectNonVersionedBucket(key, ossArtifactBucketTemp);
    }

    private void deleteAnObjectNonVersionedBucket(String key, String bucket) {
        log.info("Deleting object, key: {}, bucket: {}", key, bucket);
        try {
            // Failures become ArtifactStorageException through the log helpers.
            ossClient.deleteObject(new GenericRequest(bucket, key));
        } catch (OSSException ase) {
            logOssClientException(ase);
        } catch (ClientException ace) {
            logClientException(ace);
        }
    }

    @Override
    public void moveObjectSingleOperation(String key) {
        // The copy comes first so the object is in the permanent bucket before it is deleted from
        // the temporary one; if the copy throws, the delete is skipped and the source stays.
        copyObjectSingleOperation(key);
        deleteAnObjectNonVersionedBucket(key);
    }

    /*
     * Move object from temporary bucket to permanent bucket with different key
     */
    public void moveObjectSingleOperation(String fromKey, String toKey) {
        // The source key is deleted from the temporary bucket only after toKey has been written to
        // the permanent one.
        copyObjectSingleOperation(fromKey, toKey);
        deleteAnObjectNonVersionedBucket(fromKey);
    }

    /*
     * Move object from permanent bucket to temporary bucket
     */
    public void moveBackObjectSingleOperation(String key) {
        // Reverse direction: the permanent object is removed only after it exists again in the
        // temporary bucket under the same key.
        copyObjectSingleOperation(key, ossArtifactBucketPermanent, key, ossArtifactBucketTemp);
        deleteAnObjectNonVersionedBucket(key, ossArtifactBucketPermanent);
    }

    /**
     * Default bucket is Permanent
     */
    @Override
    public boolean checkFileExistsOnArtifactStorage(String key) {
        return checkFileExistsOnArtifactStorage(key, ossArtifactBucketPermanent);
    }

    @Override
    public boolean checkFileExistsOnArtifactStorage(String key, String bucket) {
        // Not wrapped, so OSSException or ClientException from this call reaches the caller
        // unchanged.
        return ossClient.doesObjectExist(bucket, key);
    }

    @Override
    public URI getObjectURI(String key) {
        log.info("Getting object URI, key: {}", key);
        URI uri = null;
        // The object is fetched and closed again, which hands its connection back to the client;
        // the returned URI is always null.
        try (OSSObject ossObject = ossClient.getObject(new GetObjectRequest(this.ossArtifactBucketPermanent, key))) {
            uri = getObjectURI(ossObject);
        } catch (IOException ioe) {
            // Reached only when closing the object fails: the failure is logged and null is
            // returned, while errors from getObject itself propagate unwrapped.
            logException(ioe);
        }
        return uri;
    }

    /**
     * @param ossObject
     * @return always null
     */
    private URI getObjectURI(OSSObject ossObject) {
        log.info("Getting object URI from S3Object");
        return null;
    }

    private GeneratePresignedUrlRequest generatePresignedUrlRequest(String key, Map queryParams, Date expirationTime,
                                                                    HttpMethod httpMethod, String bucketName) {
        log.info("Generating pre-signed URL.");
        GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(bucketName, key);
        generatePresignedUrlRequest.setMethod(httpMethod);
        generatePresignedUrlRequest.setExpiration(expirationTime);

        // Only uploads carry these headers. OSS includes Content-Type and x-oss-meta- headers in
        // the signature, so the uploading client must send application/octet-stream and the same
        // author metadata for the signature to match.
        if (httpMethod.equals(HttpMethod.PUT)) {
            generatePresignedUrlRequest.setContentType("application/octet-stream");
            generatePresignedUrlRequest.addUserMetadata("author", "aliy");
        }
        // The map becomes the request's query parameters, which are signed into the URL; an empty
        // map adds none.
        generatePresignedUrlRequest.setQueryParameter(queryParams);
        return generatePresignedUrlRequest;
    }

    /**
     * Builds the same request as the overload above, but without query parameters or the PUT
     * headers.
     */
    private GeneratePresignedUrlRequest generatePresignedUrlRequest(String key, Date expirationTime, HttpMethod httpMethod, String bucketName) {
        log.info("Generating pre-signed URL.");
        GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(bucketName, key);
        generatePresignedUrlRequest.setMethod(httpMethod);
        generatePresignedUrlRequest.setExpiration(expirationTime);
        return generatePresignedUrlRequest;
    }

    /**
     * Never returns normally: it logs the service error code and request ID, then throws
     * ArtifactStorageException with the same message, so callers need no return after calling it.
     */
    private static void logOssClientException(OSSException ase) {
        String message = String.format("Caught an AliServiceException, which means your request made it"
                        + " to Ali OSS, but was rejected with an error response" + " for some reason."
                        + " Caught an AmazonServiceException." + " Error Message:    %s,"
                        + " Ali Error Code:   %s," + " Request ID:       %s",
                ase.getMessage(), ase.getErrorCode(), ase.getRequestId());
        log.error(message, ase);
        throw new ArtifactStorageException(message);
    }

    /**
     * Always throws ArtifactStorageException after logging; it covers failures on the client side,
     * where OSS sent no error response.
     */
    private static void logClientException(ClientException ace) {
        String message = String.format("Caught an AliClientException, which means the client encountered"
                        + " an internal error while trying to communicate with OSS, "
                        + "such as not being able to access the network."
                        + "Error Message: %s",
                ace.getMessage());
        log.error(message, ace);
        throw new ArtifactStorageException(message);
    }


    /**
     * Unlike the two helpers above, this one only logs, so callers continue and return their
     * default value, such as a null URL.
     */
    private static void logException(Exception ace) {
        String message = String.format("Caught an AliClientException, which means the client encountered"
                        + " an internal error while trying to communicate with OSS, "
                        + "such as not being able to access the network."
                        + "Error Message: %s",
                ace.getMessage());
        log.error(message, ace);
    }

    @Override
    public URL uploadFile(String key, File uploadFile, Date expirationTime) {
        log.info("Putting object, key :{}", key);
        try {
            // The file is put in the temporary bucket; a failed put throws
            // ArtifactStorageException, so no URL is generated for it.
            ossClient.putObject(new PutObjectRequest(ossArtifactBucketTemp, key, uploadFile));
        } catch (OSSException ose) {
            logOssClientException(ose);
        } catch (ClientException see) {
            logClientException(see);
        }

        // The returned download URL is signed for the permanent bucket with no query parameters,
        // so it serves the file only after a copy or move has placed it there.
        return newDownloadURL(key, new HashMap(1), expirationTime);
    }

    public boolean isEmpty(String folder) {
        boolean result = true;
        try {
            // Lists the temporary bucket with folder as the key prefix and reports true when no
            // key matches; the initial true is never returned on failure, since both handlers
            // throw.
            List<OSSObjectSummary> summaryList = ossClient.listObjects(ossArtifactBucketTemp, folder).getObjectSummaries();
            result = summaryList.isEmpty();
        } catch (OSSException ose) {
            logOssClientException(ose);
        } catch (ClientException see) {
            logClientException(see);
        }
        return result;
    }
}
