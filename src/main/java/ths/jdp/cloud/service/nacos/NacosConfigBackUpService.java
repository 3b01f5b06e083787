/*
 * Backs up Nacos configuration into a timestamped zip archive. backUp reads Nacos metadata and,
 * when the instance-config flag is true, queries the Nacos config list endpoint for one group and
 * namespace, then passes the parsed items to toZip. toZip writes each item's content into a
 * group/dataId directory tree under the backup path. fileToZip packs that tree into a sibling
 * .zip, and deleteDir then removes the tree whether or not zipping succeeded. The helpers are
 * static and share one static read buffer.
 */
package ths.jdp.cloud.service.nacos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arronlong.httpclientutil.HttpClientUtil;
import com.arronlong.httpclientutil.common.HttpConfig;
import com.arronlong.httpclientutil.exception.HttpProcessException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ths.jdp.cloud.model.NacosConfigModel;
import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.extend.nacos.NacosUtils;

/**
 * nacos配置备份
 */
@Service
public class NacosConfigBackUpService {
    private static final Logger logger = LoggerFactory.getLogger(NacosConfigBackUpService.class);

    /**
     * 实例配置文件是否生效
     */
    private static final String NACOS_CONFIG_ENABLED = "ths.instance.config.context.enabled";
    /**
     * 实例配置GROUP_NAME
     */
    private static final String NACOS_CONFIG_GROUP_NAME = "ths.instance.config.group.name";
    /**
     * 导出nacos配置文件路径
     */
    private static final String NACOS_CONFIG_BACKUP_PATH = "ths.nacs.config.backup.path";
    /**
     * 文件输入流缓冲区
     */
    private static byte[] buf = new byte[10240];

    public void backUp() {
        Map<String, String> nacosConfig = NacosUtils.getNacosMetadata();
        // Does nothing unless the enabled value is the text true in any letter case;
        // Boolean.valueOf gives false for null or any other text.
        if (Boolean.valueOf(nacosConfig.get(NACOS_CONFIG_ENABLED))) {
            String serverAddr = nacosConfig.get("server-addr");
            String contextPath = nacosConfig.get("context-path");
            String namespace = nacosConfig.get("namespace");
            serverAddr = "http://" + serverAddr + contextPath;
            // Falls back to DEFAULT_GROUP when the group metadata is null or empty.
            String thsInstanceConfigGroupName = "DEFAULT_GROUP";
            if (!StringUtils.isEmpty(nacosConfig.get(NACOS_CONFIG_GROUP_NAME))) {
                thsInstanceConfigGroupName = nacosConfig.get(NACOS_CONFIG_GROUP_NAME);
            }
            // 查询配置列表
            String url = serverAddr + "/v1/cs/configs?dataId=&" + "&group="+thsInstanceConfigGroupName+"&appName=&config_tags=&pageNo=1&pageSize=1000" + "&tenant=" + namespace + "&search=" + "accurate";

            // The query asks for page 1 with up to 1000 items of the chosen group in the
            // namespace, with accurate search and an empty dataId, so only that first page is
            // backed up.
            HttpConfig config = HttpConfig.custom().url(url);

            try {
                String content = HttpClientUtil.get(config);

                // The response is read as a JSON object whose pageItems array maps onto
                // NacosConfigModel; only HttpProcessException is caught below, so parse or file
                // errors propagate to the caller.
                JSONObject jsonObject = JSONObject.parseObject(content);
                List<NacosConfigModel> configList = JSON.parseArray(jsonObject.getString("pageItems"), NacosConfigModel.class);

                toZip(configList);
            } catch (HttpProcessException e) {
                // An HTTP failure is printed and swallowed, so backUp returns normally and no
                // archive is made.
                e.printStackTrace();
            }
        }
    }

    /**
     * 压缩当前nacos配置并删除压缩的文件
     *
     * @param configList
     */
    private static void toZip(List<NacosConfigModel> configList) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The yyyyMMddHHmmss pattern gives a 14-digit suffix, so runs in different seconds get
        // separate folders.
        String fileNamePrefix = "nacos_config_export_" + sdf.format(new Date());
        // Fails before creating any directory when the backup path property is unset.
        if (PropertyConfigure.getProperty(NACOS_CONFIG_BACKUP_PATH) == null) {
            throw new RuntimeException("请先配置文件备份位置");
        }
        // The path is concatenated directly with the prefix, so a trailing separator is needed for
        // the export folder to sit inside it; e.g. /data/backup/ gives
        // /data/backup/nacos_config_export_ followed by the timestamp.
        String zipFileDir = PropertyConfigure.getProperty(NACOS_CONFIG_BACKUP_PATH) + fileNamePrefix;
        File zipDirFile = new File(zipFileDir);
        if (!zipDirFile.exists()) {
            if (!zipDirFile.mkdirs()) {
                logger.warn("定时任务备份nacos配置生成文件夹【" + zipFileDir + "】失败");
                throw new RuntimeException("定时任务备份nacos配置生成文件夹【" + zipFileDir + "】失败");
            }
        }
        for (NacosConfigModel configModel : configList) {
            // Each group gets its own subdirectory, and each dataId becomes one file inside it.
            String groupFileName = zipFileDir + "/" + configModel.getGroup();
            File groupFile = new File(groupFileName);
            if (!groupFile.exists()) {
                if (!groupFile.mkdirs()) {
                    logger.warn("定时任务备份nacos配置生成文件夹【" + groupFileName + "】失败");
                    throw new RuntimeException("定时任务备份nacos配置生成文件夹【" + groupFileName + "】失败");
                }
            }
            String dataIdFileName = groupFileName + "/" + configModel.getDataId();
            RandomAccessFile rf = null;
            try {
                rf = new RandomAccessFile(dataIdFileName, "rw");
                // Writes at the end of the file, so content for a dataId file that already exists
                // is appended rather than replacing it.
                rf.seek(rf.length());
                rf.write(configModel.getContent().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                logger.warn("定时任务备份nacos配置异常：" + e.getMessage(), e);
                throw new RuntimeException("定时任务备份nacos配置异常：" + e.getMessage(), e);
            } finally {
                try {
                    if (rf != null) {
                        rf.close();
                    }
                } catch (IOException e) {
                    logger.warn("定时任务备份nacos配置异常：" + e.getMessage(), e);
                }
            }
        }
        // deleteDir runs in finally, so the unzipped tree is removed even when zipping throws;
        // after a successful run only the .zip remains.
        try {
            // 压缩文件
            fileToZip(zipFileDir);
        } finally {
            // 删除源文件
            deleteDir(zipFileDir);
        }
    }

    /**
     * @param sourceFilePath :待压缩的文件路径
     * @return void
     * @description 将sourceFilePath目录下的文件压缩成 sourceFilePath.zip
     */
    private static void fileToZip(String sourceFilePath) {
        // Produces sourceFilePath.zip beside the directory. Entry names are relative to that
        // directory, so the archive root holds the group folders rather than the export folder
        // itself.
        File sourceFile = new File(sourceFilePath);
        ZipOutputStream zos = null;

        if (!sourceFile.exists()) {
            logger.warn("待压缩的文件目录【" + sourceFilePath + "不存在，请检查");
            throw new RuntimeException("待压缩的文件目录【" + sourceFilePath + "不存在，请检查");
        }
        File zipFile = new File(sourceFilePath + ".zip");

        try {
            File[] sourceFiles = sourceFile.listFiles();
            // An export with no config items writes no zip file at all, only a log line.
            if (null == sourceFiles || sourceFiles.length < 1) {
                logger.info("待压缩的文件目录：" + sourceFilePath + "里面不存在文件，无需压缩");
            } else {
                FileOutputStream fos = new FileOutputStream(zipFile);
                zos = new ZipOutputStream(new BufferedOutputStream(fos));
                for (File file : sourceFiles) {
                    writeToFile(file, zos, file.getName());
                }
            }
        } catch (Exception e) {
            // On failure the partial zip is only scheduled for deletion at JVM exit, and the error
            // is rethrown unchecked.
            zipFile.deleteOnExit();
            logger.warn("定时任务备份nacos配置异常：" + e.getMessage(), e);
            throw new RuntimeException("定时任务备份nacos配置异常：" + e.getMessage(), e);
        } finally {
            try {
                if (null != zos) {
                    // Closing zos also closes the buffered stream and FileOutputStream it wraps;
                    // if no files were listed, zos is null and nothing was opened.
                    zos.close();
                }
            } catch (IOException e) {
                logger.warn("定时任务备份nacos配置异常：" + e.getMessage(), e);
            }
        }
    }

    /**
     * @param sFile
     * @param out
     * @return void
     * @description 将文件写入到zip文件中
     */
    private static void writeToFile(File sFile, ZipOutputStream out, String baseDir) {
        // Recursive: a regular file becomes one entry named baseDir, copied through the shared
        // buf; a non-empty directory recurses with baseDir/child; an empty directory becomes one
        // entry ending in a slash.
        if (sFile.isFile()) {
            FileInputStream in = null;
            try {
                // The entry must be opened before writing bytes and closed afterwards, because
                // ZipOutputStream writes data into the current entry.
                out.putNextEntry(new ZipEntry(baseDir));
                in = new FileInputStream(sFile);
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
            } catch (IOException e) {
                logger.warn("定时任务备份nacos配置异常：" + e.getMessage(), e);
                throw new RuntimeException("定时任务备份nacos配置异常：" + e.getMessage(), e);
            }finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    logger.warn("定时任务备份nacos配置异常：" + e.getMessage(), e);
                }
            }
        } else {
            File[] listFiles = sFile.listFiles();
            if (listFiles != null && listFiles.length != 0) {
                for (File file : listFiles) {
                    writeToFile(file, out, baseDir + "/" + file.getName());
                }
            } else {
                try {
                    out.putNextEntry(new ZipEntry(baseDir + "/"));
                } catch (IOException e) {
                    logger.warn("定时任务备份nacos配置异常：" + e.getMessage(), e);
                    throw new RuntimeException("定时任务备份nacos配置异常：" + e.getMessage(), e);
                } finally {
                    try {
                        out.closeEntry();
                    } catch (IOException e) {
                        logger.warn("定时任务备份nacos配置异常：" + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * 清空临时生成的文件
     *
     * @param dirPath
     */
    private static void deleteDir(String dirPath) {
        // Deletes a file, or else deletes a directory's children recursively and then the
        // directory. listFiles returns null for anything that is not a readable directory, in
        // which case deletion is simply attempted. Results of delete are ignored, so files that
        // could not be deleted are not reported.
        File file = new File(dirPath);
        if (file.isFile()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            if (files == null) {
                file.delete();
            } else {
                for (File value : files) {
                    deleteDir(value.getAbsolutePath());
                }
                file.delete();
            }
        }
    }
}
