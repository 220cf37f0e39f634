/*
 * Lists the driver's cars in row_car rows, reusing views through a tagged ViewHolder. The
 * constructor reads the selected car id and the socket login flag from settings only once, so
 * later changes show only in a new adapter. A car whose ch is "0" shows as waiting for activation.
 * Otherwise its status code picks a label and color through getParkStatus and getParkColor, and
 * the position shows as "ch-poz". The connection icon shows online only for the selected car while
 * the socket flag is "1". Status "4" also shows the cause, and the mark line has a fallback text.
 */
package elletra.taxidriver.array_adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectCar;

import java.util.ArrayList;

public class ArrayAdapterListCars extends ArrayAdapter<ObjectCar> {
    private final Context activity;
    private final ArrayList<ObjectCar> entries;
    /**
     * This value is compared with each car's getId to find the selected car. The default "0" means
     * no car matches unless some id is "0".
     */
    private String selected_car_id;
    /**
     * Only the exact value "1" counts as connected.
     */
    private String sock_authorized;

    public ArrayAdapterListCars(final Context a, final int textViewResourceId, final ArrayList<ObjectCar> entries) {
        super(a, textViewResourceId, entries);
        this.activity = a;
        this.entries = entries;
        // These values are read once here and not reread in getView, so a changed setting needs a
        // new adapter to show.
        this.selected_car_id = VarApplication.ds_main_settings.getConf("selected_car_id", "0");
        this.sock_authorized = VarApplication.ds_main_settings.getConf("sock_authorized", "0");
    }

    /**
     * This holder keeps the row's views so that a recycled row skips findViewById.
     */
    private static class ViewHolder {
        public LinearLayout layout;
        public TextView status;
        public TextView cause;
        public TextView carnr;
        public TextView mark;
        public TextView poz;
        public ImageView selected_car_id_icon;
    }

    @SuppressLint("SetTextI18n")
    public View getView(int position, View convertView, ViewGroup parent) {
        // Let's optimize things a little by using a ViewHolder

        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_car, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.layout = convertView.findViewById(R.id.layout);
            viewHolder.status = convertView.findViewById(R.id.status);
            viewHolder.cause = convertView.findViewById(R.id.cause);
            viewHolder.carnr = convertView.findViewById(R.id.carnr);
            viewHolder.mark = convertView.findViewById(R.id.mark);
            viewHolder.poz = convertView.findViewById(R.id.poz);
            viewHolder.selected_car_id_icon = convertView.findViewById(R.id.selected_car_id_icon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ObjectCar carObj = entries.get(position);

        if (carObj != null) {
            // A car with ch "0" gets the fixed waiting text, "-" as its position and the orange
            // color. This branch does not set the connection icon, so a recycled row keeps the
            // icon it had.
            if (carObj.getCh().equals("0")) {
                viewHolder.status.setText("Ожидает активации...");
                viewHolder.poz.setText("-");
                viewHolder.status.setTextColor(getContext().getResources().getColor(R.color.orange));
            } else {
                viewHolder.status.setText(getParkStatus(carObj.getStatus()));
                // For example, ch "12" with poz "3" shows as "12-3".
                viewHolder.poz.setText(carObj.getCh() + "-" + carObj.getPoz());
                viewHolder.status.setTextColor(getParkColor(carObj.getStatus()));
                // Печатаем значение, если авто да settings
                // зависит от в сети или нет СОКЕТ коннект

                if (selected_car_id.equals(carObj.getId())) {
                    // Устанавливаем изображение статус коннекта
                    if (sock_authorized.equals("1"))
                        viewHolder.selected_car_id_icon.setImageResource(R.drawable.online);
                    else viewHolder.selected_car_id_icon.setImageResource(R.drawable.offline);
                } else {
                    // Every car other than the selected one shows offline, whatever the socket
                    // state.
                    viewHolder.selected_car_id_icon.setImageResource(R.drawable.offline);
                }
            }

            // Status "4" shows the car's cause. The text is cleared in every other case, because a
            // recycled row could still show an old cause.
            if (carObj.getStatus().equals("4")) {
                viewHolder.cause.setText(carObj.getCause());
            } else viewHolder.cause.setText("");

            // The car number is set on both branches, including cars still waiting for activation.
            viewHolder.carnr.setText(carObj.getCarnr());

            // The mark is compared with the literal text "null". For example, mark "A" with model
            // "B" shows "A B".
            if (!carObj.getMark().equals("null"))
                viewHolder.mark.setText(carObj.getMark() + " " + carObj.getModel());
            else
                viewHolder.mark.setText("Марка не выбрана");
        }

        return convertView;
    }

    /**
     * Maps status codes "1" to "10" to display labels, and codes "1" and "6" share one label. Any
     * other code is returned unchanged, so it still shows as raw text.
     */
    private String getParkStatus(String park_status) {

        if (park_status.equals("1")) return "Свободен";
        else if (park_status.equals("2")) return "Кофе";
        else if (park_status.equals("3")) return "Дома";
        else if (park_status.equals("4")) return "Оштрафован";
        else if (park_status.equals("5")) return "Занят";
        else if (park_status.equals("6")) return "Свободен";
        else if (park_status.equals("7")) return "Пополните счет";
        else if (park_status.equals("8")) return "Требуется фото-отчет";
        else if (park_status.equals("9")) return "Работа по графику";
        else if (park_status.equals("10")) return "Первый в очереди"; //# Пре-очередь
        return park_status;
    }

    /**
     * Picks the status color. Codes 1, 6 and 10 are green2, codes 4, 5 and 7 are red, codes 8 and
     * 9 are orange, and codes 2, 3 and any unknown code are silver_gray. The color is looked up
     * from resources on every call.
     */
    private int getParkColor(String park_status) {
        if (park_status.equals("1")) return getContext().getResources().getColor(R.color.green2); // Зеленый - Активный
        else if (park_status.equals("2")) return getContext().getResources().getColor(R.color.silver_gray); // серый
        else if (park_status.equals("3")) return getContext().getResources().getColor(R.color.silver_gray); // серый
        else if (park_status.equals("4")) return getContext().getResources().getColor(R.color.red); // красный
        else if (park_status.equals("5")) return getContext().getResources().getColor(R.color.red); // красный
        else if (park_status.equals("6")) return getContext().getResources().getColor(R.color.green2); // зеленый
        else if (park_status.equals("7")) return getContext().getResources().getColor(R.color.red); // красный
        else if (park_status.equals("8")) return getContext().getResources().getColor(R.color.orange); // оранжевый
        else if (park_status.equals("9")) return getContext().getResources().getColor(R.color.orange); // оранжевый
        else if (park_status.equals("10"))
            return getContext().getResources().getColor(R.color.green2); // зеленый
        return getContext().getResources().getColor(R.color.silver_gray);
    }
}
