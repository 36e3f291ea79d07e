/*
 * Holds optional search filters that QuerySearchChatEntities reads and sends: start and end dates,
 * a result limit and dialog ids. Dates given as a Date or as epoch seconds are formatted into UTC
 * timestamps by one formatter that is created once and reused. Dates given as strings are stored
 * exactly as given, without any checking. Fields stay null until they are set, and null fields are
 * left out of the request.
 */
package com.lorvevio.chat.request;

import android.text.TextUtils;

import com.lorvevio.core.request.RequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SearchRequestBuilder extends RequestBuilder {

    private String startDateRaw;
    private String endDateRaw;
    private Integer limit;
    private String dialogIds;
    private SimpleDateFormat simpleDateFormat;

    /**
     * Both overloads go through the shared formatter, so every formatted date has the same UTC
     * pattern.
     */
    private String convertToRaw(Date date) {
        return getSimpleDateFormat().format(date);
    }

    private String convertToRaw(long dateMillis) {
        return getSimpleDateFormat().format(new Date(dateMillis));
    }

    /**
     * Created on first use and reused for every date set on this builder. Dates are written in
     * UTC, as the 'Z' says, and with ASCII digits whatever the device's language.
     */
    private SimpleDateFormat getSimpleDateFormat() {
        if(simpleDateFormat==null){
            simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return simpleDateFormat;
    }

    public String getDialogsIds() {
        return dialogIds;
    }

    public String getEndDateRaw() {
        return endDateRaw;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getStartDateRaw() {
        return startDateRaw;
    }

    public void setDialogsIds(String... dialogIds) {
        // Ids are joined with a comma and a space, so "a","b" gives "a, b". Passing no ids stores
        // an empty string rather than null, so the parameter is still sent.
        this.dialogIds = TextUtils.join(", ",dialogIds);
    }

    /**
     * The value is in epoch seconds; convertToRaw(long) takes milliseconds.
     */
    public void setEndDate(long endDateSeconds) {
        // Seconds are multiplied by 1000 before formatting. For example, 60 becomes 60000 ms and
        // is formatted as 1970-01-01T00:01:00Z.
        this.endDateRaw = convertToRaw(endDateSeconds * 1000L);
    }

    public void setEndDate(String endDateRawTime) {
        this.endDateRaw = endDateRawTime;
    }

    public void setEndDate(Date endDateRaw) {
        this.endDateRaw = convertToRaw(endDateRaw);
    }

    /**
     * The int is boxed into the Integer field, so once set the limit is non-null and is always
     * sent.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setStartDate(long startDateSeconds) {
        // Uses the same seconds-to-milliseconds conversion as setEndDate(long).
        this.startDateRaw = convertToRaw(startDateSeconds * 1000L);
    }

    public void setStartDate(String startDateRawTime) {
        this.startDateRaw = startDateRawTime;
    }

    public void setStartDate(Date startDateRaw) {
        this.startDateRaw = convertToRaw(startDateRaw);
    }
}
