// Stand-in for Firebase Storage's StorageReference, a cloud service this machine lacks: putFile
// copies the file, before it returns, to <storage folder>/<bucket>/<path of the reference>.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /**
     * Slashes at either end of the child path are dropped.
     */
    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        if (child.isEmpty()) {
            return this;
        }
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * The task fails with the IOException when the copy fails.
     */
    public UploadTask putFile(Uri uri) {
        String base = System.getProperty("firebase.storage.dir",
                System.getProperty("java.io.tmpdir") + "/firebase-storage");
        File target = new File(new File(base, bucket), path);
        target.getParentFile().mkdirs();
        // The URI's path is opened as a plain file, so a content: URI fails here, while Firebase
        // reads any URI through the ContentResolver.
        try (InputStream in = new FileInputStream(uri.getPath());
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            return new UploadTask(e);
        }
        return new UploadTask(null);
    }
}
