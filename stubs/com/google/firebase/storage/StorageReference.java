// Stand-in for Firebase Cloud Storage's StorageReference: a path in the local file store (see
// FirebaseStorage); its string form is "gs://local-bucket/<path>".
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;   /* "" for the root, else "/a/b" */

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; pathString may hold several segments ("images/a.jpg"). */
    public StorageReference child(String pathString) {
        if (pathString == null) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        StringBuilder childPath = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                childPath.append('/').append(segment);
            }
        }
        return new StorageReference(storage, childPath.toString());
    }

    /** "/a/b", or "" for the root. */
    public String getPath() {
        return path;
    }

    /** The last segment of the path, or "" for the root. */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Copies the file at a file:// uri to this path of the store. */
    public UploadTask putFile(Uri uri) {
        UploadTask upload = new UploadTask(this);
        storage.addUpload(upload);
        try {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Cannot upload to the root of the store");
            }
            if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
                throw new IllegalArgumentException("Only file:// uris can be uploaded: " + uri);
            }
            File source = new File(uri.getPath());
            if (!source.isFile()) {
                throw new FirebaseException("File not found: " + source);
            }
            File target = file();
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            upload.succeed();
        } catch (Exception e) {
            upload.fail(e);
        } finally {
            storage.removeUpload(upload);
        }
        return upload;
    }

    /** Removes the stored file; fails if nothing is stored here. */
    public Task<Void> delete() {
        File file = file();
        if (path.isEmpty() || !file.isFile() || !file.delete()) {
            return Tasks.forException(notFound());
        }
        return Tasks.forResult(null);
    }

    /** Uploads of this reference or below that are not complete yet. */
    public List<UploadTask> getActiveUploadTasks() {
        List<UploadTask> active = new ArrayList<>();
        for (UploadTask upload : storage.uploads()) {
            String uploadPath = upload.reference.getPath();
            boolean below = path.isEmpty() || uploadPath.equals(path) || uploadPath.startsWith(path + "/");
            if (below && !upload.isComplete()) {
                active.add(upload);
            }
        }
        return active;
    }

    /** The stored file's content; fails if nothing is stored here or it is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            return Tasks.forException(notFound());
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new FirebaseException(
                    "The maximum allowed buffer size was exceeded: " + file.length() + " > " + maxDownloadSizeBytes));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(new FirebaseException("Could not read " + this, e));
        }
    }

    @Override
    public String toString() {
        return "gs://" + FirebaseStorage.BUCKET + "/" + (path.isEmpty() ? "" : path.substring(1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && ((StorageReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    private File file() {
        return path.isEmpty() ? storage.directory() : new File(storage.directory(), path.substring(1));
    }

    private FirebaseException notFound() {
        return new FirebaseException("Object does not exist at location: " + this);
    }
}
