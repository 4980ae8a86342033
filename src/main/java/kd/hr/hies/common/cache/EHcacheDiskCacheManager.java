/*
 * Stores string key-value pairs in an Ehcache disk tier kept in a fresh temporary directory, so
 * the values stay off the heap. The constructor builds the manager and one named cache, and put
 * and get look that cache up again on every call. close must come last: it shuts the manager
 * before deleting the directory.
 */
package kd.hr.hies.common.cache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.ImportFileUtil;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;

public class EHcacheDiskCacheManager {


    private static final Log LOGGER = LogFactory.getLog(EHcacheDiskCacheManager.class);
    private CacheManager cacheManager;
    private Path tempDir;
    private String cacheName = "diskCache1";


    public EHcacheDiskCacheManager() throws IOException {
        // Each instance gets its own directory, so separate instances never share entries.
        tempDir = Files.createTempDirectory("hies_diskCache");
        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .with(CacheManagerBuilder.persistence(tempDir.toFile()))
                .build(true);

        CacheConfiguration<String, String> cacheConfig = CacheConfigurationBuilder
                .newCacheConfigurationBuilder(String.class, String.class, ResourcePoolsBuilder.newResourcePoolsBuilder().disk(300, MemoryUnit.MB, false).build())
                .build();


        cacheManager.createCache(cacheName, cacheConfig);
    }


    public void put(String key, String value) {
        Cache<String, String> cache = cacheManager.getCache(cacheName, String.class, String.class);
        cache.put(key, value);
    }

    public String get(String key) {
        Cache<String, String> cache = cacheManager.getCache(cacheName, String.class, String.class);
        return cache.get(key);
    }

    public void close() {
        cacheManager.close();
        // If the directory cannot be deleted, the IOException is logged rather than thrown.
        try {
            ImportFileUtil.deleteDirectory(tempDir);
        } catch (IOException e) {
            LOGGER.error(e);
        }
    }
}
