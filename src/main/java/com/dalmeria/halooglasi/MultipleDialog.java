/*
 * Shows a checkbox list dialog for picking several options and reports the checked ones to a
 * listener. The constructor marks each option active when it matches an entry of the current
 * selection. The adapter toggles that flag on tap, and the OK button collects the active options
 * in their original order.
 */
package com.dalmeria.halooglasi;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class MultipleDialog {

    final OnConfirmListener mOnConfirmListener;

    public MultipleDialog(final AppActivity context, String title, final RecordSet options, RecordSet selection, final OnConfirmListener onConfirmListener) {
        mOnConfirmListener = onConfirmListener;

        final ListView list = (ListView) View.inflate(context, R.layout.popup_list, null);
        // The active flag is written into the caller's own option records, so it stays on them
        // after the dialog closes.
        for (int i = 0; i < options.size(); i++) {
            options.get(i).put("active", false);
            for (Record r : selection) {
                // An option matches when its naziv equals the entry's value or key, or its code
                // equals the entry's key; the first match ends the inner loop.
                if(options.get(i).get("naziv").equals(r.get("value"))
                    || options.get(i).get("naziv").equals(r.get("key"))
                    || options.get(i).get("code").equals(r.get("key"))) {
                    options.get(i).put("active", true);
                    break;
                }
            }

        }
        new HaloDialog(context, title, list, true, false, new HaloDialog.OnReadyListener() {
            @Override
            public void onReady(final Dialog dialog, View view) {
                new RecordSetAdapter(context, options, R.layout.popup_list_item, list) {
                    @Override
                    public View each(Record item, Integer position, View layout, View list) {
                        ImageView checkBox = (ImageView) layout.findViewById(R.id.checkbox);
                        checkBox.setImageResource(item.getBool("active") ? R.drawable.ic_checkbox_active : R.drawable.ic_checkbox_inactive);
                        checkBox.setVisibility(View.VISIBLE);
                        return layout;
                    }

                    @Override
                    public void onClick(Record item, Integer position, View layout, View list) {
                        item.put("active", !item.getBool("active"));
                        // Rebinding the same row redraws its checkbox at once without refreshing
                        // the whole list.
                        each(item, position, layout, list);
                    }
                };
            }
        }).addButton(R.string.ok, new HaloDialog.OnClickListener() {
            @Override
            public void onClick(Dialog dialog, View button) {
                RecordSet mySelection = new RecordSet();
                // Iterates the options rather than the taps, so the result keeps list order and
                // holds no duplicates.
                for(Record r : options) {
                    if(r.getBool("active")) mySelection.add(r);
                }
                onConfirmListener.onConfirm(mySelection);
                dialog.dismiss();
            }
        });
    }


    public interface OnConfirmListener {
        void onConfirm(RecordSet selection);
    }
}
