// Stand-in for Firebase Storage's StorageReference: a path in the local folder of the
// FirebaseStorage stand-in. Its tasks are complete when the call returns.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String name : pathString.split("/")) {
            if (!name.isEmpty()) {
                childPath.append(childPath.length() == 0 ? "" : "/").append(name);
            }
        }
        return new StorageReference(storage, childPath.toString());
    }

    /**
     * Fails when nothing is stored under this path or the object is larger than maxDownloadSizeBytes.
     */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        File file = new File(storage.getFolder(), path);
        try {
            if (!file.isFile()) {
                // Failures here are plain IOExceptions, where the real StorageReference fails its
                // task with a StorageException.
                throw new FileNotFoundException("Object does not exist at location " + path);
            }
            if (file.length() > maxDownloadSizeBytes) {
                throw new IOException("Object at " + path + " is larger than "
                        + maxDownloadSizeBytes + " bytes");
            }
            source.setResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /**
     * The metadata argument is ignored and only the bytes are written, while the real putBytes
     * stores the content type with the object.
     */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = new File(storage.getFolder(), path);
        UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot();
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            source.setResult(snapshot);
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask(), snapshot);
    }
}
