/*
 * Binds the "okhttp" configuration keys to connect, read and write timeouts, which default to 10,
 * 30 and 30 seconds. It turns them into a new OkHttp client builder that each caller can extend
 * before building.
 */
package com.quatatec.dynamicdatasource.call.http;

import java.time.Duration;

import lombok.Data;
import okhttp3.OkHttpClient;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "okhttp")
@Data
public class OkHttpProperties {
    /**
     * Spring Boot binds Duration fields from strings such as "5s", and treats a plain number as
     * milliseconds.
     */
    private Duration connectTimeout = Duration.ofSeconds(10);
    private Duration readTimeout = Duration.ofSeconds(30);
    private Duration writeTimeout = Duration.ofSeconds(30);

    /**
     * A new builder for each caller, with these timeouts set.
     */
    public OkHttpClient.Builder buildClientBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeout)
                .readTimeout(readTimeout)
                .writeTimeout(writeTimeout);
    }
}
