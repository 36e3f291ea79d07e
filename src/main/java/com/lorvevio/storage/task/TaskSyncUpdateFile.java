/*
 * Runs the same three steps as the asynchronous update task, in order on the calling thread:
 * update the blob to get upload access, upload the file, then declare it uploaded with its size.
 * Any ResponseException thrown by a step ends execute before the later steps run.
 */
package com.lorvevio.storage.task;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.ContentType;
import com.lorvevio.core.task.TaskSync;
import com.lorvevio.storage.LorvevioStorage;
import com.lorvevio.storage.model.LorvevioFile;
import com.lorvevio.storage.model.LorvevioFileStatus;

import java.io.File;

/**
 * <p>
 * task/method for synchronous upload file
 * </p>
 */
public class TaskSyncUpdateFile extends TaskSync<LorvevioFile> {
    private File file;
    private LorvevioFile cbFile;
    private LorvevioProgressCallback progressCallback;
    private int fileSize;

    public TaskSyncUpdateFile(File file, int cbFileId) {
        this.file = file;
        initCbFile(file, cbFileId);
    }

    public TaskSyncUpdateFile(File file, int cbFileId, LorvevioProgressCallback progressCallback) {
        this(file, cbFileId);
        this.progressCallback = progressCallback;
    }

    private void initCbFile(File file, int cbFileId) {
        String contentType = ContentType.getContentType(file);

        cbFile = new LorvevioFile();
        cbFile.setId(cbFileId);
        cbFile.setName(file.getName());
        cbFile.setContentType(contentType);
    }

    @Override
    public LorvevioFile execute() throws ResponseException {
        LorvevioFile cbFileResult = runPerformer(LorvevioStorage.updateFileBlob(cbFile));
        // The reply is copied in before the upload access is read, since the locally built record
        // holds only an id, a name and a content type.
        cbFileResult.copyFieldsTo(cbFile);

        String params = cbFile.getFileObjectAccess().getParams();
        runPerformer(LorvevioStorage.uploadFile(file, params, progressCallback));

        int cbFileId = cbFile.getId();
        // The size is taken after the upload and set on the record only once the declaration
        // returns.
        fileSize = (int) file.length();

        runPerformer(LorvevioStorage.declareFileUploaded(cbFileId, fileSize));
        cbFile.setSize(fileSize);
        cbFile.setStatus(LorvevioFileStatus.COMPLETE);

        return cbFile;
    }

}
