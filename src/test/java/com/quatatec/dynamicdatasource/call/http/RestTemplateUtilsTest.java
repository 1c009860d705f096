package com.quatatec.dynamicdatasource.call.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class RestTemplateUtilsTest {

    @Test
    void sendRequestRules() throws Exception {
        // Answers "METHOD URI CONTENT-TYPE BODY" for each request it gets.
        AtomicInteger received = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.incrementAndGet();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            RestTemplateUtils utils = new RestTemplateUtils(new OkHttpProperties());
            String url = "http://localhost:" + server.getAddress().getPort() + "/x";
            Object params = Collections.singletonMap("a", 1);

            assertEquals("GET /x?a=1 null ", utils.sendRequest(HttpMethod.GET, url, params, false, String.class));
            assertEquals("GET /x?q=0&a=1 null ", utils.sendRequest(HttpMethod.GET, url + "?q=0", params, false, String.class));
            String json = utils.sendRequest(HttpMethod.POST, url, params, true, String.class);
            assertTrue(json.startsWith("POST /x application/json") && json.endsWith(" {\"a\":1}"), json);
            String form = utils.sendRequest(HttpMethod.POST, url, params, false, String.class);
            assertTrue(form.startsWith("POST /x application/x-www-form-urlencoded") && form.endsWith(" a=1"), form);

            assertNull(utils.sendRequest(HttpMethod.PUT, url, params, false, String.class));
            assertEquals(4, received.get());
        } finally {
            server.stop(0);
        }
    }
}
