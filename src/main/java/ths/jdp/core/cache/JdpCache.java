/*
 * Empties every cache known to the Spring CacheManager bean, fetched through SpringContextHelper.
 */
package ths.jdp.core.cache;

import org.springframework.cache.CacheManager;

import ths.jdp.core.context.SpringContextHelper;

/**
 * @description: 系统缓存
 **/
public class JdpCache {

    /**
     * 清除CacheManager的所有缓存
     */
    public static void clearAllCacheNames() {
        CacheManager cacheManager = SpringContextHelper.getBean(CacheManager.class);
        // Clears entries only; the caches themselves stay registered.
        for (String cacheName : cacheManager.getCacheNames()) {
            cacheManager.getCache(cacheName).clear();
        }
    }
}
