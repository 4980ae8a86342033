/*
 * Provides file helpers for the import feature: it pulls files from the temp-file cache or the
 * attachment file service into local temp files, and pushes local files back to the attachment
 * service or the temp cache. It also deletes local files and folders and zips a list of files.
 * downloadFile is the common download step. downloadRenameFile and downloadAttachPanelFileToDisk
 * pull the path= value out of a full URL and pass it to downloadFile. uploadFile builds its server
 * path through getNewFilePath and generateAttPath. Callers own the local files that are returned
 * and should remove them with deleteLocalTempFile or deleteDirectory.
 */
package kd.hr.hies.common.util;

import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.zip.ZipFile;
import kd.bos.zip.exception.ZipException;
import kd.bos.zip.model.ZipParameters;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.io.FileUtils;

/**
 * @Description 处理导入文件工具类
 **/
public class ImportFileUtil {

    private static final Log logger = LogFactory.getLog(ImportFileUtil.class);

    /**
     * Copies a temp-cache entry into a new local temp file and returns that file's path. The URL's
     * query must carry configKey and id, and these select the cache entry.
     */
    public static String downloadTempFile(String tempUrl) throws IOException {
        logger.info("downloadTempFile_tempUrl=" + tempUrl);

        java.io.File tempFile = java.io.File.createTempFile(UUID.randomUUID().toString(), "xlsx");

        TempFileCacheDownloadable downLoad =
            (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Each pair is split at '=' into a key and a value, so every pair must contain '='. If a
        // key appears twice, the later value overwrites the earlier one in the map.
        String[] queryParams = new URL(tempUrl).getQuery().split("&");
        Map<String, String> downloadFileParams = Maps.newHashMapWithExpectedSize(queryParams.length);
        for (String queryParam : queryParams) {
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }

        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));

        // Closing the stream here releases the cache content even when the copy fails. If the copy
        // fails, the temp file created above stays on disk.
        try (InputStream in = content.getInputStream()) {
            FileUtils.copyInputStreamToFile(in, tempFile);
        }

        logger.info("downloadTempFile_tempFile=" + tempFile.getPath());
        logger.info("downloadTempFile_tempFile.size=" + tempFile.length());
        return tempFile.getPath();
    }
    
    /**
     * 根据附件id/path下载附件
     *
     * @param servePath 附件id/path
     * @return 本地path
     * @throws IOException
     */
    public static String downloadFile(String servePath) throws IOException {
        logger.info("downloadFile_tempUrl=" + servePath);
                FileService service = FileServiceFactory.getAttachmentFileService();
        // A UUID name keeps concurrent downloads from colliding in the temp directory.
        java.io.File tempFile = java.io.File.createTempFile(UUID.randomUUID().toString(), "xlsx");

        try (InputStream in = service.getInputStream(servePath)) {
            FileUtils.copyInputStreamToFile(in, tempFile);
        }
        logger.info("downloadFile_tempFile=" + tempFile.getPath());
        logger.info("downloadFile_tempFile.size=" + tempFile.length());
        return tempFile.getPath();
    }

    /**
     * 下载并生成新文件字符串
     * 
     * @throws IOException
     */
    @ExcludeFromJacocoGeneratedReport
    public static String downloadRenameFile(String fullUrl, String fileName) throws IOException {
        // For "...?path=/a/b.xlsx&x=1" the fileId becomes "/a/b.xlsx". The path parameter must be
        // followed by '&' to be found.
        String fileId = StringUtils.substringBetween(fullUrl, "path=", "&");
        String localPath = downloadFile(fileId);
        File temp = new File(localPath);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl = null;
        try (FileInputStream fis = new FileInputStream(temp)) {
            // Re-publishes the local copy under the new fileName with 60 as the cache argument.
            // The local copy is deleted only after the save succeeds; if saving fails, the
            // IOException is wrapped and the local file stays.
            tempUrl = tempFileCache.saveAsFullUrl(fileName, fis, 60);
            deleteLocalTempFile(localPath);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        return tempUrl;
    }

    /**
     * 下载附件面板文件，并保存到本地磁盘。
     * 
     * @throws IOException
     */
    @ExcludeFromJacocoGeneratedReport
    public static String downloadAttachPanelFileToDisk(String fullUrl) throws IOException {
        // Uses the same path= extraction as downloadRenameFile but leaves the file on local disk
        // for the caller.
        String fileId = StringUtils.substringBetween(fullUrl, "path=", "&");
        String localPath = downloadFile(fileId);
        return localPath;
    }

    /**
     * 上传一个文件
     *
     * @param fileName  文件名（含后缀）
     * @param localPath 文件来源路径
     * @return map:uploadId，serverUrl（attach\xx\xx\xxx），clientUrl（服务器文件访问地址）
     * @throws Exception
     */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws Exception {
        FileItem fileItem = null;
        File file = new File(localPath);
        try (InputStream inputStream = new FileInputStream(file);
            BufferedInputStream buffInputStream = new BufferedInputStream(inputStream);) {
            fileItem = new FileItem(fileName, localPath, buffInputStream);

            // Passes the bare file name as the old path, so getNewFilePath builds a fresh
            // attachment path whenever the name has no '/'.
            String serverUrl = getNewFilePath(fileItem.getFileName(), fileItem.getFileName());
            serverUrl = FilePathUtil.dealPath(serverUrl, "attach");
            // Replaces '+' with '_' in the server path before upload, e.g. "a+b.xlsx" becomes
            // "a_b.xlsx".
            if (serverUrl.contains("+")) {
                serverUrl = serverUrl.replace('+', '_');
            }
            fileItem.setPath(serverUrl);

            logger.info("uploadFile_before_serverUrl="+ serverUrl);
                        FileService service = FileServiceFactory.getAttachmentFileService();
            String uploadId = service.upload(fileItem);
            String clientUrl = UrlService.getAttachmentFullUrl(uploadId);
            // The stored location is read back from the upload id rather than reused from the path
            // sent up, because the file service returns the path it actually used.
            serverUrl = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(uploadId);
            logger.info("uploadFile_after_serverUrl="+ serverUrl);
            Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
            result.put("uploadId", uploadId);
            result.put("serverUrl", serverUrl);
            result.put("clientUrl", clientUrl);
            return result;
        } catch (Throwable ex) {
            logger.error(ex);
            throw ex;
        } finally {
            if (fileItem != null) {
                fileItem.close();
            }
        }
    }

    /**
     * 删除本地临时文件
     * 
     * @throws IOException
     */
    public static void deleteLocalTempFile(String localPath) throws IOException {
        // Deleting a path that no longer exists is not an error, so this can run more than once.
        Path path = Paths.get(localPath);
        Files.deleteIfExists(path);
    }

    /**
     * 删除文件夹
     *
     * @throws IOException
     */
    public static void deleteDirectory(Path directory) throws IOException {
        // A missing directory is simply ignored here.
        if (Files.exists(directory)) {
            try (Stream<Path> stream = Files.walk(directory)) {
                // Sorting the walk in reverse order puts children before their parents, e.g. /d,
                // /d/a, /d/a/f becomes /d/a/f, /d/a, /d, so each folder is already empty when its
                // turn comes. File.delete reports failure only by its return value, so an entry
                // that cannot be removed is passed over.
                stream
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
            }
        }
    }

    private static String getNewFilePath(String oldPath, String fileName) {
        String selfPath = oldPath;
        // The service result goes through String.valueOf and parseBoolean, so a null or non-"true"
        // reply counts as not encrypted.
        boolean encrptyPath = Boolean.parseBoolean(String.valueOf((Object)
            DispatchServiceHelper.invokeBOSService(IAttachmentService.class.getSimpleName(), "isEncrptyPath", new Object[0])));
        if (oldPath == null || !oldPath.contains("/")) {
            selfPath = generateAttPath(fileName);
        }
        // When paths are encrypted, a new generated path is always used. Otherwise the old path is
        // kept only if it already contains '/'.
        return !encrptyPath ? selfPath : generateAttPath(fileName);
    }

    private static String generateAttPath(String fileName) {
        // Normalises the root to start with '/' and not end with it. "data/" becomes "/data", and
        // the default "/" becomes the empty string.
        String rootPath = System.getProperty("attachment.rootpath", "/");
        // 如果没有'/'开头则添加'/'开头
        if (!rootPath.startsWith("/")) {
            rootPath = "/" + rootPath;
        }
        // 去掉末尾的'/'
        if (rootPath.endsWith("/")) {
            rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
        // The 32 hex characters left after removing the dashes make each generated attachment path
        // unique for the tenant and account.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        RequestContext rc = RequestContext.get();
        return rootPath + FileNameUtils.getAttachmentFileName(rc.getTenantCode(), rc.getAccountId(), uuid,
            fileName);
    }

    /**
     * 删除文件夹及其中的文件
     *
     * @throws IOException
     */
    public static void deleteDirectory(String dirct) throws IOException {
        Path path = Paths.get(dirct);
        // Unlike the Path overload, a missing start path makes the walk fail with an exception.
        // Any failure from Files.delete stops the walk and propagates.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
    
    /**
     * 打包文件到压缩包
     *
     * @throws ZipException
     */
    @ExcludeFromJacocoGeneratedReport
    public static String createZip(String direc, List<String> files, String zipName) throws ZipException {
        File parent = new File(direc);
        ZipParameters zipParameters = new ZipParameters();
        List<File> filesToAdd = new LinkedList<File>();
        for (String file : files) {
            // File names are resolved relative to direc, so an entry "a.xlsx" with direc "/tmp/x"
            // refers to "/tmp/x/a.xlsx".
            filesToAdd.add(new File(parent, file));
        }
        // The archive is written to zipName with default ZipParameters, and that same name is
        // returned.
        ZipFile zipFile = new ZipFile(zipName);
        zipFile.addFiles(filesToAdd, zipParameters);
        return zipName;
    }
}
