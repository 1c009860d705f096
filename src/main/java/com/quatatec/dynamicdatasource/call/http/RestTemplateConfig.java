/*
 * Builds the RestTemplate bean on an OkHttp client configured from OkHttpProperties, with an
 * interceptor that copies the thread's current dynamic-datasource key into a tenantId header on
 * each outgoing request.
 */
package com.quatatec.dynamicdatasource.call.http;

import com.baomidou.dynamic.datasource.toolkit.DynamicDataSourceContextHolder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
* RestTemplate配置
*/
@Configuration
public class RestTemplateConfig {

    /**
    RestTemplate
    @param okHttpProperties okHttpProperties
    @return restTemplate
    */
    @Bean
    public RestTemplate restTemplate(OkHttpProperties okHttpProperties){
        Interceptor interceptor = chain -> {
            Request originalRequest = chain.request();
            String tenantId = DynamicDataSourceContextHolder.peek(); //获取当前线程中tenantId
            if (tenantId != null) {
                // header() replaces any tenantId header the caller already set.
                Request newRequest = originalRequest.newBuilder()
                        .header("tenantId", tenantId)//添加tenantId请求头
                        .build();
                return chain.proceed(newRequest);
            } else {
                // With no key on this thread, the request is sent unchanged.
                return chain.proceed(originalRequest);
            }
        };

        // The interceptor is added on top of whatever the properties' builder already configured.
        OkHttpClient okHttpClient = okHttpProperties.buildClientBuilder().addInterceptor(interceptor).build();
        return new RestTemplate(new OkHttp3ClientHttpRequestFactory(okHttpClient));
    }
}
