/*
 * Holds a lazily created singleton that caches PackageInfo objects by package name, fetched with
 * GET_META_DATA. The version code and name getters read through this cache. Only successful
 * lookups are stored, so an uninstalled or unknown package is queried again on every call. Cached
 * entries are never refreshed, so an update installed while the process runs is not seen.
 */
package com.obdario.common.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * PackageInfo 缓存
 */
public class PackageInfoCache {
    public static PackageInfoCache instance;
    private Map<String, PackageInfo> packageInfos;

    private PackageInfoCache() {
        packageInfos = new HashMap<>();
    }

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test stops a second object from being made when two threads race.
     */
    public static PackageInfoCache getInstance() {
        if (instance == null) {
            synchronized (PackageInfoCache.class) {
                if (instance == null) {
                    instance = new PackageInfoCache();
                }
            }
        }
        return instance;
    }


    /**
     * An empty name or null context gives null. The first lookup runs without a lock. On a miss,
     * the check is repeated under the class lock so that only one thread queries the
     * PackageManager at a time.
     */
    public PackageInfo getPackageInfo(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName) || context == null) {
            return null;
        }
        if (packageInfos.containsKey(packageName)) {
            Log.i("zyang", "Get PackageInfo from the cache-1");
            return packageInfos.get(packageName);
        }
        synchronized (PackageInfoCache.class) {
            if (packageInfos.containsKey(packageName)) {
                Log.i("zyang", "Get PackageInfo from the cache-2");
                return packageInfos.get(packageName);
            }

            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                if (pi != null) {
                    packageInfos.put(packageName, pi);
                    Log.i("zyang", "The PackageInfo stored in the cache");
                }
            } catch (Throwable e) {
            }
            return packageInfos.get(packageName);
        }
    }

    /**
     * @return 没有则返回0
     */
    public int getVersionCode(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }
        PackageInfo pi = getPackageInfo(context, packageName);
        if (pi != null) {
            return pi.versionCode;
        }
        return 0;
    }


    /**
     * @return 没有则返回空字符串
     */
    public String getVersionName(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }
        PackageInfo pi = getPackageInfo(context, packageName);
        if (pi != null) {
            return pi.versionName;
        }
        return "";
    }
}
