/*
 * Deletes several dialogs at once. It replaces the default parser with one that is given the same
 * id list and reads the reply as a deleted-entity list.
 */
package com.lorvevio.chat.query;

import com.lorvevio.chat.parser.ParserDeleteDialogs;
import com.lorvevio.core.helper.StringifyArrayList;
import com.lorvevio.core.model.LorvevioListEntityDeleted;

import java.util.ArrayList;

public class QueryDeleteDialogs extends QueryBaseDeleteDialog<ArrayList<String>> {

    public QueryDeleteDialogs(StringifyArrayList<String> dialogsIDs, boolean forceDelete) {
        super(dialogsIDs, forceDelete);

        ParserDeleteDialogs parser = new ParserDeleteDialogs(this, dialogsIDs);
        parser.setDeserializer(LorvevioListEntityDeleted.class);
        setParser(parser);
    }
}
