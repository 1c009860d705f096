package com.quatatec.dynamicdatasource.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;

import java.util.Arrays;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The jobs, through the example app as it starts with {@code mvn spring-boot:run} (its routes point
 * at its own fixed port).
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class ExampleApplicationTest {

    @Autowired
    @Qualifier("dataSource")
    DataSource dataSource;

    @Autowired
    TestRestTemplate rest;

    @Test
    void startLoadsValidActiveTenantsAndReadsPrimaryWithoutTenant() throws Exception {
        Map<String, DataSource> sources = dataSource.unwrap(DynamicRoutingDataSource.class).getDataSources();
        assertTrue(sources.keySet().containsAll(Arrays.asList("master", "a", "b")));
        assertFalse(sources.containsKey("c"), "valid = 0");
        assertFalse(sources.containsKey("d"), "status = 0");
        assertEquals("PRIMARY", rest.getForObject("/example/read", String.class));
    }
}
