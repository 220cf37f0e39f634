/*
 * Lists accounts in row_system rows, reusing recycled views through a ViewHolder stored as the
 * row's tag. Each row shows an icon chosen by getDef, the account title, "country, city" and the
 * login with a hyphen put after its first character.
 */
package elletra.taxidriver.array_adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.objects.ObjectAccount;

import java.util.ArrayList;

public class ArrayAdapterListAccounts extends ArrayAdapter<ObjectAccount> {
    private final Activity activity;
    private final ArrayList<ObjectAccount> entries;

    public ArrayAdapterListAccounts(final Activity a, final int textViewResourceId, final ArrayList<ObjectAccount> entries) {
        super(a, textViewResourceId, entries);
        this.activity = a;
        this.entries = entries;
    }

    /**
     * This holder caches the row's child views so that findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder {
        public TextView taxiName;
        public TextView cityName;
        public TextView poz;
        public ImageView icon;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Let's optimize things a little by using a ViewHolder

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_system, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.taxiName = convertView.findViewById(R.id.taxiName);
            viewHolder.cityName = convertView.findViewById(R.id.cityName);
            viewHolder.poz = convertView.findViewById(R.id.poz);
            // The icon id is read from the androidx.loader R class, so row_system must use that
            // same id for its image.
            viewHolder.icon = convertView.findViewById(androidx.loader.R.id.icon);

            convertView.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ObjectAccount accountObj = entries.get(position);

        // When the entry is null, the view is returned as it was, so a recycled row keeps the
        // content it showed before.
        if (accountObj != null) {
            // Only def values 0 and 1 set an icon. Any other value leaves the icon that the
            // recycled row already had.
            if (accountObj.getDef() == 0) viewHolder.icon.setImageResource(R.drawable.server);
            else if (accountObj.getDef() == 1)
                viewHolder.icon.setImageResource(R.drawable.server_ok);
            viewHolder.taxiName.setText(accountObj.getTitle());
            viewHolder.cityName.setTextSize(20);
            viewHolder.cityName.setText(accountObj.getCountry() + ", " + accountObj.getCity());

            String login = accountObj.getLogin();
            // The login must have at least one character, or substring throws. For example, "A123"
            // becomes "A-123".
            login = login.substring(0, 1) + "-" + login.substring(1);
            viewHolder.poz.setText(login);
        }
        return convertView;
    }
}
