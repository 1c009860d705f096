package com.quatatec.dynamicdatasource.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The library's example: a plain Spring Boot app that gets everything from the starter's
 * auto-configuration. Start it with {@code mvn spring-boot:run}.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * ExampleApplicationTest boots this class on its defined port, which the example's routes call
     * back into.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
