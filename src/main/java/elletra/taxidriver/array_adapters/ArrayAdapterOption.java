/*
 * Supplies spinner rows for ObjectOption items. The closed spinner and its dropdown get the same
 * custom row, because both getView and getDropDownView call getCustomView. Each row shows the
 * option's image and name and, when its cost is positive, the cost followed by the currency from
 * the main settings.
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
import elletra.taxidriver.objects.ObjectOption;

import java.util.List;

public class ArrayAdapterOption extends ArrayAdapter<ObjectOption> {

    private List<ObjectOption> objects;
    private Context context;

    public ArrayAdapterOption(Context context, int layoutId, List<ObjectOption> objects) {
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


    /**
     * Defers to the base count, which is the size of the list passed to the constructor.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Inflates list_item_option anew on each call and fills it from objects.get(position);
     * convertView is not consulted.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_item_option, parent, false);
        ImageView imageView = rowView.findViewById(R.id.picker_image);
        imageView.setImageResource(objects.get(position).getImageResource());
        TextView label = rowView.findViewById(R.id.name);
        TextView info = rowView.findViewById(androidx.loader.R.id.info);
        TextView cost = rowView.findViewById(R.id.cost);
        View selected = rowView.findViewById(R.id.selected);
        label.setText(objects.get(position).getName());
        // getCost is a string parsed as a float. "150" shows as "150 " plus the currency setting,
        // which is empty when unset, while "0" or "-5" clears the cost. A non-numeric string
        // throws NumberFormatException.
        if (Float.parseFloat(objects.get(position).getCost()) > 0F)
            cost.setText(objects.get(position).getCost() + " " + VarApplication.ds_main_settings.getConf("currency", ""));
        else
            cost.setText("");
        info.setText("");
        // Every row gets the yellow marker, whatever its position.
        selected.setBackground(context.getDrawable(R.color.yellow));
        return rowView;
    }



}
