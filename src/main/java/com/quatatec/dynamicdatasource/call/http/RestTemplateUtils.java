/*
 * Holds a RestTemplate on OkHttp that adds a tenantId header, taken from the current datasource
 * key, to outgoing requests when a key is set. sendRequest handles GET, appending a Map as an
 * encoded query string, and POST, sending params as JSON or as a form built from a Map. Any other
 * method returns null without sending.
 */
package com.quatatec.dynamicdatasource.call.http;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

@Component
public class RestTemplateUtils {

    private final RestTemplate restTemplate;

    /**
     * Spring uses this constructor, taking the client builder from the OkHttp properties.
     */
    @Autowired
    public RestTemplateUtils(OkHttpProperties okHttpProperties) {
        this(okHttpProperties.buildClientBuilder());
    }

    /**
     * The given builder is changed in place: the tenant interceptor is added to it before it is
     * built.
     */
    public RestTemplateUtils(OkHttpClient.Builder clientBuilder) {
        // 在公共调用前增加租户隔离
        clientBuilder.addInterceptor(chain -> {
            Request originalRequest = chain.request();
            String tenantId = DynamicDataSourceContextHolder.peek(); // 从 ThreadLocal 取
            // With no key the request goes out unchanged, without a tenantId header.
            if (tenantId == null) {
                return chain.proceed(originalRequest);
            }
            // header() replaces any tenantId header already on the request.
            Request newRequest = originalRequest.newBuilder()
                    .header("tenantId", tenantId)
                    .build();
            return chain.proceed(newRequest);
        });

        // The client is built once here, so interceptors added to the builder later do not reach
        // this RestTemplate.
        this.restTemplate = new RestTemplate(new OkHttp3ClientHttpRequestFactory(clientBuilder.build()));
    }

    public <T> T sendRequest(HttpMethod method, String url, Object params, boolean isJsonBody, Class<T> clazz) {
        if (method == HttpMethod.GET) {
            // Only a Map becomes query parameters; other non-null params on a GET are not sent.
            if(params != null && params instanceof Map){
                Map<String, Object> paramMap = (Map) params;
                // The URL is expanded and encoded as RestTemplate does; then the query is appended
                // with "&" when the URL already has one, keys and values percent-encoded, e.g.
                // {a=1,b=x&y} gives "...?a=1&b=x%26y".
                StringBuilder sb = new StringBuilder(restTemplate.getUriTemplateHandler().expand(url).toString());
                if(!url.contains("?")){
                    sb.append("?");
                }else{
                    sb.append("&");
                }
                for(Map.Entry<String, Object> entry : paramMap.entrySet()){
                    sb.append(UriUtils.encode(entry.getKey(), StandardCharsets.UTF_8)).append("=")
                            .append(UriUtils.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8)).append("&");
                }
                url = sb.deleteCharAt(sb.length()-1).toString();
                // Passing a URI stops RestTemplate from encoding again, which would turn %26 into
                // %2526.
                return restTemplate.getForObject(URI.create(url), clazz);
            }
            // Without Map params the String overload expands and encodes the url itself.
            return restTemplate.getForObject(url, clazz);
        } else if(method == HttpMethod.POST) {
            HttpEntity<?> requestEntity;
            HttpHeaders headers = new HttpHeaders();
            // JSON mode sends params as they are, through RestTemplate's message converters, so
            // they need not be a Map.
            if(isJsonBody) {
                headers.setContentType(MediaType.APPLICATION_JSON);
                requestEntity = new HttpEntity<>(params, headers);
            }else{
                MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
                // Form mode copies only Map entries; null or non-Map params give an empty form.
                if(params != null && params instanceof Map){
                    Map<String, Object> paramMap = (Map) params;
                    for(Map.Entry<String, Object> entry : paramMap.entrySet()){
                        map.add(entry.getKey(), entry.getValue());
                    }
                }
                headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
                requestEntity = new HttpEntity<>(map, headers);
            }
            return restTemplate.postForObject(url, requestEntity, clazz);
        }
        // Methods other than GET and POST are never sent and yield null.
        return null;
    }
}
