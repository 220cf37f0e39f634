/*
 * Supplies spinner rows for ObjectTarif items; getView and getDropDownView both draw the row
 * through getCustomView. Each row shows the tariff's image, name, cost and full description. The
 * tariff whose id equals that of VarApplication.current_tariff gets a yellow marker, and the one
 * whose id equals that of VarApplication.my_tariff shows the tarif_state view.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectTarif;

import java.util.List;

public class ArrayAdapterTarif extends ArrayAdapter<ObjectTarif> {

    private List<ObjectTarif> objects;
    private Context context;

    public ArrayAdapterTarif(Context context, int layoutId, List<ObjectTarif> objects) {
        super(context, layoutId, objects);
        this.objects = objects;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }


    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Inflates list_item_tarif anew on each call; convertView is not consulted.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_tarif, parent, false);
        ImageView imageView = rowView.findViewById(R.id.picker_image);
        imageView.setImageResource(objects.get(position).getImageResource());
        TextView label = rowView.findViewById(R.id.name);
        TextView info = rowView.findViewById(androidx.loader.R.id.info);
        TextView tarif_state = rowView.findViewById(R.id.tarif_state);
        TextView cost = rowView.findViewById(R.id.cost);
        View selected = rowView.findViewById(R.id.selected);
        // toString gives the name, toCostString the cost text and toStringTarifAll the longer
        // description.
        label.setText(objects.get(position).toString());
        cost.setText(objects.get(position).toCostString());
        info.setText(objects.get(position).toStringTarifAll());

        // When VarApplication.context is null, the marker keeps the background from the layout.
        if (VarApplication.context != null) {
            // Rows are matched to the current tariff by getId: the match turns yellow and every
            // other row is set transparent.
            if (VarApplication.current_tariff.getId() == objects.get(position).getId()) {
                selected.setBackground(VarApplication.context.getResources().getDrawable(R.color.yellow));
            } else
                selected.setBackground(VarApplication.context.getResources().getDrawable(R.color.transparent));

        }

        // This check runs without the context guard, so VarApplication.my_tariff must already be
        // set when any row is drawn, or a NullPointerException follows.
        if (VarApplication.my_tariff.getId() == objects.get(position).getId())
            tarif_state.setVisibility(View.VISIBLE);
        else
            tarif_state.setVisibility(View.GONE);
        return rowView;
    }



}
