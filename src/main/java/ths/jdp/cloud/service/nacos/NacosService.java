/*
 * Resolves service-name URLs to concrete addresses through the Nacos naming service.
 * getOneHealthyUrl takes the host part of an http or https URL and, unless it is an IPv4-style
 * address or a resolvable domain, replaces it with the ip:port of one healthy instance from
 * getIpAndPort. The one-argument getIpAndPort reads the group from the nacosInstanceProperties
 * bean's metadata and falls back to DEFAULT_GROUP. Both Nacos clients are injected and exposed
 * through getters.
 */
package ths.jdp.cloud.service.nacos;

import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import ths.jdp.core.context.SpringContextHelper;
import ths.jdp.custom.util.StringUtil;

@Service
public class NacosService {
    @NacosInjected
    private NamingService namingService;

    @NacosInjected
    private ConfigService configService;

    public NamingService getNamingService() {
        return namingService;
    }

    private static Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)(:)?(\\d+)?");

    /**
     * 根据url地址获取到真实的地址 http://service-name/path
     *
     * @param url
     * @return
     */
    public String getOneHealthyUrl(String url) {
        if (!StringUtils.isEmpty(url) && !isDomain(url)) {
            String tempUrl = url.replace("http://", "");
            tempUrl = tempUrl.replace("https://", "");
            String serviceName = tempUrl.substring(0, tempUrl.indexOf("/"));
            if (!pattern.matcher(serviceName).matches()) {
                String ipAndPort = getIpAndPort(serviceName);
                // replaceFirst treats serviceName as a regular expression and changes only its
                // first match, which is the host because it follows the scheme.
                url = url.replaceFirst(serviceName, ipAndPort);
            }
        }
        return url;
    }

    /**
     * 根据url地址获取到真实的地址 http://service-name/path
     *
     * @param url
     * @return
     */
    public String getOneHealthyUrl(String url, String groupName) {
        // Unlike the one-argument form, this skips the domain and IP checks and always queries the
        // registry in the given group.
        if (!StringUtils.isEmpty(url)) {
            String tempUrl = url.replace("http://", "");
            tempUrl = tempUrl.replace("https://", "");
            String serviceName = tempUrl.substring(0, tempUrl.indexOf("/"));

            String ipAndPort = getIpAndPort(serviceName, groupName);

            url = url.replaceFirst(serviceName, ipAndPort);
        }
        return url;
    }

    /**
     * 根据serviceName获取到nacos注册中心对应的地址
     *
     * @param serviceName
     * @return
     */
    public String getIpAndPort(String serviceName) {
        Instance nacosInstanceProperties = (Instance) SpringContextHelper.getBean("nacosInstanceProperties");
        String thsInstanceConfigGroupName = nacosInstanceProperties.getMetadata().get("ths.instance.config.group.name");
        if (StringUtil.isEmpty(thsInstanceConfigGroupName)) {
            thsInstanceConfigGroupName = "DEFAULT_GROUP";
        }
        return getIpAndPort(serviceName, thsInstanceConfigGroupName);
    }

    /**
     * 根据 serviceName、groupName 获取到nacos注册中心对应的地址
     * @param serviceName
     * @param groupName
     * @return
     */
    public String getIpAndPort(String serviceName, String groupName) {
        String ipAndPort;
        try {
            // A NacosException becomes an IllegalStateException naming the service, so callers
            // such as the interceptor see an unchecked error.
            Instance instance = namingService.selectOneHealthyInstance(serviceName, groupName);
            ipAndPort = instance.getIp() + ":" + instance.getPort();
        } catch (NacosException e) {
            throw new IllegalStateException("获取服务" + serviceName + "的地址异常：" + e.getMessage(), e);
        }
        return ipAndPort;
    }

    /**
     * Counts the host as a domain when DNS resolves it to an address whose text differs from the
     * host. A literal IP resolves to itself, and an unresolvable name such as a registry service
     * name or a malformed URL, so all three give false.
     */
    private static Boolean isDomain(String addr) {
        try {
            URL url = new URL(addr);
            String host = url.getHost();
            InetAddress address = InetAddress.getByName(host);
            return !host.equalsIgnoreCase(address.getHostAddress());
        } catch (MalformedURLException | UnknownHostException e) {
            return false;
        }
    }

    public ConfigService getConfigService() {
        return configService;
    }
}
