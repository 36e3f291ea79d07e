/*
 * Shows a list of chat template messages. Tapping a row hides the template list in ChatActivity
 * and copies that template's text into the activity's message input. The activity is reached
 * through a weak reference, so a tap after the activity is gone does nothing. One shared timestamp
 * throttles taps across all rows.
 */
package my.altetia.roomietools.adapter;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.R;
import my.altetia.roomietools.activity.ChatActivity;
import my.altetia.roomietools.model.ChatTemplate;

public class ChatTemplateAdapter extends RecyclerView.Adapter<ChatTemplateViewholder> {


    private List<ChatTemplate> chatTemplates;
    /**
     * Held weakly so the adapter does not keep a destroyed activity alive.
     */
    private WeakReference<ChatActivity> chatWeakAct;
    /**
     * One value shared by every row's listener. The throttle therefore applies across different
     * templates, not just repeated taps on one.
     */
    private volatile long mLastClickTimeSearch = 0;

    public ChatTemplateAdapter(List<ChatTemplate> chatTemplates, WeakReference<ChatActivity> chatWeakAct) {
        this.chatTemplates = chatTemplates;
        this.chatWeakAct = chatWeakAct;

    }

    @Override
    public ChatTemplateViewholder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_template_msg_item_view, parent, false);
        return new ChatTemplateViewholder(v);
    }

    @Override
    public void onBindViewHolder(ChatTemplateViewholder holder, int position) {

        final ChatTemplate chatTemplate = chatTemplates.get(position);
        final TextView msgTV = holder.msgTV;

        msgTV.setText(chatTemplate.getCt_message());

        holder.chatTemplateListClicableLy.setOnClickListener(new View.OnClickListener() {

            @Override
            public synchronized void onClick(View v) {

                ChatActivity chatAct = chatWeakAct.get();
                if(chatAct != null) {
                    // ignore taps within 200 ms of the previous one
                    if (SystemClock.elapsedRealtime() - mLastClickTimeSearch <= 200) {
                        return;
                    }
                    // Worked example: a tap at 1000 ms is accepted and stored; a tap at 1150 ms is
                    // dropped; a tap at 1300 ms is accepted. A value of 0 lets the first tap
                    // through once uptime exceeds 200 ms.
                    mLastClickTimeSearch = SystemClock.elapsedRealtime();
                    chatAct.chatTemplateRecyclerView.setVisibility(View.GONE);
                    chatAct.msgInputText.setText(chatTemplate.getCt_message());
                }
            }
        });
        msgTV.setIncludeFontPadding(false);
    }

    @Override
    public int getItemCount() {
        // A null list is replaced by an empty one, so the count becomes 0.
        if (chatTemplates == null)
            chatTemplates = new ArrayList<ChatTemplate>();
        return chatTemplates.size();
    }

}
