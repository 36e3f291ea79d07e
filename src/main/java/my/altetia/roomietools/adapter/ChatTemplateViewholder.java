/*
 * Holds the message text view of one chat template row and the layout that receives its tap, both
 * looked up once when the row is created.
 */
package my.altetia.roomietools.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import my.altetia.roomietools.R;

class ChatTemplateViewholder extends RecyclerView.ViewHolder {

    LinearLayout chatTemplateListClicableLy;
    TextView msgTV;

    ChatTemplateViewholder(View v) {
        super(v);
        msgTV = v.findViewById(R.id.chat_template_msg_str);
        chatTemplateListClicableLy = v.findViewById(R.id.chat_template_list_clicable_ly);


    }
}
