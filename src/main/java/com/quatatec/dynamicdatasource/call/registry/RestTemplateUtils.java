/*
 * Sends GET and POST requests through a RestTemplate backed by OkHttp, with an interceptor that
 * copies the current thread's dynamic data source key into a tenantId header. For GET, parameters
 * from a Map are encoded into the query string. For POST, the body goes as JSON or as a form,
 * depending on the flag. The result is the response body converted to the requested class.
 */
package com.quatatec.dynamicdatasource.call.registry;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;
import com.quatatec.dynamicdatasource.call.http.OkHttpProperties;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

@Component
public class RestTemplateUtils {

    Logger logger = LoggerFactory.getLogger(RestTemplateUtils.class);

    private final RestTemplate restTemplate;

    @Autowired
    public RestTemplateUtils(OkHttpProperties okHttpProperties) {
        // Delegates to the builder constructor, so the interceptor is added to the builder that
        // the OkHttp properties configured.
        this(okHttpProperties.buildClientBuilder());
    }

    public RestTemplateUtils(OkHttpClient.Builder clientBuilder) {

        // The tenant is read for each request, on the thread that sends it; without one the
        // request carries no tenantId header.
        clientBuilder.addInterceptor(chain -> {
            Request originalRequest = chain.request();
            String tenantId = DynamicDataSourceContextHolder.peek();
            if (null == tenantId) {
                return chain.proceed(originalRequest);
            }
            // 构建一个新的请求，并添加新的头部
            Request newRequest = originalRequest.newBuilder()
                    .header("tenantId", tenantId)
                    .build();

            return chain.proceed(newRequest);
        });

        // The client is built once, after the interceptor is added, so every request this
        // RestTemplate sends passes through it.
        this.restTemplate = new RestTemplate(new OkHttp3ClientHttpRequestFactory(clientBuilder.build()));
    }

    public <T> T sendRequest(HttpMethod method, String url, Object params, boolean isJsonBody, Class<T> clazz) {
        logger.info("SendRequest Method: {}, URL: {}, Params: {} , isJsonBody: {} ,clazz :{} ", method, url, params, isJsonBody, clazz);
        if (method == HttpMethod.GET) {
            // Only Map params are appended to a GET URL; any other type is ignored. Keys and
            // values are percent-encoded, and a null value becomes the text "null".
            if (params != null && params instanceof Map) {
                Map<String, Object> paramMap = (Map<String, Object>) params;
                StringBuilder sb = new StringBuilder(restTemplate.getUriTemplateHandler().expand(url).toString());
                if (!url.contains("?")) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }
                for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                    sb.append(UriUtils.encode(entry.getKey(), StandardCharsets.UTF_8)).append("=")
                            .append(UriUtils.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8)).append("&");
                }
                // Drops the trailing "&". For an empty Map it drops the lone "?" or "&" instead,
                // leaving the url as it was.
                url = sb.deleteCharAt(sb.length() - 1).toString();
                // Passing a URI rather than a String keeps RestTemplate from treating the already
                // encoded text as a template and encoding it again.
                return restTemplate.getForObject(URI.create(url), clazz);
            }
            return restTemplate.getForObject(url, clazz);
        } else if (method == HttpMethod.POST) {
            HttpHeaders headers = new HttpHeaders();
            HttpEntity<?> requestEntity;
            if (isJsonBody) {
                headers.setContentType(MediaType.APPLICATION_JSON);
                requestEntity = new HttpEntity<>(params, headers);
            } else {
                // Non-Map params, including null, give an empty form body.
                LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
                if (params != null && params instanceof Map) {
                    Map<String, Object> paramMap = (Map<String, Object>) params;
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        map.add(entry.getKey(), entry.getValue());
                    }
                }
                headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                requestEntity = new HttpEntity<>(map, headers);
            }
            return restTemplate.postForObject(url, requestEntity, clazz);
        }
        // Any method other than GET or POST sends nothing and returns null.
        return null;
    }
}
