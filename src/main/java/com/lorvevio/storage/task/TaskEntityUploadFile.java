/*
 * Chains three requests, each started from the previous one's success callback. First it creates
 * the record from the local file's name, visibility and content type. Then it uploads the bytes to
 * the address that record returns, and finally it declares the byte count. cbFile is the one
 * object that gathers state along the chain, and it is what the caller finally receives. Any
 * step's error ends the task through completeTaskErrors, and nothing after it runs.
 */
package com.lorvevio.storage.task;

import android.os.Bundle;

import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.ContentType;
import com.lorvevio.core.server.Performer;
import com.lorvevio.core.task.TaskAsyncEntity;
import com.lorvevio.storage.LorvevioStorage;
import com.lorvevio.storage.model.LorvevioFile;
import com.lorvevio.storage.model.LorvevioFileStatus;

import java.io.File;

/**
 * Asynchronous upload of a new file in three chained requests, as TaskSyncUploadFile does them:
 * create the file record, upload the bytes to the address it returns, then declare the size.
 */
public class TaskEntityUploadFile extends TaskAsyncEntity<LorvevioFile> {

    private final File file;
    private final boolean publicAccess;
    private final LorvevioProgressCallback progressCallback;
    /**
     * Filled in before the first request and overwritten with the server's fields after it. Size
     * and status are added after the last request.
     */
    private final LorvevioFile cbFile = new LorvevioFile();
    /**
     * Read once the upload succeeds, so the size that is declared and the size set on cbFile are
     * the same number.
     */
    private int fileSize;

    public TaskEntityUploadFile(File file, boolean publicAccess, LorvevioProgressCallback progressCallback) {
        this.file = file;
        this.publicAccess = publicAccess;
        this.progressCallback = progressCallback;
    }

    @Override
    public Performer performTaskAsync(EntityCallback<LorvevioFile> entityCallback) {
        setEntityCallback(entityCallback);
        cbFile.setName(file.getName());
        cbFile.setPublic(publicAccess);
        cbFile.setContentType(ContentType.getContentType(file));
        setPerformer(LorvevioStorage.createFile(cbFile), createFileCallback);
        return performer;
    }

    EntityCallback<LorvevioFile> createFileCallback = new EntityCallback<LorvevioFile>() {

        @Override
        public void onSuccess(LorvevioFile lorvevioFile, Bundle args) {
            // Copies the created record into cbFile, so its id and upload address are kept for the
            // next two steps.
            lorvevioFile.copyFieldsTo(cbFile);
            String params = cbFile.getFileObjectAccess().getParams();
            setPerformer(LorvevioStorage.uploadFile(file, params, progressCallback), uploadFileCallback);
        }

        @Override
        public void onError(ResponseException e) {
            completeTaskErrors(e);
        }
    };

    EntityCallback<Void> uploadFileCallback = new EntityCallback<Void>() {

        @Override
        public void onSuccess(Void aVoid, Bundle args) {
            // length() is a long, so sizes up to 2,147,483,647 bytes survive the cast exactly;
            // larger ones wrap, e.g. 3,000,000,000 becomes -1,294,967,296.
            fileSize = (int) file.length();
            setPerformer(LorvevioStorage.declareFileUploaded(cbFile.getId(), fileSize), declareFileUploadedCallback);
        }

        @Override
        public void onError(ResponseException e) {
            completeTaskErrors(e);
        }
    };

    EntityCallback<Void> declareFileUploadedCallback = new EntityCallback<Void>() {

        @Override
        public void onSuccess(Void aVoid, Bundle args) {
            // Set locally rather than read back, since the declare request returns nothing.
            cbFile.setSize(fileSize);
            cbFile.setStatus(LorvevioFileStatus.COMPLETE);
            completeTaskSuccess(cbFile, args);
        }

        @Override
        public void onError(ResponseException e) {
            completeTaskErrors(e);
        }
    };
}
