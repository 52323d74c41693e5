/*
 * Stand-in for preference-v7's PreferenceViewHolder (com.android.support:preference-v7 is not served
 * by the registry): a RecyclerView.ViewHolder for one preference row that finds the row's views.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }

}
