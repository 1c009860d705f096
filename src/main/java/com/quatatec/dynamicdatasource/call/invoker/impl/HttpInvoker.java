/*
 * Handles "HTTP" routes by sending to the route's fixed httpUrl through RestTemplateUtils, without
 * service discovery.
 */
package com.quatatec.dynamicdatasource.call.invoker.impl;

import com.quatatec.dynamicdatasource.call.http.RestTemplateUtils;
import com.quatatec.dynamicdatasource.call.invoker.Invoker;
import com.quatatec.dynamicdatasource.call.registry.RouteRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component
public class HttpInvoker implements Invoker {

    @Autowired
    RestTemplateUtils  restTemplateUtils;

    @Override
    public boolean supports(String type) {
        // Matching is exact and case-sensitive, so "http" is not handled.
        return "HTTP".equals(type);
    }

    @Override
    public <T> T invoke(RouteRepository.Route rout, HttpMethod method, boolean isJsonBody, String api, Object request, Class<T> responseType) {
        // 微服务入口模块启用http调用
        String url = rout.getHttpUrl() + (rout.getServiceContextPath() != null ? rout.getServiceContextPath() : "") + api;
        return restTemplateUtils.sendRequest(method, url, request, isJsonBody, responseType);
    }
}
