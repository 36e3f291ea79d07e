/*
 * Sends a file as a multipart POST, where a single params string supplies both the endpoint and
 * the form fields. The query arguments parsed from that string are merged into the request's
 * parameters, all of which go into the multipart entity. The file is then added as a part named
 * file.
 */
package com.lorvevio.storage.query;

import com.lorvevio.core.LorvevioProgressCallback;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.helper.Lo;
import com.lorvevio.core.helper.URLUtils;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.request.MultipartEntity;
import com.lorvevio.core.rest.RestRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class QueryUploadFile extends JsonQuery<Void> {

    private File file;
    private String params;
    private LorvevioProgressCallback progressCallback;

    public QueryUploadFile(File file, String params) {
        this.file = file;
        this.params = params;
    }

    public QueryUploadFile(File file, String params, LorvevioProgressCallback progressCallback) {
        this(file, params);
        this.progressCallback = progressCallback;
    }

    @Override
    protected void setParams(RestRequest request) {
        Map<String, Object> args = request.getParameters();
        MultipartEntity multi = null;

        try {
            multi = new MultipartEntity();

            // URLUtils.parse reads the arguments out of the URI, and putAll lets them overwrite
            // any same-named parameters already on the request.
            Map<String, Object> uriArguments = URLUtils.parse(new URI(params));
            args.putAll(uriArguments);

            multi.addParam(args);
            multi.addFilePart("file", file);
        } catch (UnsupportedEncodingException | URISyntaxException e) {
            Lo.g("Error has occurred during parse URI");
            e.printStackTrace();
        }

        if (progressCallback != null) {
            request.setProgressCallback(progressCallback);
        }

        request.setMultiPartRest(multi);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    public String getUrl() {
        // The endpoint comes from the same params string as the form fields, so both stay tied to
        // one upload access.
        return URLUtils.getEndpointFromStringParams(params);
    }
}
