package com.lorvevio.storage;

import android.os.Bundle;

import com.lorvevio.auth.session.BaseService;
import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.PerformerTaskWrapper;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.core.server.Performer;
import com.lorvevio.storage.model.LorvevioFile;
import com.lorvevio.storage.model.LorvevioFileObjectAccess;
import com.lorvevio.storage.query.QueryCreateFile;
import com.lorvevio.storage.query.QueryDeclareFileUploaded;
import com.lorvevio.storage.query.QueryDeleteFile;
import com.lorvevio.storage.query.QueryDirectDownloadFile;
import com.lorvevio.storage.query.QueryDownloadFile;
import com.lorvevio.storage.query.QueryGetFile;
import com.lorvevio.storage.query.QueryGetFileObjectAccess;
import com.lorvevio.storage.query.QueryGetFiles;
import com.lorvevio.storage.query.QueryUpdateFile;
import com.lorvevio.storage.query.QueryUploadFile;
import com.lorvevio.storage.task.TaskEntityUpdateFile;
import com.lorvevio.storage.task.TaskEntityUploadFile;
import com.lorvevio.storage.task.TaskSyncUpdateFile;
import com.lorvevio.storage.task.TaskSyncUploadFile;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lorvevio Storage module provides an interface for working with files: upload, download, delete, update etc.
 * This module uses <b>blob</b> Lorvevio resource endpoint.
 */
public class LorvevioStorage extends BaseService {

    /**
     * Not meant to be instantiated. Each static method builds and returns a Performer, and running
     * it is left to the caller.
     */
    private LorvevioStorage() {
        super();
    }

    /**
     * Creates file object.
     *
     * @param file - LorvevioFile file object to create
     * @return Result which contains LorvevioFile object
     */
    public static Performer<LorvevioFile> createFile(LorvevioFile file) {
        return new QueryCreateFile(file);
    }

    /**
     * Uploads a file to the server.
     *
     * @param file              - File to upload
     * @param params            upload address, with the form fields as its query arguments
     * @param lorvevioProgressCallback Callback for keeping track of progress of the transfer
     * @return Result without content
     */
    public static Performer<Void> uploadFile(File file, String params, LorvevioProgressCallback lorvevioProgressCallback) {
        return new QueryUploadFile(file, params, lorvevioProgressCallback);
    }

    /**
     * Marks a file as uploaded.
     *
     * @param fileId             - id of uploaded file
     * @param lorvevioFileSize Size of uploaded file
     * @return Result without content
     */
    public static Performer<Void> declareFileUploaded(int fileId, int lorvevioFileSize) {
        // The size is an int, so a declared size cannot exceed Integer.MAX_VALUE bytes (about 2
        // GiB).
        return new QueryDeclareFileUploaded(fileId, lorvevioFileSize);
    }

    /**
     * Returns info about file.
     *
     * @param fileId id of file to get
     * @return Result which contains LorvevioFile object
     */
    public static Performer<LorvevioFile> getFile(int fileId) {
        // The numeric id is wrapped in a LorvevioFile, so both overloads share QueryGetFile.
        return getFile(new LorvevioFile(fileId));
    }

    /**
     * Returns info about file.
     *
     * @param lorvevioFile file to get
     * @return Result which contains LorvevioFile object
     */
    public static Performer<LorvevioFile> getFile(LorvevioFile lorvevioFile) {
        return new QueryGetFile(lorvevioFile);
    }

    /**
     * Returns info about files with filters (pagination).
     *
     * @param filteringArguments parameters for filters, pagination and order
     * @return Result which contains collection of LorvevioFile objects
     */
    public static Performer<ArrayList<LorvevioFile>> getFiles(PagedRequestBuilder filteringArguments) {
        return new QueryGetFiles(filteringArguments);
    }

    /**
     * Returns info about files with filters (pagination).
     *
     * @param lorvevioFileFilters parameters for filters, pagination and order
     * @param additional           optional parameters
     * @return Result which contains collection of LorvevioFile objects
     */
    public static Performer<ArrayList<LorvevioFile>> getFiles(PagedRequestBuilder lorvevioFileFilters, Bundle additional) {
        QueryGetFiles queryGetFiles = new QueryGetFiles(lorvevioFileFilters);
        // The optional parameters are attached before the query is returned, so the caller
        // receives it fully configured.
        queryGetFiles.setBundle(additional);
        return queryGetFiles;
    }

    /**
     * Downloads a file from the server given the ID. The file is available in the InputStream.
     *
     * @param fileId               id of file to download
     * @param lorvevioProgressCallback Callback for keeping track of progress of the transfer
     * @return InputStream with file content
     */
    public static Performer<InputStream> downloadFileById(int fileId, LorvevioProgressCallback lorvevioProgressCallback) {
        // This addresses the file by numeric id. The downloadFile overloads take the string uid
        // instead.
        return new QueryDirectDownloadFile(fileId, lorvevioProgressCallback);
    }

    /**
     * Downloads a file from the server given the ID. The file is available in the InputStream.
     *
     * @param fileId               id of file to download
     * @param lorvevioProgressCallback Callback for keeping track of progress of the transfer
     * @param additional           optional parameters
     * @return InputStream with file content
     */
    public static Performer<InputStream> downloadFileById(int fileId, Bundle additional, LorvevioProgressCallback lorvevioProgressCallback) {
        // Here the bundle comes before the callback. The three-argument downloadFile takes them in
        // the opposite order.
        QueryDirectDownloadFile queryDirectDownloadFile = new QueryDirectDownloadFile(fileId, lorvevioProgressCallback);
        queryDirectDownloadFile.setBundle(additional);
        return queryDirectDownloadFile;
    }

    /**
     * Downloads a file from the server given the UID.
     *
     * @param uid - file uid
     * @return InputStream with file content
     */
    public static Performer<InputStream> downloadFile(String uid) {
        // No progress callback is given, so this download reports no progress.
        return new QueryDownloadFile(new LorvevioFile(uid));
    }

    /**
     * Downloads a file from the server given the UID.
     *
     * @param uid                  id of file to download
     * @param lorvevioProgressCallback Callback for keeping track of progress of the transfer
     * @return InputStream with file content
     */
    public static Performer<InputStream> downloadFile(String uid, LorvevioProgressCallback lorvevioProgressCallback, Bundle additional) {
        // The argument order is callback then bundle, unlike downloadFileById. Swapping them will
        // not compile only because the types differ.
        QueryDownloadFile queryDownloadFile = new QueryDownloadFile(new LorvevioFile(uid), lorvevioProgressCallback);
        queryDownloadFile.setBundle(additional);
        return queryDownloadFile;
    }

    /**
     * Downloads a file from the server given the UID.
     *
     * @param uid - file uid
     * @return InputStream with file content
     */
    public static Performer<InputStream> downloadFile(String uid, Bundle additional) {
        QueryDownloadFile queryDownloadFile = new QueryDownloadFile(new LorvevioFile(uid));
        queryDownloadFile.setBundle(additional);
        return queryDownloadFile;
    }

    /**
     * Deletes the file from the server by id
     *
     * @param fileId id of file to delete
     * @return Result without content
     */
    public static Performer<Void> deleteFile(int fileId) {
        return new QueryDeleteFile(new LorvevioFile(fileId));
    }

    /**
     * Updates file object.
     *
     * @param file LorvevioFile file object to update
     * @return Result which contains LorvevioFile object
     */
    public static Performer<LorvevioFile> updateFile(LorvevioFile file) {
        return new QueryUpdateFile(file);
    }

    /**
     * Updates file object, marking its blob as new.
     *
     * @param file LorvevioFile file object to update
     * @return Result which contains LorvevioFile object
     */
    public static Performer<LorvevioFile> updateFileBlob(LorvevioFile file) {
        // The extra tag is the only thing that separates this from updateFile.
        return new QueryUpdateFile(file, Consts.BLOB_NEW_TAG_UPDATE_FILE);
    }

    /**
     * Returns the object access of a file.
     *
     * @param fileId - id of file
     * @return Result which contains LorvevioFileObjectAccess object
     */
    public static Performer<LorvevioFileObjectAccess> getFileObjectAccess(int fileId) {
        // The id is wrapped in a LorvevioFileObjectAccess, and QueryGetFileObjectAccess uses
        // it.
        return new QueryGetFileObjectAccess(new LorvevioFileObjectAccess(fileId));
    }

    /**
     * Uploads a file to the server with full implementation of it's logic.
     *
     * @param file     the {@link File} object of file to be uploaded
     * @param isPublic points to public or private repository
     * @param lorvevioProgressCallback Callback for keeping track of progress of the transfer
     * @return instance of {@link LorvevioFile}
     */
    public static Performer<LorvevioFile> uploadFileTask(File file,
            boolean isPublic, LorvevioProgressCallback lorvevioProgressCallback) {
        // Both tasks are built from the same file, visibility flag and callback.
        // PerformerTaskWrapper takes the sync task first and the entity task second, so keep that
        // order.
        TaskEntityUploadFile entityUploadFile = new TaskEntityUploadFile(file, isPublic,
                lorvevioProgressCallback);
        TaskSyncUploadFile syncUploadFile = new TaskSyncUploadFile(file, isPublic,
                lorvevioProgressCallback);

        return new PerformerTaskWrapper<>(syncUploadFile, entityUploadFile);
    }

    public static Performer<LorvevioFile> uploadFileTask(File file, boolean isPublic) {
        // Same as above, but null is passed as the progress callback.
        return uploadFileTask(file, isPublic, null);
    }

    /**
     * Updates a file on the server
     *
     * @param file   the {@link File} object of file to be uploaded
     * @param fileId id for update (you can get it after {@link LorvevioFile} was uploaded)
     * @param lorvevioProgressCallback Callback for keeping track of progress of the transfer
     * @return instance of {@link LorvevioFile}
     */
    public static Performer<LorvevioFile> updateFileTask(File file, int fileId,
            LorvevioProgressCallback lorvevioProgressCallback) {
        // Only the entity task takes the third argument, passed as null here. fileId must belong
        // to a file that has already been uploaded.
        TaskEntityUpdateFile entityUpdateFile = new TaskEntityUpdateFile(file, fileId, null,
                lorvevioProgressCallback);
        // The sync task gets the same file, id and callback as the entity task.
        TaskSyncUpdateFile syncUpdateFile = new TaskSyncUpdateFile(file, fileId,
                lorvevioProgressCallback);

        // The sync task is first and the entity task second, matching uploadFileTask.
        return new PerformerTaskWrapper<>(syncUpdateFile, entityUpdateFile);
    }
}
