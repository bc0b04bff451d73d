package com.siemens.isb.svc.artifactstoragemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.siemens.isb.svc.artifactstoragemanager.exception.ArtifactStorageException;
import com.siemens.isb.svc.artifactstoragemanager.storage.CDNArtifactStorage;
import com.siemens.isb.svc.artifactstoragemanager.storage.OSSArtifactStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import oss.OssStandIn;

/**
 * Runs each job through the program's own context against the OSS stand-in from stubs/.
 */
@SpringBootTest(classes = ArtifactStorageManagerApplication.class)
class ArtifactStorageManagerApplicationTests {

    /**
     * Body of every object the tests write, and the bytes each download must return.
     */
    private static final byte[] CONTENT = "artifact".getBytes(StandardCharsets.UTF_8);

    private static HttpServer ossStandIn;

    @Autowired
    private OSSArtifactStorage ossArtifactStorage;

    @Autowired
    private CDNArtifactStorage cdnArtifactStorage;

    @Autowired
    private OSSClient ossClient;

    @Value("${oss_artifact_bucket_permanent}")
    private String permanentBucket;

    @Value("${oss_artifact_bucket_temp}")
    private String tempBucket;

    /**
     * Spring calls this while building the context, so the endpoint property already holds the
     * server's port when beans read it; port 0 lets the OS pick a free one.
     */
    @DynamicPropertySource
    static void pointAtOssStandIn(DynamicPropertyRegistry registry) throws Exception {
        // The same key pair as application.properties.
        ossStandIn = OssStandIn.start(0, "stand-in-access-key-id", "stand-in-secret");
        int port = ossStandIn.getAddress().getPort();
        registry.add("aliyun.oss.endpoint", () -> "http://localhost:" + port);
        // Another name for this machine, so that a URL still on the endpoint's host is told apart.
        registry.add("cdn_domain", () -> "127.0.0.1:" + port);
    }

    @AfterAll
    static void stopOssStandIn() {
        ossStandIn.stop(0);
    }

    @Test
    void startBuildsTheClientFromTheSettings() {
        assertEquals("http://localhost:" + ossStandIn.getAddress().getPort(), ossClient.getEndpoint().toString());
        assertEquals("stand-in-access-key-id", ossClient.getCredentialsProvider().getCredentials().getAccessKeyId());
    }

    @Test
    void uploadURLStoresTheObjectInTheTemporaryBucket() throws Exception {
        String key = newKey();
        // The test expects the metadata map to be carried in the signed URL's query, as build=42.
        URL url = ossArtifactStorage.newUploadURL(key, Map.of("build", "42"), inTenMinutes());

        assertTrue(url.getQuery().contains("build=42"));
        assertEquals(200, upload(url.toString()).statusCode());
        // The two-argument check names the bucket; the one-argument form is expected to look in
        // the permanent bucket, so the next assertion proves the upload stayed in the temporary
        // one.
        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key, tempBucket));
        assertFalse(ossArtifactStorage.checkFileExistsOnArtifactStorage(key));
    }

    @Test
    void downloadURLServesTheObjectFromThePermanentBucket() throws Exception {
        String key = newKey();
        put(permanentBucket, key);

        URL url = ossArtifactStorage.newDownloadURL(key, Map.of(), inTenMinutes());

        assertArrayEquals(CONTENT, download(url.toString()).body());
    }

    @Test
    void cdnURLsCarryTheCdnDomainAndPathAndStillWork() throws Exception {
        String key = newKey();
        String uploadUrl = cdnArtifactStorage.newUploadURL(key, Map.of(), inTenMinutes());
        // The CDN download URL is expected to name key + "/download" in the permanent bucket, so
        // the object is written under that suffixed key.
        put(permanentBucket, key + "/download");
        String downloadUrl = cdnArtifactStorage.newDownloadURL(key, Map.of(), inTenMinutes());

        int port = ossStandIn.getAddress().getPort();
        assertTrue(uploadUrl.startsWith("http://127.0.0.1:" + port + "/" + tempBucket + "/" + key + "/upload?"));
        assertTrue(downloadUrl.startsWith("http://127.0.0.1:" + port + "/" + permanentBucket + "/" + key + "/download?"));
        assertEquals(200, upload(uploadUrl).statusCode());
        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key + "/upload", tempBucket));
        assertArrayEquals(CONTENT, download(downloadUrl).body());
    }

    @Test
    void copyLeavesTheObjectInBothBuckets() {
        String key = newKey();
        put(tempBucket, key);

        // The one-argument copy keeps the key and goes from the temporary to the permanent bucket;
        // the two-argument form gives the copy a new key.
        ossArtifactStorage.copyObjectSingleOperation(key);
        ossArtifactStorage.copyObjectSingleOperation(key, key + "-copy");

        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key, tempBucket));
        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key));
        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key + "-copy"));
    }

    @Test
    void moveTakesTheObjectToThePermanentBucketAndMoveBackReturnsIt() {
        String key = newKey();
        put(tempBucket, key);
        put(tempBucket, key + "-from");

        ossArtifactStorage.moveObjectSingleOperation(key);
        // With two keys the object leaves key-from in the temporary bucket and appears as key-to
        // in the permanent one.
        ossArtifactStorage.moveObjectSingleOperation(key + "-from", key + "-to");

        assertFalse(ossArtifactStorage.checkFileExistsOnArtifactStorage(key, tempBucket));
        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key));
        assertFalse(ossArtifactStorage.checkFileExistsOnArtifactStorage(key + "-from", tempBucket));
        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key + "-to"));

        // Moving back reverses the same-key move: the object returns to the temporary bucket and
        // leaves the permanent one.
        ossArtifactStorage.moveBackObjectSingleOperation(key);

        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key, tempBucket));
        assertFalse(ossArtifactStorage.checkFileExistsOnArtifactStorage(key));
    }

    @Test
    void eachDeleteRemovesFromItsOwnBucket() {
        String key = newKey();
        put(tempBucket, key);
        put(permanentBucket, key);

        ossArtifactStorage.deleteAnObjectFromPermanentBucket(key);
        assertFalse(ossArtifactStorage.checkFileExistsOnArtifactStorage(key));
        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key, tempBucket));

        ossArtifactStorage.deleteAnObjectFromTemporaryBucket(key);
        assertFalse(ossArtifactStorage.checkFileExistsOnArtifactStorage(key, tempBucket));

        put(tempBucket, key);
        // The non-versioned delete is expected to act on the temporary bucket, so the object is
        // put back there first.
        ossArtifactStorage.deleteAnObjectNonVersionedBucket(key);
        assertFalse(ossArtifactStorage.checkFileExistsOnArtifactStorage(key, tempBucket));
    }

    @Test
    void uploadFileGoesToTheTemporaryBucketAndItsURLServesItOnceMoved() throws Exception {
        String key = newKey();
        File file = File.createTempFile("artifact", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), CONTENT);

        URL url = ossArtifactStorage.uploadFile(key, file, inTenMinutes());

        assertTrue(ossArtifactStorage.checkFileExistsOnArtifactStorage(key, tempBucket));
        // The returned URL names the permanent bucket, so while the object sits only in the
        // temporary bucket it answers 404; after the move the same URL serves the bytes.
        assertEquals(404, download(url.toString()).statusCode());
        ossArtifactStorage.moveObjectSingleOperation(key);
        assertArrayEquals(CONTENT, download(url.toString()).body());
    }

    @Test
    void isEmptyTellsWhetherTheTemporaryFolderHoldsObjects() {
        String folder = newKey();
        put(tempBucket, folder + "/artifact.bin");

        // folder/ matches folder/artifact.bin, while folder-other/ matches nothing and so counts
        // as empty.
        assertFalse(ossArtifactStorage.isEmpty(folder + "/"));
        assertTrue(ossArtifactStorage.isEmpty(folder + "-other/"));
    }

    @Test
    void getObjectURIReadsThePermanentObjectAndReturnsNull() {
        String key = newKey();
        put(permanentBucket, key);

        // More calls than the client's pool has connections: each call must give its own back.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            // The <= makes DEFAULT_MAX_CONNECTIONS + 1 calls, one more than the pool holds, so a
            // call that kept its connection would make the last one block until the 60-second
            // timeout fails the test.
            for (int i = 0; i <= ClientConfiguration.DEFAULT_MAX_CONNECTIONS; i++) {
                assertNull(ossArtifactStorage.getObjectURI(key));
            }
        });
    }

    @Test
    void failuresOfTheJobs() {
        String missing = newKey();

        assertThrows(ArtifactStorageException.class, () -> ossArtifactStorage.copyObjectSingleOperation(missing));
        assertThrows(ArtifactStorageException.class, () -> ossArtifactStorage.moveObjectSingleOperation(missing));
        // A null expiry is expected to give null rather than throw.
        assertNull(ossArtifactStorage.newUploadURL(missing, Map.of(), null));
        assertNull(ossArtifactStorage.newDownloadURL(missing, Map.of(), null));
        // Unlike copy and move, which are expected to wrap failures in ArtifactStorageException, a
        // missing key here lets the SDK's OSSException through.
        assertThrows(OSSException.class, () -> ossArtifactStorage.getObjectURI(missing));
    }

    private static String newKey() {
        // Objects stay in the server for the whole class, so a random key keeps tests from seeing
        // each other's objects.
        return "builds/" + UUID.randomUUID();
    }

    private static Date inTenMinutes() {
        return new Date(System.currentTimeMillis() + 600_000);
    }

    private void put(String bucket, String key) {
        // Goes straight through the signed client, bypassing the storage classes, to set up an
        // object in a chosen bucket.
        ossClient.putObject(bucket, key, new ByteArrayInputStream(CONTENT));
    }

    // Sends the headers that the upload URL was signed with.
    private static HttpResponse<byte[]> upload(String url) throws Exception {
        // The server puts Content-Type and every x-oss- header into the string it signs, so a
        // different value for either gives 403 SignatureDoesNotMatch.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/octet-stream").header("x-oss-meta-author", "aliy")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(CONTENT)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static HttpResponse<byte[]> download(String url) throws Exception {
        // A plain GET without an Authorization header; it passes only on the Signature,
        // OSSAccessKeyId and Expires carried in the URL's query.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }
}
