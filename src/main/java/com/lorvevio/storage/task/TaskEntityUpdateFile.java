/*
 * Replaces the bytes of an existing file asynchronously by chaining three server calls through
 * callbacks. The blob update returns upload access for the record, the upload sends the local file
 * using that access, and the declaration reports the file's id and size. Each step starts the next
 * from its onSuccess and records it with setPerformer, and any step's onError ends the task with
 * that error. The record built in the constructor is shared state that each step reads or fills
 * in, and it is finally returned as complete.
 */
package com.lorvevio.storage.task;

import android.os.Bundle;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.ContentType;
import com.lorvevio.core.server.Performer;
import com.lorvevio.core.task.TaskAsyncEntity;
import com.lorvevio.storage.LorvevioStorage;
import com.lorvevio.storage.model.LorvevioFile;
import com.lorvevio.storage.model.LorvevioFileStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskEntityUpdateFile extends TaskAsyncEntity<LorvevioFile> {

    private File file;
    private LorvevioFile cbFile;
    private LorvevioProgressCallback progressCallback;
    private int fileSize;

    public TaskEntityUpdateFile(File file, int cbFileId, EntityCallback<LorvevioFile> callback) {
        this.file = file;
        setEntityCallback(callback);
        initCbFile(file, cbFileId);
    }

    public TaskEntityUpdateFile(File file, int cbFileId, EntityCallback<LorvevioFile> callback,
                                LorvevioProgressCallback progressCallback) {
        this(file, cbFileId, callback);
        this.progressCallback = progressCallback;
    }

    /**
     * The record starts with only the given id, the file name and a content type guessed from the
     * file. A null type here fails validation later.
     */
    private void initCbFile(File file, int cbFileId) {
        String contentType = ContentType.getContentType(file);

        cbFile = new LorvevioFile();
        cbFile.setId(cbFileId);
        cbFile.setName(file.getName());
        cbFile.setContentType(contentType);
    }

    @Override
    public Performer performTaskAsync(EntityCallback<LorvevioFile> entityCallback) {
        setEntityCallback(entityCallback);
        String contentType = cbFile.getContentType();
        // Each failed condition adds its own message after the general one. For example, a missing
        // path is neither existing nor a regular file, so it yields three messages: the general
        // one, does not exist, and not a file.
        if (file.exists() && file.isFile() && contentType != null) {
            setPerformer(LorvevioStorage.updateFileBlob(cbFile), updateFileCallback);
        } else {
            List<String> errors = new ArrayList<>();
            errors.add("File upload onError");

            if (!file.exists()) {
                errors.add("File does not exist");
            }
            if (!file.isFile()) {
                errors.add("Passed object is not file");
            }
            if (contentType == null) {
                errors.add("Incorrect content type");
            }
            completeTaskErrors(new ResponseException(errors));
        }
        return performer;
    }

    EntityCallback<LorvevioFile> updateFileCallback =  new EntityCallback<LorvevioFile>() {

        @Override
        public void onSuccess(LorvevioFile lorvevioFile, Bundle args) {
            // The reply's fields are copied into the shared record first, since the upload access
            // read next is not set on the record built locally.
            lorvevioFile.copyFieldsTo(cbFile);
            String params = cbFile.getFileObjectAccess().getParams();
            setPerformer(LorvevioStorage.uploadFile(file, params, progressCallback), uploadFileCallback);
        }

        @Override
        public void onError(ResponseException e) {
            completeTaskErrors(e);
        }
    };

    EntityCallback<Void> uploadFileCallback =  new EntityCallback<Void>() {

        @Override
        public void onSuccess(Void aVoid, Bundle args) {
            int cbFileId = cbFile.getId();
            // Stored in the field so the last callback can put the same size on the record it
            // returns.
            fileSize = (int) file.length();
            setPerformer(LorvevioStorage.declareFileUploaded(cbFileId, fileSize), declareFileUploadedCallback);
        }

        @Override
        public void onError(ResponseException e) {
            completeTaskErrors(e);
        }
    };

   EntityCallback<Void> declareFileUploadedCallback =  new EntityCallback<Void>() {

        @Override
        public void onSuccess(Void aVoid, Bundle args) {
            cbFile.setSize(fileSize);
            cbFile.setStatus(LorvevioFileStatus.COMPLETE);
            completeTaskSuccess(cbFile, null);
        }

        @Override
        public void onError(ResponseException e) {
            completeTaskErrors(e);
        }
    };
}
