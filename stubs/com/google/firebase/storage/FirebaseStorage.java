// Stand-in for Firebase Storage, a cloud service this machine lacks: buckets are local folders
// (see StorageReference), under the folder named by the system property "firebase.storage.dir",
// else java.io.tmpdir/firebase-storage.
package com.google.firebase.storage;

import java.net.URI;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    /**
     * A local copy is never retried, so the limit has nothing to bound.
     */
    public void setMaxUploadRetryTimeMillis(long maxTransferRetryMillis) {
    }

    /**
     * Takes a gs://bucket/path address.
     */
    public StorageReference getReferenceFromUrl(String url) {
        // The scheme goes unchecked here, while Firebase throws IllegalArgumentException for a URL
        // it cannot read as a storage address.
        URI uri = URI.create(url);
        return new StorageReference(uri.getAuthority(), "").child(uri.getPath());
    }
}
