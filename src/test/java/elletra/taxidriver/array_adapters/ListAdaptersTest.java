/*
 * Checks under Robolectric that the list adapters draw their rows with only a plain Activity and a
 * FrameLayout parent. Each row is built with a null convertView, and its texts and icon resource
 * are compared with an expected string. The shown helper packs a row into one "text|text|icon"
 * string, so a single assertEquals covers a whole row.
 */
package elletra.taxidriver.array_adapters;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.objects.ObjectAccount;
import elletra.taxidriver.objects.ObjectBalance;
import elletra.taxidriver.objects.ObjectChatType;
import elletra.taxidriver.objects.ObjectEvent;
import elletra.taxidriver.objects.ObjectServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {

    // The row's texts, then the resource of its icon.
    private static String shown(View row, int icon, int... texts) {
        String s = "";
        for (int id : texts) s += ((TextView) row.findViewById(id)).getText() + "|";
        // The icon is identified by the resource id Robolectric records for the drawable, not by
        // its pixels.
        return s + shadowOf(((ImageView) row.findViewById(icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsWithoutScreenRenderTheirEntries() {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        FrameLayout parent = new FrameLayout(a);

        ArrayAdapterBalance balance = new ArrayAdapterBalance(a, R.layout.list_balance_item, Arrays.asList(
                new ObjectBalance("05.01 10:07", "150.00", "0.00", "Пополнение"),
                new ObjectBalance("05.01 11:20", "0", "30.00", "ул. Ленина, 5")));
        int[] balanceTexts = {R.id.spItem, R.id.spItemCost, R.id.spItemComment};
        // The income entry shows "+150.00" with the plus icon. The second entry, with income 0 and
        // expense 30.00, shows "-30.00" with minus1. It is drawn through getDropDownView, so the
        // drop-down path is covered too.
        assertEquals("05.01 10:07|+150.00|Пополнение|" + R.drawable.plus,
                shown(balance.getView(0, null, parent), R.id.imageBalanceItem, balanceTexts));
        assertEquals("05.01 11:20|-30.00|ул. Ленина, 5|" + R.drawable.minus1,
                shown(balance.getDropDownView(1, null, parent), R.id.imageBalanceItem, balanceTexts));

        ArrayAdapterListAccounts accounts = new ArrayAdapterListAccounts(a, R.layout.row_system, new ArrayList<>(Arrays.asList(
                new ObjectAccount(1, "Эконом", "Россия", "Тула", "123456"), new ObjectAccount(0, "Старт", "Россия", "Орёл", "77"))));
        // The account whose first argument is 1 gets server_ok, and the one with 0 gets server.
        // Country and city are joined with ", ". The last field gains a hyphen after its first
        // character: 123456 becomes 1-23456, and 77 becomes 7-7.
        assertEquals("Эконом|Россия, Тула|1-23456|" + R.drawable.server_ok,
                shown(accounts.getView(0, null, parent), R.id.icon, R.id.taxiName, R.id.cityName, R.id.poz));
        assertEquals("Старт|Россия, Орёл|7-7|" + R.drawable.server,
                shown(accounts.getView(1, null, parent), R.id.icon, R.id.taxiName, R.id.cityName, R.id.poz));

        View server = new ArrayAdapterListServers(a, R.layout.rowlayoutserver,
                new ArrayList<>(Arrays.asList(new ObjectServer("Эконом", "Тула")))).getView(0, null, parent);
        // For the server row only the two texts are checked; no icon is asserted.
        assertEquals("Эконом", ((TextView) server.findViewById(R.id.taxiName)).getText().toString());
        assertEquals("Тула", ((TextView) server.findViewById(R.id.cityName)).getText().toString());

        View event = new ArrayAdapterListEvent(a, R.layout.rowlayoutevent,
                new ArrayList<>(Arrays.asList(new ObjectEvent("Смена началась")))).getView(0, null, parent);
        // An event row shows its text with the star_yellow icon.
        assertEquals("Смена началась|" + R.drawable.star_yellow, shown(event, R.id.icon, R.id.text));

        ArrayAdapterListChatTypes types = new ArrayAdapterListChatTypes(a, R.layout.row_message_type, new ArrayList<>(Arrays.asList(
                new ObjectChatType(0, "Сообщение"), new ObjectChatType(1, "Фото"), new ObjectChatType(2, "Место"))));
        int[] icons = {R.drawable.chat_room, R.drawable.camera, R.drawable.place_marker};
        // Chat types 0, 1 and 2 map in order to chat_room, camera and place_marker. The expected
        // title is read back from the adapter's own item.
        for (int i = 0; i < 3; i++) {
            assertEquals(types.getItem(i).getTitle() + "|" + icons[i], shown(types.getView(i, null, parent), R.id.type_icon, R.id.type_text));
        }
    }
}
