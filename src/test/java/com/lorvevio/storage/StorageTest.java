/*
 * Checks storage round trips for signed-in users. setUp writes 70,000 seeded random bytes to a
 * cache file. One test uploads that file privately and downloads it by id and by uid to the same
 * bytes. It then finds the file by name and in the first page of the file list, deletes it, and
 * expects 404 for both the metadata and the content. The other test uploads the file as public and
 * downloads it after signing in as a different user.
 */
package com.lorvevio.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvevio.CloudCalls;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.core.server.Performer;
import com.lorvevio.storage.model.LorvevioFile;
import com.lorvevio.users.LorvevioUsers;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

/** The storage facade against the cloud stand-in, as the signed-in staff1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageTest {

    /**
     * The expected content, shared by setUp and the assertions and refilled in every setUp.
     */
    private final byte[] bytes = new byte[70000];
    private File file;

    @Before
    public void setUp() throws Exception {
        CloudCalls.init();
        CloudCalls.await(LorvevioUsers.signIn("staff1", "YOUR_USER_PASSWORD"));
        // The fixed seed 7 gives the same bytes on every run, so a failure reproduces.
        new Random(7).nextBytes(bytes);
        // The name is checked later through getFile, which expects the uploaded file to keep this
        // name.
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "room-101.png");
        Files.write(file.toPath(), bytes);
    }

    @Test
    public void aFileUploadsDownloadsToTheSameBytesAndIsDeleted() throws Exception {
        // false uploads the file as not public; the public case passes true.
        LorvevioFile uploaded = CloudCalls.await(LorvevioStorage.uploadFileTask(file, false));

        // downloadFileById gets null as its second argument. Both downloads must yield the written
        // bytes exactly.
        assertArrayEquals(bytes, read(LorvevioStorage.downloadFileById(uploaded.getId(), null)));
        assertArrayEquals(bytes, read(LorvevioStorage.downloadFile(uploaded.getUid())));
        assertEquals("room-101.png", CloudCalls.await(LorvevioStorage.getFile(uploaded.getId())).getName());
        // The uploaded file must be among the first 50 listed; |= keeps listed true once any uid
        // has matched.
        boolean listed = false;
        for (LorvevioFile listedFile : CloudCalls.await(LorvevioStorage.getFiles(new PagedRequestBuilder(1, 50)))) {
            listed |= listedFile.getUid().equals(uploaded.getUid());
        }
        assertTrue(listed);

        CloudCalls.await(LorvevioStorage.deleteFile(uploaded.getId()));
        // After the delete, both the lookup by id and the download by uid fail with 404.
        assertEquals(404, CloudCalls.refused(LorvevioStorage.getFile(uploaded.getId())).getHttpStatusCode());
        assertEquals(404, CloudCalls.refused(LorvevioStorage.downloadFile(uploaded.getUid())).getHttpStatusCode());
    }

    @Test
    public void aPublicFileDownloadsForAnotherUser() throws Exception {
        // The upload runs through perform() while still signed in as the user from setUp, before
        // the switch below.
        LorvevioFile shared = LorvevioStorage.uploadFileTask(file, true).perform();

        // The download below is made as this second user, so it succeeds only for a file uploaded
        // as public.
        CloudCalls.await(LorvevioUsers.signIn("staff2", "YOUR_USER_PASSWORD"));
        assertArrayEquals(bytes, read(LorvevioStorage.downloadFile(shared.getUid())));
    }

    /**
     * Awaits the download and reads the whole stream into memory for a byte-for-byte comparison.
     */
    private static byte[] read(Performer<InputStream> download) throws ResponseException, IOException {
        return IOUtils.toByteArray(CloudCalls.await(download));
    }
}
