/*
 * Plain stand-in for the CAS sign-in client's CustomAuthenticationFilter, which is not part of jdp-cloud:
 * a bean that only keeps the CAS login URL and server URL prefix that CasFactory hands it. It authenticates nothing.
 */
package ths.jdp.cas.client.filter;

import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationFilter {
    private String casServerLoginUrl;
    private String casServerUrlPrefix;

    public void setCasServerLoginUrl(String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }

    public String getCasServerLoginUrl() {
        return casServerLoginUrl;
    }

    public void setCasServerUrlPrefix(String casServerUrlPrefix) {
        this.casServerUrlPrefix = casServerUrlPrefix;
    }

    public String getCasServerUrlPrefix() {
        return casServerUrlPrefix;
    }
}
