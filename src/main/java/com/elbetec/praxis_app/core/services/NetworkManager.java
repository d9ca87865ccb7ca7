/*
 * Deprecated static networking helpers: a lazily created OkHttp disk cache, file names taken from
 * URLs, MIME types for URIs, a random int, and an Rx download of photos into the app's cache
 * directory. downloadFileRx builds a cache path from the photo hash and the URL's file name. If
 * that file is present it emits already_exists. Otherwise it streams the body to disk and emits
 * started, progress and finished results that carry the url, the relative path and a percentage.
 */
package com.elbetec.praxis_app.core.services;

import common.ActionResult;

import android.content.ContentResolver;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.utils.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.Cache;
import okhttp3.Request;
import okhttp3.Response;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.Call;
import okhttp3.OkHttpClient;

@Deprecated
public class NetworkManager {
    private static final String TAG = "network.NetworkManager";
    /**
     * Created by the first getCache call and shared after that.
     */
    private static Cache cache;

    public interface Callback {
        void onFailure(Exception e);
        void onResponse(String body);

    }

    public static RequestBuilder createRequest() {
        return new RequestBuilder();
    }

    /**
     * 10 MiB (10,485,760 bytes) kept in a private app directory named service_api_cache.
     */
    public static Cache getCache() {
        if (cache == null) {
            Log.d(TAG, "cache not exists - creating one");
            File cacheDir = MyApplication.getAppContext().getDir("service_api_cache", Context.MODE_PRIVATE);
            final int cacheSize = 10 * 1024 * 1024;
            cache = new Cache(cacheDir, cacheSize);

        }
        return cache;
    }

    /**
     * Keeps the last path segment, strips the query and fragment, then URL-decodes it. For
     * example, /a/b/photo%20one.jpg?x=1 gives "photo one.jpg". If decoding fails, the undecoded
     * name is returned.
     */
    public static String getFileNameFromUrl(URL url) {
        String file = url.getFile();
        String fileName = file.substring(file.lastIndexOf('/') + 1);
        String[] split_query_string = fileName.split("\\?");
        String filteredFileName = split_query_string[0];
        split_query_string = filteredFileName.split("#");
        filteredFileName = split_query_string[0];
        try {
            filteredFileName = URLDecoder.decode(filteredFileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return filteredFileName;
    }

    /**
     * Cold Observable: each subscription repeats the lookup and download on the subscribing
     * thread, since no scheduler is set here. Failures arrive through onError, among them an
     * invalid path and a non-200 status.
     */
    public static Observable downloadFileRx(String fileUrl, String photoHash) {
        return Observable.create((emitter) -> {
            emitter.setCancellable(() -> {
                Log.d("chat:", "cancel requested");
            });
            final Map<String, Object> map = new HashMap<String, Object>();
            URL url = new URL(fileUrl);
            String filename = getFileNameFromUrl(url);

            // Short hashes are padded with '0', because the two directory levels below need two
            // characters.
            String paddedHash = photoHash;
            if (paddedHash.length() < 2) {
                paddedHash = StringHelper.padLeft(paddedHash, '0', 2);
            }

            // The first two characters become nested directories and the rest becomes one more.
            // For example, hash "ab12" with file "x.jpg" gives photos/a/b/12/x.jpg, while "ab"
            // gives photos/a/b/x.jpg.
            String char0 = paddedHash.substring(0, 1);
            String char1 = paddedHash.substring(1, 2);
            String curPath = paddedHash.substring(2);

            if (!curPath.equals("")) {
                curPath += "/";
            }

            String relativePath = "photos/" + char0 + "/" + char1 + "/" + curPath + filename;
            map.put("url", fileUrl);
            map.put("hash", relativePath);
            map.put("progress", 0);

            Context context = MyApplication.getAppContext();
            File cacheDir = context.getCacheDir(); // resolves to "data/data/{your package name}/cache"

            String fullFilePath = cacheDir.getAbsolutePath() + "/" + relativePath;

            File file = new File(fullFilePath);

            // Canonical paths resolve ".." segments and links. A hash or decoded file name that
            // climbs out of the cache directory is therefore rejected before any file is touched.
            String cacheRoot = cacheDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(cacheRoot)) {
                emitter.onError(new IllegalArgumentException("invalid file path"));
                return;
            }

            // Presence alone counts as a complete download, which is why a failed download deletes
            // its file below.
            if (file.exists()) {
                // notify already exists
                emitter.onNext(new ActionResult("already_exists", ActionResult.ResultStatus.SUCCESS).putAll(map));
                emitter.onComplete();
                return;
            }

            // create all directories to file location
            File resolvedDirectory = file.getParentFile();
            if (!resolvedDirectory.exists()) {
                resolvedDirectory.mkdirs();
            }

            // A new client for each download, without the cache from getCache.
            OkHttpClient client = new OkHttpClient();
            Request httpRequest = new Request.Builder().url(url).get().build();
            Call call = client.newCall(httpRequest);

            try {

                // tag this thread's network traffic for TrafficStats
                int tagId = getRandomNumberInRange(1000, 9999);
                TrafficStats.setThreadStatsTag(tagId);

                Response response = call.execute();
                // A non-200 response is closed and turned into an error before the output file is
                // opened, so no file is created.
                if (response.code() != 200) {
                    response.close();
                    throw new RuntimeException("server error");
                }

                FileOutputStream fileOutputStream = new FileOutputStream(file);

                InputStream inputStream = null;
                try {
                    inputStream = response.body().byteStream();
                    byte[] buffer = new byte[4096];
                    int n = -1;
                    long totalRead = 0;
                    long totalSize = response.body().contentLength();
                    map.put("progress", 0);
                    emitter.onNext(new ActionResult("download_started", ActionResult.ResultStatus.WAIT).putAll(map));
                    while ((n = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, n);
                        totalRead += n;
                        // Example: 2048 of 8192 bytes gives 25. When the server sends no length,
                        // contentLength is -1 and progress stays 0 until the final 100.
                        double percentageDownloaded = totalSize > 0 ? totalRead / (double) totalSize * 100 : 0;
                        long percentage = Math.round(percentageDownloaded);
                        map.put("progress", (int) percentage);
                        emitter.onNext(new ActionResult("download_progress", ActionResult.ResultStatus.WAIT).putAll(map));
                    }

                    map.put("progress", 100);
                    emitter.onNext(new ActionResult("download_finished", ActionResult.ResultStatus.SUCCESS).putAll(map));
                    emitter.onComplete();
                } catch (Exception e) {
                    // A partly written file would pass as already_exists next time.
                    file.delete();
                    emitter.onError(e);
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    fileOutputStream.close();
                }

            } catch (Exception e) {
                // Catches failures of the request, non-200 responses and closing the streams.
                emitter.onError(e);
            }

        });
    }

    /**
     * Content URIs are resolved by the ContentResolver; other URIs map their lowercased extension
     * through MimeTypeMap. Either way, null comes back when the type is unknown.
     */
    public static String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = MyApplication.getAppContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Both bounds are inclusive: (1000, 9999) becomes nextInt(9000) + 1000, which gives 1000 to
     * 9999.
     */
    public static int getRandomNumberInRange(int min, int max) {

        if (min >= max) {
            throw new IllegalArgumentException("max must be greater than min");
        }

        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

}
