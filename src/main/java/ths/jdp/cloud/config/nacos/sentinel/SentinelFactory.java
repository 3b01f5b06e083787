/*
 * Applies a changed Sentinel dashboard address, and optionally API port, to the running Sentinel
 * client. After updating SentinelConfig, it rewrites the heartbeat sender's private address list
 * so heartbeats go to the new dashboard without a restart.
 */
package ths.jdp.cloud.config.nacos.sentinel;

import com.alibaba.csp.sentinel.config.SentinelConfig;
import com.alibaba.csp.sentinel.heartbeat.HeartbeatSenderProvider;
import com.alibaba.csp.sentinel.transport.HeartbeatSender;
import com.alibaba.csp.sentinel.transport.config.TransportConfig;
import com.alibaba.csp.sentinel.transport.heartbeat.SimpleHttpHeartbeatSender;

import java.lang.reflect.Field;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: sentinel 配置刷新
 **/
public class SentinelFactory {
    private static final Logger logger = LoggerFactory.getLogger(SentinelFactory.class);

    public static void convert(Map<String, String> sentinelMap) {
        // Without the dashboard server key nothing changes, even if the API port key is present.
        if (sentinelMap.containsKey("csp.sentinel.dashboard.server")) {
            //覆盖sentinel 配置
            SentinelConfig.setConfig("csp.sentinel.dashboard.server", sentinelMap.get("csp.sentinel.dashboard.server"));
            if (sentinelMap.containsKey("csp.sentinel.api.port")) {
                SentinelConfig.setConfig("csp.sentinel.api.port", sentinelMap.get("csp.sentinel.api.port"));
            }
            //动态修改心跳发送器中的控制台地址列表
            HeartbeatSender heartbeatSender = HeartbeatSenderProvider.getHeartbeatSender();
            try {
                // The field is looked up on SimpleHttpHeartbeatSender; if the provider returns
                // another sender type, set throws and the error is logged and rethrown.
                Field field = SimpleHttpHeartbeatSender.class.getDeclaredField("addressList");
                field.setAccessible(true);
                // getConsoleServerList is called after setConfig so it reflects the dashboard
                // server just set.
                field.set(heartbeatSender, TransportConfig.getConsoleServerList());
            } catch (Exception e) {
                logger.error("SentinelFactory.convert() 动态修改sentinel控制台地址异常：" + e.getMessage(), e);
                throw new RuntimeException("SentinelFactory.convert() 动态修改sentinel控制台地址异常：" + e.getMessage(), e);
            }
        }

    }
}
