/*
 * Applies pushed CAS settings. It drops the CAS assertion from the current request's session, then
 * for the server URL prefix and login URL keys reflectively calls the matching String setter on
 * the filter bean taken from the Spring context.
 */
package ths.jdp.cloud.config.nacos.cas;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import ths.jdp.core.context.SpringContextHelper;
import ths.jdp.core.web.RequestHelper;

public class CasFactory {

    /**
     * 覆盖原始cas登录地址,和cas服务地址
     */
    public static void covertCas(Map<String, String> casMap) {
        //清除当前session中的cas登录信息,需重新登录SSO
        HttpServletRequest request = RequestHelper.getRequest();
        // The session attribute is removed before any setter runs, so the sign-in is reset even if
        // every setter call fails.
        request.getSession().removeAttribute("_const_cas_assertion_");
        for (String key : casMap.keySet()) {
            // Keys are compared by full name; casServerName and any other key change nothing.
            if ("spring.ths.nacos.cas.casServerUrlPrefix".equals(key)) {
                doExecuteMethod("ths.jdp.cas.client.filter.CustomAuthenticationFilter", "setCasServerUrlPrefix", casMap.get(key));
            } else if ("spring.ths.nacos.cas.casServerLoginUrl".equals(key)) {
                doExecuteMethod("ths.jdp.cas.client.filter.CustomAuthenticationFilter", "setCasServerLoginUrl", casMap.get(key));
            } else if ("spring.ths.nacos.cas.casServerName".equals(key)) {
            }

        }
    }

    /**
     * getDeclaredMethod finds only a one-String-argument method declared on that exact class, not
     * an inherited one. Each reflection failure is printed and swallowed, so the remaining keys
     * are still processed.
     */
    private static void doExecuteMethod(String className, String methodName, String value) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName, String.class);
            method.invoke(SpringContextHelper.getBean(clazz), value);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
