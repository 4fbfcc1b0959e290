// Stand-in for Firebase Storage's StorageReference: one file in the FirebaseStorage folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    /**
     * Deletes the file at once; the task succeeds when it was deleted and fails when there was no
     * file. Its listeners run later on the main thread.
     */
    public Task<Void> delete() {
        if (file.isFile() && file.delete()) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new Exception("No file at " + file));
    }
}
