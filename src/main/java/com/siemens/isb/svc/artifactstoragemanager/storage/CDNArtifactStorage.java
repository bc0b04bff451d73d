/*
 * Produces signed OSS URLs whose host is replaced by the CDN domain, so clients reach objects
 * through the CDN. Each call appends a configured path suffix to the key and signs that key
 * through OSSArtifactStorage: uploads are signed against the temporary bucket and downloads
 * against the permanent one. It then rewrites the host segment of the URL. The query parameters
 * are logged as a string and also passed into the signature.
 */
package com.siemens.isb.svc.artifactstoragemanager.storage;

import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CDNArtifactStorage  {

    @Value("${upload_url_path}")
    private String uploadURLPath;

    @Value("${download_url_path}")
    private String downloadURLPath;

    @Value("${cdn_domain}")
    private String cdnDistributionBasePath;

    @Autowired
    private OSSArtifactStorage ossArtifactStorage;

    public String newUploadURL(String key, Map<String, String> queryParams, Date expirationTime) {
        // The suffix is concatenated directly with no separator, so key "a/b" with suffix "/x"
        // signs object "a/b/x".
        String pathKey = key + uploadURLPath;

        // A null map throws NullPointerException here, before any URL is signed.
        String queryParamsAsString = convertQueryMapToQueryString(queryParams);
        log.info("Generating a new upload URL for CDN with corresponding key and query parameters: {}, {}", pathKey,
                queryParamsAsString);

        URL url = ossArtifactStorage.newUploadURL(pathKey, queryParams, expirationTime);
        return changeTheDomain(url.toString());
    }

	public String newDownloadURL(String key, Map<String, String> queryParams, Date expirationTime) {
        String pathKey = key + downloadURLPath;
        
        String queryParamsAsString = convertQueryMapToQueryString(queryParams);
        log.info("Generating a new download URL for CDN with corresponding key and query parameters: {}, {}", pathKey,
                queryParamsAsString);

        URL url = ossArtifactStorage.newDownloadURL(pathKey, queryParams, expirationTime);
        return changeTheDomain(url.toString());
    }

    // Replaces the host part of the signed URL with the CDN domain
    private String changeTheDomain(String url) {
        log.info("before change Domain The signed URL is : " + url);
        String[] strings = url.split("/");
        strings[2] = cdnDistributionBasePath;
        url = String.join("/", strings);
        log.info("after change Domain The signed URL is : " + url);
        return url;
    }

    private String convertQueryMapToQueryString(Map<String, String> queryParams) {
        // Builds "k1=v1&k2=v2" in the map's iteration order, and an empty map gives an empty
        // string. Keys and values are not URL-encoded, and the result is only used for logging.
        Iterator<Map.Entry<String, String>> iterator = queryParams.entrySet().iterator();

        StringBuilder query = new StringBuilder();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            query.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue());

            if (iterator.hasNext()) {
                query.append("&");
            }
        }
        return query.toString();
    }

}
