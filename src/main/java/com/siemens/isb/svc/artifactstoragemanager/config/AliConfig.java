/*
 * Under the aliyun profile, builds the single OSS client that the storage classes inject, using
 * the configured access key, secret key and endpoint.
 */
package com.siemens.isb.svc.artifactstoragemanager.config;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("aliyun")
public class AliConfig {
	
	@Bean
	public OSSClient ossClient(@Value("${aliyun.access-key}") String accessKeyId, @Value("${aliyun.secret-key}") String secretAccessKey, @Value("${aliyun.oss.endpoint}") String endpoint) {
		// The builder's result is typed as the OSS interface, so it is cast to OSSClient, the type
		// that OSSArtifactStorage autowires.
		return (OSSClient) new OSSClientBuilder().build(endpoint, accessKeyId, secretAccessKey);
		
	}
}
