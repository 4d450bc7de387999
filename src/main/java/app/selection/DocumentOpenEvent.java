/*
 * Analytics payload for a document tap: the map holds only the document's id as file_id, and the
 * holder and document are plain fields.
 */
package app.selection;

import app.models.TrialDocumentModel;

import java.util.HashMap;

class DocumentOpenEvent extends HashMap<String, Object> {
    final TrialDetailFragment.DocumentViewHolder viewHolder;
    final TrialDocumentModel document;

    DocumentOpenEvent(TrialDetailFragment.DocumentViewHolder viewHolder, TrialDocumentModel document) {
        this.viewHolder = viewHolder;
        this.document = document;
        put("file_id", document.getId());
    }
}
