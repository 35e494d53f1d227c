/*
 * Stores bitmaps as PNG files, one file per id, in a root directory plus a subdirectory chosen by
 * setSubDir. Each path is the normalized root plus subdirectory with the id appended, so ids are
 * plain file names. Listing, sizing, loading, saving and removal all act on the current
 * subdirectory, so changing it changes which files are seen.
 */
package image.cache;

import android.graphics.Bitmap;

import app.util.AndroidUtils;

import fiscal.text.StringUtils;

import java.io.File;
import java.io.FileFilter;

public class FileImageStore implements ItemStore<String, Bitmap> {
    private final String root;
    private String subDir = "";

    public FileImageStore(File repo) {
        // The separator is appended after normalizing, so root and subDir can be joined without
        // adding one.
        this.root = StringUtils.normalize(repo.getPath()) + File.separator;

        File rFile = new File(root);

        if (!rFile.exists()) {
            rFile.mkdirs();
        }
    }

    private File fileFor(String id) {
        return new File(StringUtils.normalize(root + subDir) + id);
    }

    @Override
    public String[] getIds() {
        File[] files = new File(StringUtils.normalize(root + subDir)).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only regular files become ids; subdirectories of the current directory are
                // skipped.
                return file.isFile();
            }
        });

        // listFiles returns null when the directory cannot be read; no ids are reported then.
        if (files == null) {
            return new String[0];
        }
        String[] ids = new String[files.length];

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            ids[i] = file.getName();
        }

        return ids;
    }

    @Override
    public int getSize(String id) {
        long lSize = fileFor(id).length();
        // Sizes above Integer.MAX_VALUE are clamped; a 3,000,000,000-byte file reports 2147483647.
        // File.length gives 0 for a missing file, so unknown ids report size 0.
        if (lSize > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) lSize;
        }
    }

    @Override
    public Bitmap load(String id) throws CacheException {
        try {
            return AndroidUtils.loadBitmap(fileFor(id));
        } catch (Throwable e) {
            throw new CacheException("Niepowodzenie podczas wczytywania pliku obrazka", e);
        }
    }

    @Override
    public void remove(String id) {
        File file = new File(StringUtils.normalize(root + subDir) + id);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public String store(String id, Bitmap payload) throws CacheException {
        try {
            // The given id is returned unchanged as the stored key.
            AndroidUtils.saveBitmapPng(payload, new File(StringUtils.normalize(root + subDir) + id));
            return id;
        } catch (Throwable e) {
            throw new CacheException("Niepowodzenie podczas zapisywania pliku obrazka", e);
        }
    }

    public void setSubDir(String subDir) {
        this.subDir = subDir;
        // mkdir creates only the last path level, so a nested subDir needs its parent to exist
        // already.
        File file = new File(root + subDir);
        if(!file.exists()) {
            file.mkdir();
        }
    }
}
