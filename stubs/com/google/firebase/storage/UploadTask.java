// Stand-in for Firebase Storage's UploadTask, a cloud service this machine lacks: the task of one
// local copy made by StorageReference.putFile, complete when returned.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task {
    UploadTask(Exception exception) {
        super(exception);
    }
}
