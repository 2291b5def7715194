/*
 * Binds each row to a view and wires its two buttons to HeartRateFileManager. The row kind, read
 * from the path element, decides which method a button calls: measurements are addressed by name
 * and photos by full path. The registered flag is read from shared preferences each time a row is
 * bound, so the Send button's state changes only when rows are bound again.
 */
package org.pelveno.totemopenhealth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * Shows HeartRateFileManager.listFiles rows ({millis, name, date, path}) with a Send and a Delete
 * button. A row with an empty path is a measurement, any other a photo. Send is usable only while
 * registered.
 */
public class FileArrayAdapter extends ArrayAdapter<String[]> {

    public FileArrayAdapter(Context context, int resource, List<String[]> rows) {
        super(context, resource, rows);
    }

    /**
     * Notification is off while clearing and adding, so the list sees one change instead of one
     * per call; notifyDataSetChanged then turns automatic notification back on.
     */
    public void refreshItems(List<String[]> rows) {
        setNotifyOnChange(false);
        clear();
        addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, because the texts, the enabled state and both
        // listeners are all set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_file, parent, false);
        final String[] file = getItem(position);
        // An empty path at index 3 marks a measurement, and any other value marks a photo; both
        // handlers below capture this flag and the row array.
        final boolean isMeasurement = file[3].isEmpty();
        final HeartRateFileManager heartRateFileManager = HeartRateFileManager.getInstance();

        ((TextView) row.findViewById(R.id.file_name)).setText(file[1]);
        ((TextView) row.findViewById(R.id.file_date)).setText(file[2]);

        Button sendButton = row.findViewById(R.id.send_button);
        sendButton.setEnabled(getContext().getSharedPreferences("TOTEM_WBX", Context.MODE_PRIVATE)
                .getBoolean(getContext().getString(R.string.IS_REGISTERED), false));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMeasurement) {
                    heartRateFileManager.sendFile(file[1]);
                } else {
                    heartRateFileManager.sendPhoto(file[3]);
                }
            }
        });

        row.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMeasurement) {
                    heartRateFileManager.deleteFile(file[1]);
                } else {
                    heartRateFileManager.deletePhoto(file[3]);
                }
            }
        });
        return row;
    }
}
