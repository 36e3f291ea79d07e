/*
 * File (blob) routes of the SDK cloud stand-in (see CloudServer), for the signed-in user's files:
 * create a record, whose upload address points back at this server and carries a signed key;
 * the multipart upload to that address; declare the upload complete (its size must match the
 * bytes received); read, list, rename and delete records; download the bytes by id or by uid. A
 * public file is readable and downloadable by anyone, a private one by its owner only. The bytes
 * are kept in memory.
 */
package stubs.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.cloud.CloudServer.Call;
import stubs.cloud.CloudServer.CloudError;

final class FileRoutes {

    /** How long an upload address stays valid. */
    private static final long UPLOAD_LIFETIME_S = 60 * 60;
    private static final byte[] UPLOAD_SECRET = new byte[32];
    /** The uploaded bytes, by file id. */
    private static final Map<Integer, byte[]> CONTENTS = new ConcurrentHashMap<>();

    static {
        new SecureRandom().nextBytes(UPLOAD_SECRET);
    }

    private FileRoutes() {
    }

    static void install() {
        CloudServer.route("POST", "blobs", FileRoutes::create);
        CloudServer.route("GET", "blobs", FileRoutes::list);
        CloudServer.route("POST", "uploads", FileRoutes::upload);
        CloudServer.route("PUT", "blobs/{id}/complete", FileRoutes::complete);
        CloudServer.route("POST", "blobs/{id}/getblobobjectbyid", FileRoutes::objectAccess);
        CloudServer.route("GET", "blobs/{id}/download", call -> download(call, readable(call, blobs().get(call.intVar("id")))));
        CloudServer.route("GET", "blobs/{id}", FileRoutes::readOrDownload);
        CloudServer.route("PUT", "blobs/{id}", FileRoutes::update);
        CloudServer.route("DELETE", "blobs/{id}", FileRoutes::delete);
    }

    private static JsonElement create(Call call) throws CloudError {
        int userId = call.userId();
        String name = call.param("blob[name]");
        String contentType = call.param("blob[content_type]");
        if (name == null || name.isEmpty()) {
            throw new CloudError(422, "name can't be blank");
        }
        if (contentType == null || contentType.isEmpty()) {
            throw new CloudError(422, "content_type can't be blank");
        }
        JsonObject blob = new JsonObject();
        blob.addProperty("uid", UUID.randomUUID().toString().replace("-", ""));
        blob.addProperty("user_id", userId);
        blob.addProperty("name", name);
        blob.addProperty("content_type", contentType);
        blob.addProperty("public", "true".equals(call.param("blob[public]")));
        blobs().insert(blob);
        call.status(201);
        return wrap(call, blob, true);
    }

    /** A page of the user's files. */
    private static JsonElement list(Call call) throws CloudError {
        int userId = call.userId();
        return call.page(blobs().select(blob -> blob.get("user_id").getAsInt() == userId), blob -> wrap(call, blob, false));
    }

    /** The multipart upload: fields key, expires and signature of the upload address, and file. */
    private static JsonElement upload(Call call) throws CloudError {
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        ParameterParser parser = new ParameterParser();
        String boundary = parser.parse(String.valueOf(call.header("Content-Type")), ';').get("boundary");
        if (boundary == null) {
            throw new CloudError(400, "A multipart body is required");
        }
        try {
            MultipartStream stream = new MultipartStream(new ByteArrayInputStream(call.body()),
                    boundary.getBytes(StandardCharsets.ISO_8859_1), 8192, null);
            boolean next = stream.skipPreamble();
            while (next) {
                Map<String, String> disposition = new HashMap<>();
                for (String header : stream.readHeaders().split("\r\n")) {
                    if (header.toLowerCase().startsWith("content-disposition:")) {
                        disposition = parser.parse(header.substring(header.indexOf(':') + 1), ';');
                    }
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                stream.readBodyData(data);
                if (disposition.containsKey("filename")) {
                    file = data.toByteArray();
                } else {
                    fields.put(disposition.get("name"), new String(data.toByteArray(), StandardCharsets.UTF_8));
                }
                next = stream.readBoundary();
            }
        } catch (IOException e) {
            throw new CloudError(400, "Malformed multipart body");
        }
        String key = fields.get("key");
        String expires = fields.get("expires");
        if (key == null || expires == null || !sign(key + ":" + expires).equals(fields.get("signature"))) {
            throw new CloudError(403, "Invalid signature");
        }
        if (CloudServer.number(expires, 0) < System.currentTimeMillis() / 1000) {
            throw new CloudError(403, "Upload address has expired");
        }
        JsonObject blob = blobs().find("uid", key);
        if (blob == null || file == null) {
            throw new CloudError(422, "No file to upload");
        }
        CONTENTS.put(blob.get("id").getAsInt(), file);
        call.status(201);
        return null;
    }

    private static JsonElement complete(Call call) throws CloudError {
        JsonObject blob = owned(call);
        byte[] content = CONTENTS.get(blob.get("id").getAsInt());
        if (content == null) {
            throw new CloudError(422, "The file has not been uploaded");
        }
        if (call.number("blob[size]", -1) != content.length) {
            throw new CloudError(422, "size does not match the uploaded file");
        }
        blob.addProperty("size", content.length);
        blob.addProperty("status", "complete");
        return null;
    }

    /** A new upload address for the file. */
    private static JsonElement objectAccess(Call call) throws CloudError {
        JsonObject body = new JsonObject();
        body.add("blob_object_access", access(call, owned(call)));
        return body;
    }

    /** blobs/{x} is the record of the file with id x, or the bytes of the file with uid x. */
    private static JsonElement readOrDownload(Call call) throws CloudError {
        JsonObject byUid = blobs().find("uid", call.var("id"));
        if (byUid != null) {
            return download(call, readable(call, byUid));
        }
        return wrap(call, readable(call, blobs().get(call.intVar("id"))), false);
    }

    /** Renames or retypes the file; blob[new]=1 starts a new upload of its content. */
    private static JsonElement update(Call call) throws CloudError {
        JsonObject blob = owned(call);
        if (call.param("blob[name]") != null) {
            blob.addProperty("name", call.param("blob[name]"));
        }
        if (call.param("blob[content_type]") != null) {
            blob.addProperty("content_type", call.param("blob[content_type]"));
        }
        boolean renew = "1".equals(call.param("blob[new]"));
        if (renew) {
            blob.remove("status");
            blob.remove("size");
            CONTENTS.remove(blob.get("id").getAsInt());
        }
        blob.addProperty("updated_at", CloudStore.date(System.currentTimeMillis()));
        return wrap(call, blob, renew);
    }

    private static JsonElement delete(Call call) throws CloudError {
        JsonObject blob = owned(call);
        blobs().remove(blob.get("id"));
        CONTENTS.remove(blob.get("id").getAsInt());
        return null;
    }

    private static JsonElement download(Call call, JsonObject blob) throws CloudError {
        byte[] content = CONTENTS.get(blob.get("id").getAsInt());
        if (content == null || !blob.has("status")) {
            throw new CloudError(404, "The file has not been uploaded");
        }
        call.content(content, blob.get("content_type").getAsString());
        return null;
    }

    /** The file, when it exists and the call may read it: public, or the owner's. */
    private static JsonObject readable(Call call, JsonObject blob) throws CloudError {
        if (blob == null) {
            throw new CloudError(404, "File not found");
        }
        if (!blob.get("public").getAsBoolean() && call.userId() != blob.get("user_id").getAsInt()) {
            throw new CloudError(403, "Access denied");
        }
        return blob;
    }

    /** The file of the path's id, when the signed-in user owns it. */
    private static JsonObject owned(Call call) throws CloudError {
        int userId = call.userId();
        JsonObject blob = blobs().get(call.intVar("id"));
        if (blob == null) {
            throw new CloudError(404, "File not found");
        }
        if (blob.get("user_id").getAsInt() != userId) {
            throw new CloudError(403, "Access denied");
        }
        return blob;
    }

    /** Where to upload the file's content: this server's uploads, with a signed key. */
    private static JsonObject access(Call call, JsonObject blob) {
        String key = blob.get("uid").getAsString();
        long expires = System.currentTimeMillis() / 1000 + UPLOAD_LIFETIME_S;
        JsonObject access = new JsonObject();
        access.add("blob_id", blob.get("id"));
        access.addProperty("expires", CloudStore.date(expires * 1000));
        access.addProperty("object_access_type", "Write");
        access.addProperty("params", "https://" + call.header("Host") + "/uploads?key=" + key
                + "&expires=" + expires + "&signature=" + sign(key + ":" + expires));
        return access;
    }

    private static JsonObject wrap(Call call, JsonObject blob, boolean withAccess) {
        JsonObject shown = blob.deepCopy();
        if (blob.get("public").getAsBoolean()) {
            shown.addProperty("public_url", "https://" + call.header("Host") + "/blobs/" + blob.get("uid").getAsString());
        }
        if (withAccess) {
            shown.add("blob_object_access", access(call, blob));
        }
        JsonObject body = new JsonObject();
        body.add("blob", shown);
        return body;
    }

    private static String sign(String data) {
        return CloudServer.hmac("HmacSHA256", UPLOAD_SECRET, data);
    }

    private static CloudStore.Table blobs() {
        return CloudStore.get().table("blobs");
    }
}
