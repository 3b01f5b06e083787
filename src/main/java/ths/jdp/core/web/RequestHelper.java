/*
 * Returns the servlet request bound to the current thread; outside a request,
 * currentRequestAttributes throws IllegalStateException.
 */
package ths.jdp.core.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @description: 当前请求
 **/
public class RequestHelper {

    public static HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }
}
