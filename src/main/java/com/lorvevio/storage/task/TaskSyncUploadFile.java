/*
 * Creates a new file record and uploads its bytes on the calling thread. The create call returns
 * the record with its upload access, and the file is sent with that access. The upload is then
 * declared with the new id and the file size before the completed record is returned.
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
public class TaskSyncUploadFile extends TaskSync<LorvevioFile> {

    private File file;
    private LorvevioFile cbfile;
    private boolean publicAccess;
    private LorvevioProgressCallback progressCallback;
    private int fileSize = 0;

    public TaskSyncUploadFile(File file, boolean publicAccess) {
        cbfile = new LorvevioFile();
        this.file = file;
        this.publicAccess = publicAccess;
    }

    public TaskSyncUploadFile(File file, boolean publicAccess, LorvevioProgressCallback progressCallback) {
        this(file, publicAccess);
        this.progressCallback = progressCallback;
    }

    @Override
    public LorvevioFile execute() throws ResponseException {
        // The name, public flag and content type are set at execute time rather than in the
        // constructor, and they are what the create request sends.
        String contentType =  ContentType.getContentType(file);

        cbfile.setName(file.getName());
        cbfile.setPublic(publicAccess);
        cbfile.setContentType(contentType);

        LorvevioFile cbFileResult = runPerformer(LorvevioStorage.createFile(cbfile));
        cbFileResult.copyFieldsTo(cbfile);

        String params = cbfile.getFileObjectAccess().getParams();
        runPerformer(LorvevioStorage.uploadFile(file, params, progressCallback));

        // The id is read only after the create reply has been copied in, because the record built
        // here never had one.
        int cbFileId = cbfile.getId();
        fileSize = (int) file.length();

        runPerformer(LorvevioStorage.declareFileUploaded(cbFileId, fileSize));
        cbfile.setSize(fileSize);
        cbfile.setStatus(LorvevioFileStatus.COMPLETE);

        return cbfile;
    }
}
