/*
 * Shows balance entries as rows in a list or spinner. getView and getDropDownView both go to
 * getCustomView, which inflates a new list_balance_item view on each call and does not reuse
 * convertView. Each row shows the entry's date text and its amount text, colored by whether
 * getPlusF is positive. It also shows a comment line whose color and plus/minus icon depend on
 * whether getMinus is exactly the string "0.00".
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.objects.ObjectBalance;

import java.util.List;

public class ArrayAdapterBalance extends ArrayAdapter<ObjectBalance> {

    private List<ObjectBalance> objects;
    private Context context;

    public ArrayAdapterBalance(Context ctx, int viewResourceId, List<ObjectBalance> objects) {

        super(ctx, viewResourceId, objects);
        this.objects = objects;
        this.context = ctx;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return getCustomView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {

        return getCustomView(pos, cnvtView, prnt);
    }

    /**
     * Both the drop-down and the closed view use this one builder, so a change here affects both.
     * Two different fields decide the styling. The amount color comes from the numeric getPlusF,
     * while the comment color and icon come from a string test on getMinus. For example, an entry
     * with getPlusF 0 and getMinus "0.00" shows the amount in debitColor but the comment in
     * creditColor with the plus icon.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        int debitColor = Color.parseColor("#EE5555");
        int creditColor = Color.parseColor("#77EE77");

        // The inflater comes from the context kept by the constructor, not from the parent view.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mySpinner = inflater.inflate(R.layout.list_balance_item, parent, false);

        ImageView icon = mySpinner.findViewById(R.id.imageBalanceItem);

        TextView main = mySpinner.findViewById(R.id.spItem);
        TextView costText = mySpinner.findViewById(R.id.spItemCost);

        main.setText(objects.get(position).toStringDate());
        costText.setText(objects.get(position).toString());
        // plus
        if (objects.get(position).getPlusF() > 0)
            costText.setTextColor(creditColor);
        else
            costText.setTextColor(debitColor);

        TextView sub = mySpinner.findViewById(R.id.spItemComment);

        if (position == getCount()) {
            sub.setText("");
        } else {
            sub.setText(objects.get(position).toStringAdres());
            // This is an exact text match, so "0", "0.0" or "-0.00" count as a debit and get the
            // minus icon.
            if (!objects.get(position).getMinus().equals("0.00")) {
                sub.setTextColor(debitColor);

                icon.setImageResource(R.drawable.minus1);
            } else {
                sub.setTextColor(creditColor);
                icon.setImageResource(R.drawable.plus);
            }

        }
        return mySpinner;

    }


}
