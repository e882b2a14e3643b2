// Stand-in for Firebase Cloud Storage's FirebaseStorage: a file store kept in a local folder, the
// system property "firebase.storage.dir" if set, else <java.io.tmpdir>/firebase-storage.
package com.google.firebase.storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FirebaseStorage {
    static final String BUCKET = "local-bucket";
    private static final String URL_PREFIX = "gs://";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    /* uploads started and not yet removed; StorageReference reports the incomplete ones */
    private final List<UploadTask> uploads = new ArrayList<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The root of the store. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Reads back the string form of a StorageReference, "gs://local-bucket/path". */
    public StorageReference getReferenceFromUrl(String url) {
        if (url == null || !url.startsWith(URL_PREFIX)) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + url);
        }
        String rest = url.substring(URL_PREFIX.length());
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        if (!BUCKET.equals(bucket)) {
            throw new IllegalArgumentException("The supplied bucketname does not match the storage bucket of "
                    + "the current instance: " + url);
        }
        return getReference().child(slash < 0 ? "" : rest.substring(slash + 1));
    }

    /* ---- used by StorageReference ---- */

    /** The folder that holds the stored files; read at each use, so tests may change the property. */
    File directory() {
        String dir = System.getProperty("firebase.storage.dir");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    }

    synchronized void addUpload(UploadTask upload) {
        uploads.add(upload);
    }

    synchronized void removeUpload(UploadTask upload) {
        uploads.remove(upload);
    }

    synchronized List<UploadTask> uploads() {
        return new ArrayList<>(uploads);
    }
}
