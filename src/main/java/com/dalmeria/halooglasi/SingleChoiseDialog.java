/*
 * Shows a list dialog where a single tap picks an option, reports it to the listener and closes
 * the dialog.
 */
package com.dalmeria.halooglasi;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class SingleChoiseDialog {

    public SingleChoiseDialog(final AppActivity context, String title, RecordSet options, final OnSelectionListener onSelectionListener) {
        // A clear-selection row with id -1 is put before the options, with the same label in naziv
        // and value, so a listener can tell clearing from a real pick by that id.
        final RecordSet allOptions = new RecordSet(new Record("id", -1, "naziv", " - " + context.getString(R.string.clear_selection) + " - ", "value", " - " + context.getString(R.string.clear_selection) + " - ")).merge(options);
        final ListView list = (ListView) View.inflate(context, R.layout.popup_list, null);
        new HaloDialog(context, title, list, true, false, new HaloDialog.OnReadyListener() {
            @Override
            public void onReady(final Dialog dialog, View view) {
                // Only onClick is overridden, so rows use the adapter's default binding.
                new RecordSetAdapter(context, allOptions, R.layout.popup_list_item, list) {
                    @Override
                    public void onClick(Record item, Integer position, View layout, View list) {
                        onSelectionListener.onSelectionListener(item);
                        dialog.dismiss();
                    }
                };
            }
        });
    }

    public interface OnSelectionListener {
        void onSelectionListener(Record selectedItem);
    }
}
