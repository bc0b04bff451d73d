/*
 * Spring Boot entry point: main boots the application context, using this class as its
 * configuration and component-scan root.
 */
package com.siemens.isb.svc.artifactstoragemanager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ArtifactStorageManagerApplication {

	public static void main(String[] args) {
		SpringApplication.run(ArtifactStorageManagerApplication.class, args);
	}
}
