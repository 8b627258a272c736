/*
 * Hands out unique file paths inside the app's private file-caches directory, which is emptied
 * when constructed and again by clearFiles. A per-instance counter keeps the names distinct, and
 * callers create the files themselves.
 */
package com.elsanor.activities.photopicker;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FileCache {
    private final File cacheDir;
    
    private int nextId;
    
    private final Set<File> files = new HashSet<>();

    public FileCache(Context context) {
        cacheDir = context.getDir("file-caches", Context.MODE_PRIVATE);
        File[] files = cacheDir.listFiles();
        
        for (File cachedFile : files) {
            cachedFile.delete();
        }
    }
    
    public synchronized File createTempFile() {
        final File result = new File(cacheDir, "cached-files-"+nextId++);
        
        files.add(result);
        
        return result;
    }
    
    public synchronized File createNamedFile(String name) {
        // nextId+++ parses as nextId++ followed by +, so counter 4 and name a.jpg give
        // cached-files-4-a.jpg and leave the counter at 5.
        final File result = new File(cacheDir, "cached-files-"+nextId+++"-"+name);
        
        files.add(result);
        
        return result;
    }
    
    public synchronized void clearFiles() {
        File[] files = cacheDir.listFiles();
        
        for (File cachedFile : files) {
            cachedFile.delete();
        }
    }
}
