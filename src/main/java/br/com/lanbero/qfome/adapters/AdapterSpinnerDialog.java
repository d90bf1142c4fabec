/*
 * Shows a fixed array of strings in a spinner, using the same single-line row layout for the
 * closed spinner and its drop-down list, with the row's text taken from the array at each
 * position.
 */
package br.com.lanbero.qfome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.lanbero.qfome.R;

public class AdapterSpinnerDialog extends ArrayAdapter {
    private String[] objects;

    public AdapterSpinnerDialog(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        this.objects = objects;
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, so each call builds a fresh
     * view. Both getView and getDropDownView come here, which keeps the two lists looking the
     * same.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View generalLayout = LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item, parent, false);
        TextView label = generalLayout.findViewById(R.id.text1);
        label.setText(objects[position]);

        return generalLayout;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}
