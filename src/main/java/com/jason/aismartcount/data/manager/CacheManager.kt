/*
 * Reports and clears the app's internal and external cache directories. getCacheSize walks both
 * trees recursively with getDirSize and converts the summed byte count to megabytes, while
 * clearCache walks the same trees with deleteDir. Both public methods swallow every exception, so
 * a failure shows up only as 0.0 or a silent return.
 */
package com.jason.aismartcount.data.manager

import android.content.Context

import java.io.File

/** 缓存管理器 */
class CacheManager(private val context: Context) {

    /** 获取缓存大小（MB） */
    suspend fun getCacheSize(): Double {
        return try {
            val cacheDir = context.cacheDir
            val externalCacheDir = context.externalCacheDir

            var totalSize = 0L

            // 应用缓存目录
            totalSize += getDirSize(cacheDir)

            // 外部缓存目录
            externalCacheDir?.let {
                // When externalCacheDir is null, only the internal cache directory is counted.
                totalSize += getDirSize(it)
            }

            // 转换为 MB
            totalSize / (1024.0 * 1024.0)
        } catch (e: Exception) {
            0.0
        }
    }

    /** 清理缓存 */
    suspend fun clearCache() {
        try {
            val cacheDir = context.cacheDir
            val externalCacheDir = context.externalCacheDir

            // 清理应用缓存目录
            deleteDir(cacheDir)

            // 清理外部缓存目录
            externalCacheDir?.let {
                deleteDir(it)
            }
        } catch (e: Exception) {
            // 忽略清理错误
        }
    }

    /** 获取目录大小 */
    private fun getDirSize(dir: File): Long {
        var size = 0L
        if (dir.exists() && dir.isDirectory) {
            // listFiles can return null, and a directory whose listing fails adds 0 instead of
            // throwing.
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    size += if (file.isDirectory) {
                        getDirSize(file)
                    } else {
                        file.length()
                    }
                }
            }
        }
        return size
    }

    /** 删除目录中的文件 */
    private fun deleteDir(dir: File) {
        if (dir.exists() && dir.isDirectory) {
            val files = dir.listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.isDirectory) {
                        deleteDir(file)
                    } else {
                        // Only regular files are deleted, so subdirectories are emptied but kept,
                        // and a false result from delete is ignored.
                        file.delete()
                    }
                }
            }
        }
    }
}
