/*
 * Handles "LOCAL" routes by building the URL the same way HttpInvoker does and sending it over
 * HTTP through RestTemplateUtils, not by calling in-process.
 */
package com.quatatec.dynamicdatasource.call.invoker.impl;

import com.quatatec.dynamicdatasource.call.http.RestTemplateUtils;
import com.quatatec.dynamicdatasource.call.invoker.Invoker;
import com.quatatec.dynamicdatasource.call.registry.RouteRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component
public class LocalInvoker implements Invoker {

    @Autowired
    RestTemplateUtils  restTemplateUtils;

    @Override
    public boolean supports(String type) {
        // Exact, case-sensitive match; "local" is not handled.
        return "LOCAL".equals(type);
    }

    @Override
    public <T> T invoke(RouteRepository.Route rout, HttpMethod method, boolean isJsonBody, String api, Object request, Class<T> responseType) {
        // 在单体模块中启用本地调用
        String url = rout.getHttpUrl() + (rout.getServiceContextPath() != null ? rout.getServiceContextPath() : "") + api;
        return restTemplateUtils.sendRequest(method, url, request, isJsonBody, responseType);
    }
}
