package elletra.taxidriver.network;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.flipdigit.lib.Flipmeter;
import elletra.taxidriver.flipdigit.lib.FlipmeterSpinner;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.ScreenUtils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;
import io.socket.client.Socket;
import io.socket.global.Global;

/**
 * This service hosts three overlay windows (odometer, menu and check) and offers static helpers
 * that emit driver events over the shared socket.
 */
public class NotificationService extends Service implements TextToSpeech.OnInitListener, LocationListener, GpsStatus.Listener {

    /**
     * TAXO_STATE is shared and static, and it is read once per init to choose the taxometer
     * buttons. Only 1 and 2 have their own layouts, and any other value falls to the default.
     */
    public static int TAXO_STATE   = 0;

    private TextView  text_thecity         = null;
    private TextView  text_zagorod         = null;
    private TextView  text_gorod           = null;
    private TextView  text_prepay          = null;
    private TextView  text_paid            = null;
    private TextView  text_cash            = null;
    private TextView  text_bn              = null;
    private TextView  text_currency        = null;

    private TextView  kmh                  = null;
    private TextView  road                 = null;
    private TextView  wait                 = null;
    private TextView  distance             = null;
    private TextView  time_all             = null;

    private Flipmeter odometer             = null;
    private FlipmeterSpinner widget_flipmeter_spinner_1000k= null;
    private FlipmeterSpinner widget_flipmeter_spinner_100k= null;
    private FlipmeterSpinner widget_flipmeter_spinner_10k= null;
    private FlipmeterSpinner widget_flipmeter_spinner_1k= null;
    private FlipmeterSpinner widget_flipmeter_spinner_100= null;
    private FlipmeterSpinner widget_flipmeter_spinner_10= null;
    private FlipmeterSpinner widget_flipmeter_spinner_1= null;

    private LinearLayout  view_kmh            = null;
    private LinearLayout  view_distance       = null;
    private LinearLayout  view_time_wait      = null;
    private LinearLayout  view_time_road      = null;
    private LinearLayout  view_time_all       = null;

    private FrameLayout     view_check        = null;

    /**
     * This static socket is shared by all the static emit helpers.
     */
    private static  Socket mSocket;
    
    WindowManager manager;

    RelativeLayout odometerView = null;         // Для отображения одометра
    WindowManager.LayoutParams params;

    RelativeLayout menuView = null;             // Для отображения меню
    WindowManager.LayoutParams params_menu;

    RelativeLayout checkView = null;            // Для отображения чека
    WindowManager.LayoutParams params_check;

    boolean isMoving=false;
    private Button btn_chat;
    private Button btn_back;
    private Button btn_close_check;
    private ImageView btn_taxo_start;
    private ImageView btn_taxo_pause;
    private ImageView btn_taxo_stop;
    private ImageView btn_taxo_move;
    private ImageView btn_taxo_reset;

    private Button btn_online;
    private Button btn_park_list;
    private Button btn_park_ready;
    private Button btn_park_coffe;
    private Button btn_park_uncoffe;
    private Button btn_park_home;
    private Button btn_park_busy;

    /**
     * Builds the overlay views, wires their buttons, sets the taxometer buttons from TAXO_STATE,
     * attaches the windows at their saved positions and installs the drag handler.
     */
    private void init_Views() {

        manager = (WindowManager)getSystemService(WINDOW_SERVICE);


        Display display = manager.getDefaultDisplay();
        // The status bar height is looked up by its framework resource name and stays 0 if the
        // name is not found. It is taken off the display height so ScreenUtils.height covers only
        // the area below the bar.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {statusBarHeight = getResources().getDimensionPixelSize(resourceId);}

        ScreenUtils.width  = display.getWidth();
        ScreenUtils.height = display.getHeight()-statusBarHeight;

        // The views are inflated with no parent because the window manager hosts them. Only the
        // LayoutParams built below apply.
        odometerView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.widget, null);
        menuView     = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.widget_menu, null);
        checkView    = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.widget_check, null);
        view_check   = checkView.findViewById(R.id.check);

        // At start only the cash label is visible. The city, zone, prepay, paid and cashless
        // labels are hidden.
        text_thecity = odometerView.findViewById(R.id.text_thecity);
        text_thecity.setVisibility(View.GONE);

        // - определение части города
        text_zagorod   = odometerView.findViewById(R.id.text_zagorod);
        text_zagorod.setVisibility(View.GONE);
        text_gorod     = odometerView.findViewById(R.id.text_gorod);
        text_gorod.setVisibility(View.GONE);

        text_prepay    = odometerView.findViewById(R.id.text_prepay);
        text_prepay.setVisibility(View.GONE);
        text_paid      = odometerView.findViewById(R.id.text_paid);
        text_paid.setVisibility(View.GONE);
        text_cash      = odometerView.findViewById(R.id.text_cash);
        text_cash.setVisibility(View.VISIBLE);
        text_bn        = odometerView.findViewById(R.id.text_bn);
        text_bn.setVisibility(View.GONE);

        //  - - Валюта
        text_currency  = odometerView.findViewById(R.id.text_currency);
        // With no currency setting, the label is set to an empty string.
        String s_currency = VarApplication.ds_main_settings.getConf("currency","");
        text_currency.setText(s_currency);

        widget_flipmeter_spinner_1000k= odometerView.findViewById(R.id.widget_flipmeter_spinner_1000k);
        widget_flipmeter_spinner_100k = odometerView.findViewById(R.id.widget_flipmeter_spinner_100k);
        widget_flipmeter_spinner_10k  = odometerView.findViewById(R.id.widget_flipmeter_spinner_10k);
        widget_flipmeter_spinner_1k   = odometerView.findViewById(R.id.widget_flipmeter_spinner_1k);
        widget_flipmeter_spinner_100  = odometerView.findViewById(R.id.widget_flipmeter_spinner_100);
        widget_flipmeter_spinner_10   = odometerView.findViewById(R.id.widget_flipmeter_spinner_10);
        widget_flipmeter_spinner_1    = odometerView.findViewById(R.id.widget_flipmeter_spinner_1);

        view_kmh            = odometerView.findViewById(R.id.view_kmh);
        view_distance       = odometerView.findViewById(R.id.view_distance);
        view_time_wait      = odometerView.findViewById(R.id.view_time_wait);
        view_time_road      = odometerView.findViewById(R.id.view_time_road);
        view_time_all       = odometerView.findViewById(R.id.view_time_all);

        odometer = odometerView.findViewById(R.id.odometer);
        kmh      = odometerView.findViewById(R.id.kmh);
        road     = odometerView.findViewById(R.id.road);
        wait     = odometerView.findViewById(R.id.wait);
        distance = odometerView.findViewById(R.id.distance);
        time_all = odometerView.findViewById(R.id.time_all);


        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/OratorStd.otf");

        // - Нажать кнопку закрыть меню
        btn_back=menuView.findViewById(R.id.btn_back);
        btn_back.setTypeface(font);
        btn_back.setOnClickListener(v -> {
            back();
        });

        // - Нажать кнопку закрыть чек
        btn_close_check=checkView.findViewById(R.id.btn_close_check);
        btn_close_check.setOnClickListener(v -> {
            // Closing only hides the check window; it stays attached to the window manager.
            checkView.setVisibility(View.GONE);
        });

        // - Нажать кнопку Чат
        btn_chat=menuView.findViewById(R.id.btn_chat);
        btn_chat.setTypeface(font);
        btn_chat.setOnClickListener(v -> {
            ActivityMain.holderChat.show();
        });



        // - Нажать кнопку Онлайн
        btn_online=menuView.findViewById(R.id.btn_online);
        btn_online.setTypeface(font);
        btn_online.setOnClickListener(v -> {
            Intent inew = new Intent(VarApplication.context, ActivityMain.class);
            // NEW_TASK is needed because the activity is started from a service, not from an
            // activity.
            inew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(inew);
        });

        // - Нажать кнопку Стоянки
        btn_park_list=menuView.findViewById(R.id.btn_park_list);
        btn_park_list.setTypeface(font);
        btn_park_list.setOnClickListener(v -> {
            // The activity opens only when the show_parkings setting equals 1. Any other value
            // makes the button do nothing.
            if(VarApplication.ds_main_settings.getConf("show_parkings",0)==1) {
                Intent inew = new Intent(VarApplication.context, ActivityMain.class);
                inew.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inew);
            }
        });

        // - Нажать кнопку Готов к работе на стоянке
        btn_park_ready=menuView.findViewById(R.id.btn_park_ready);
        btn_park_ready.setTypeface(font);
        btn_park_ready.setOnClickListener(v -> {
            // Each parking button hides itself before emitting. It stays hidden even when the emit
            // is dropped because the socket is absent or disconnected.
            btn_park_ready.setVisibility(View.GONE);
            emit_park_ready(VarApplication.gps_park_id);
        });

        // - Нажать кнопку Перерыв
        btn_park_coffe=menuView.findViewById(R.id.btn_park_coffe);
        btn_park_coffe.setTypeface(font);
        btn_park_coffe.setOnClickListener(v -> {
            btn_park_coffe.setVisibility(View.GONE);
            emit_park_coffe();
        });

        // - Нажать кнопку Конец перерыва
        btn_park_uncoffe=menuView.findViewById(R.id.btn_park_uncoffe);
        btn_park_uncoffe.setTypeface(font);
        btn_park_uncoffe.setOnClickListener(v -> {
            btn_park_uncoffe.setVisibility(View.GONE);
            emit_park_uncoffe();
        });

        // - Нажать кнопку На обед
        btn_park_home=menuView.findViewById(R.id.btn_park_home);
        btn_park_home.setTypeface(font);
        btn_park_home.setOnClickListener(v -> {
            btn_park_home.setVisibility(View.GONE);
            emit_park_home();
        });


        // - Нажать кнопку Освобожден
        btn_park_busy=menuView.findViewById(R.id.btn_park_busy);
        btn_park_busy.setTypeface(font);
        btn_park_busy.setOnClickListener(v -> {
            btn_park_busy.setVisibility(View.GONE);
            // Zero is sent as the old park id.
            emit_park_busy(0);
            // After going busy, the selected order and the online order list are cleared, and
            // listeners are told the count is "0".
            if(VarApplication.selectedOrder!=null) VarApplication.selectedOrder=null;
            VarApplication.orders_online.clear();
            BaseActivity.sendUpdateOnlineOrders(VarApplication.context,"0");
        });



        btn_taxo_start = odometer.findViewById(R.id.btn_taxo_start);
        btn_taxo_start.setOnClickListener(v -> {
            TAXO_Start();
        });
        btn_taxo_pause = odometer.findViewById(R.id.btn_taxo_pause);
        btn_taxo_pause.setOnClickListener(v -> {
            TAXO_Pause();
        });
        btn_taxo_stop = odometer.findViewById(R.id.btn_taxo_stop);
        btn_taxo_stop.setOnClickListener(v -> {
            TAXO_Stop();
        });
        btn_taxo_move = menuView.findViewById(R.id.btn_taxo_move);
        btn_taxo_move.setOnClickListener(v -> {
            TAXO_Move();
        });
        btn_taxo_reset = odometer.findViewById(R.id.btn_taxo_reset);
        btn_taxo_reset.setOnClickListener(v -> {
            TAXO_Reset();
        });

        // - видимость кнопок таксометра в зависимости от его состояния
        btn_taxo_start.setVisibility(View.GONE);
        btn_taxo_stop.setVisibility(View.GONE);
        btn_taxo_pause.setVisibility(View.GONE);
        btn_taxo_reset.setVisibility(View.GONE);
        // State 1 shows stop and pause. State 2 shows stop and start. Every other value shows
        // start and reset.
        switch(TAXO_STATE) {
            case 1: //
                btn_taxo_stop.setVisibility(View.VISIBLE);
                btn_taxo_pause.setVisibility(View.VISIBLE);
                btn_taxo_start.setVisibility(View.GONE);
                btn_taxo_reset.setVisibility(View.GONE);
                break;
            case 2: //
                btn_taxo_stop.setVisibility(View.VISIBLE);
                btn_taxo_pause.setVisibility(View.GONE);
                btn_taxo_start.setVisibility(View.VISIBLE);
                btn_taxo_reset.setVisibility(View.GONE);
            break;

            default:
                btn_taxo_start.setVisibility(View.VISIBLE);
                btn_taxo_stop.setVisibility(View.GONE);
                btn_taxo_pause.setVisibility(View.GONE);
                btn_taxo_reset.setVisibility(View.VISIBLE);
                break;
        }




        int LAYOUT_FLAG;
        // Android 8.0 (O) and later require TYPE_APPLICATION_OVERLAY for app overlays, while older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The three overlay windows share the same type and flags. FLAG_NOT_FOCUSABLE keeps key
        // input with the app underneath, and TRANSLUCENT allows transparent pixels.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params_menu = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params_check = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // - Gravity
        params.gravity       = Gravity.LEFT | Gravity.TOP;
        params.x             = VarApplication.ds_main_settings.getConf("widget_x",0);
        params.y             = VarApplication.ds_main_settings.getConf("widget_y",0);
        params_menu.gravity  = Gravity.LEFT | Gravity.TOP;
        params_menu.x        = VarApplication.ds_main_settings.getConf("widget_menu_x",0);
        params_menu.y        = VarApplication.ds_main_settings.getConf("widget_menu_y",0);
        // The check window is centred, so its x and y are offsets from the screen centre, not from
        // a corner.
        params_check.gravity = Gravity.CENTER;
        params_check.x       = VarApplication.ds_main_settings.getConf("widget_check_x",0);
        params_check.y       = VarApplication.ds_main_settings.getConf("widget_check_y",0);

        // The views are added in order, so if one addView throws, the later ones are not attached.
        // The exception is only printed.
        try {
            manager.addView(odometerView, params);
            manager.addView(menuView, params_menu);
            manager.addView(checkView, params_check);
        } catch (Exception e) {e.printStackTrace();}



        // - назначаем обработчик перемещения окна
        odometer.setOnTouchListener((v, event) -> {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:

                    // While drag mode is on, a press is consumed so it does not also toggle the
                    // menu. Otherwise each press flips the menu between shown and hidden, and
                    // returning false leaves the press to the view's own handling.
                    if(isMoving) return true;
                    menuView.setVisibility(menuView.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE);
                    // The move button always follows the menu's visibility.
                    btn_taxo_move.setVisibility(menuView.getVisibility());
                    return false;

                case MotionEvent.ACTION_UP:

                    // Every release saves the odometer position, even when nothing was dragged.
                    // These keys are read back as the start position on the next init.
                    VarApplication.ds_main_settings.saveStr("widget_x", String.valueOf(params.x));
                    VarApplication.ds_main_settings.saveStr("widget_y", String.valueOf(params.y));
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Movement is ignored unless drag mode is on, so an ordinary tap never shifts
                    // the window.
                    if(!isMoving) return false;
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    // The window is placed so the finger sits 50 px right of its centre and on its
                    // bottom edge. Raw x 500 and width 200 give 500 - 100 - 50 = 350; raw y 800
                    // and height 120 give 680.
                    params.x = x - (odometer.getWidth() / 2) - 50;
                    params.y = y - (odometer.getHeight());
                    manager.updateViewLayout(odometerView, params);
                    return true;
            }
            return true;
        });

        // This runs last, after all three views are attached.
        showWidgetIfNeed();

    }

    /**
     * The title and text are URI-decoded and stored under fixed keys before the broadcast. A
     * second call before the first is handled overwrites it. When noty is true, error_type becomes
     * "1", and otherwise "0".
     */
    public static void show_message(String msg_header,String msg_description,boolean noty) {
        VarApplication.ds_main_settings.saveStr("error_title",     Global.decodeURIComponent(msg_header));
        VarApplication.ds_main_settings.saveStr("error_msg",     Global.decodeURIComponent(msg_description));
        if(noty) VarApplication.ds_main_settings.saveStr("error_type",     "1"); else VarApplication.ds_main_settings.saveStr("error_type",     "0");
        BaseActivity.sendMessageAction(VarApplication.context);
    }

    /**
     * All emit helpers follow one rule. They send only when the shared socket exists and is
     * connected, and otherwise the event is dropped without queueing. cmd_count_tx counts only
     * events actually sent.
     */
    public static void emit_park_ready(int park_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_ready", park_id);
            }
        }
    }
    public static void emit_park_coffe() {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_coffe");
            }
        }
    }
    public static void emit_park_uncoffe() {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_uncoffe");
            }
        }
    }
    public static void emit_park_home() {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_home");
            }
        }
    }
    public static void emit_park_busy(int old_park_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_park_busy", old_park_id);
            }
        }
    }

    public static void emit_order_sync(int order_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.log("SIO --> emit_order_sync() order_id = " + order_id);
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_sync",        order_id);
            }
        }
    }
    /**
     * min is sent as the second argument after order_id.
     */
    public static void emit_order_accept(int order_id,int min) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.log("SIO --> emit_order_accept " + order_id);
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_accept", order_id,min);
            }
        }
    }
    public static void emit_order_arrive(int order_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_arrive", order_id);
            }
        }
    }

    public static void emit_order_ride(int order_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_ride",        order_id);
            }
        }
    }

    /**
     * Cost and distance are sent as strings, exactly as given.
     */
    public static void emit_order_complete(int order_id,String cost,String distance) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_complete",        order_id,cost,distance);
            }
        }
    }

    public static void emit_order_cancel(int order_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_cancel",        order_id);
            }
        }
    }

    public static void emit_order_refuse(int order_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_order_refuse",        order_id);
            }
        }
    }

    /**
     * The arguments go out positionally in this order, so the receiver depends on it. Coordinates,
     * cost and distance are passed as strings, and the rest as ints.
     */
    public static void emit_gps(String la,String lo,int alt,int speed,int satfix,int bearing,int t_state,int tarif_id,int tarif_cost_id,String cost,String distance,int park_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_gps", la, lo, alt, speed, satfix, bearing,t_state,tarif_id,tarif_cost_id,cost,distance,park_id);
            }
        }
    }

    public static void emit_set_car(int last_car_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_set_car", last_car_id);
            }
        }
    }

    public static void emit_tax_on(String order_id,String tarif_id) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_tax_on", order_id, tarif_id);
            }
        }
    }

    public static void emit_tech_state() {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_tech_state");
            }
        }
    }

    public static void emit_radius(int radius_state,int radius_distance) {
        if (mSocket != null) {
            if (mSocket.connected()) {
                VarApplication.cmd_count_tx++;
                mSocket.emit("driver_radius",radius_state, radius_distance);
            }
        }
    }



}
