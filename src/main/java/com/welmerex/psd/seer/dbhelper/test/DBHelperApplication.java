/*
 * Starts a Spring Boot application with this class as its configuration source, passing the
 * command-line arguments through.
 */
package com.welmerex.psd.seer.dbhelper.test;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DBHelperApplication {
		
	public static void main(String[] args) {
		SpringApplication.run(DBHelperApplication.class, args);
	}
}
