package elletra.taxidriver.network;
import android.app.Service;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.speech.tts.TextToSpeech;
import android.widget.ImageView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;
import org.json.JSONObject;
import org.osmdroid.bonuspack.utils.PolylineEncoder;

/**
 * Service that splits GPS tracking into segments by taximeter state. Each state change closes the
 * open segment in current_track and starts a new one. Entering state 1 opens a section in
 * summary_track, and returning to state 0 closes it with status 5.
 */
public class NotificationService extends Service implements TextToSpeech.OnInitListener, LocationListener, GpsStatus.Listener {
    /**
     * Current taximeter state. 0 is the free state and 1 is driving, per the free-ride and driving
     * branches below.
     */
    public static int TAXO_STATE = 0;

    public static long gpsLastTime = 0;
    private static long gpsTime = 0;
    private static float gpsDistance = 0;

    /**
     * Last known fix. newTrack writes it as the first point of each new segment so consecutive
     * segments join without a gap.
     */
    public static Location gpsLastLocation;

    /**
     * Closes current_track (geometry, speeds, end time, save) and opens a new segment for
     * taxo_state. On a state change it also opens or closes the summary section. Calling it again
     * with the same state and the same tariff cost does nothing.
     */
    public static void newTrack(int taxo_state) {
        int old_taxo_state = TAXO_STATE;
        VarApplication.gps_log("*** newTrack :: old_taxo_state = " + old_taxo_state + " taxo_state = " + taxo_state);
        VarApplication.log("newTrack :: old_taxo_state = " + old_taxo_state + " taxo_state = " + taxo_state);

        // A tariff change alone still splits the segment, so each segment is priced by a single
        // tariff cost.
        if (
                (old_taxo_state == taxo_state) &&
                        (VarApplication.current_track != null) &&
                        (VarApplication.current_tariff_cost != null) &&
                        (VarApplication.current_track.getTarif_cost_id() == VarApplication.current_tariff_cost.getId())
        ) {
            VarApplication.gps_log("newTrack :: already " + StateName(taxo_state) + " and tarif not change - NOTHING TO DO");
            VarApplication.log("newTrack :: already " + StateName(taxo_state) + " and tarif not change - NOTHING TO DO");
            VarApplication.debug_tax("Новый трек: " + StateName(taxo_state));
            return;
        }

        if (VarApplication.current_track != null) {
            VarApplication.gps_log("--- current_track id: " + VarApplication.current_track.getId() + " system_track_id: " + VarApplication.current_track.getSystem_track_id());
            VarApplication.log("--- current_track id: " + VarApplication.current_track.getId() + " system_track_id: " + VarApplication.current_track.getSystem_track_id());
        } else {
            VarApplication.gps_log("--- current_track is NULL");
            VarApplication.log("--- current_track is NULL");
        }
        if (VarApplication.summary_track != null) {
            VarApplication.gps_log("--- summary_track id: " + VarApplication.summary_track.getId() + " system_track_id: " + VarApplication.summary_track.getSystem_track_id());
            VarApplication.log("--- summary_track id: " + VarApplication.summary_track.getId() + " system_track_id: " + VarApplication.summary_track.getSystem_track_id());
        } else {
            VarApplication.gps_log("--- summary_track is NULL");
            VarApplication.log("--- summary_track is NULL");
        }

        VarApplication.gps_log("newTrack :: taxo_state = " + StateName(taxo_state));
        VarApplication.log("newTrack :: taxo_state = " + StateName(taxo_state));

        // The new segment inherits the closed segment's system track id unless a branch below
        // issues a fresh one. That is how segments of one section share an id; it stays "0" when
        // there was no previous segment.
        String system_track_id = "0";

        if (VarApplication.current_track != null) {
            // Returns before TAXO_STATE, the geometry or the database are touched, so a free
            // segment keeps growing.
            if ((VarApplication.current_track.getTrack_status() == 0) && (taxo_state == 0)) {
                VarApplication.gps_log("newTrack :: FREE RIDE - NOTHING TO DO");
                VarApplication.log("newTrack :: FREE RIDE - NOTHING TO DO");
                return;
            }

            system_track_id = VarApplication.current_track.getSystem_track_id();

            // Encoded from the points stored under this segment's local id; last_geometry keeps a
            // copy of the latest encoding.
            String geometry = PolylineEncoder.encode(VarApplication.ds_tracker.getPoints(VarApplication.current_track.getId()), 1);

            VarApplication.current_track.setGeometry(geometry);
            VarApplication.last_geometry = geometry;

            VarApplication.gps_log("newTrack :: Длина геометрии Bytes: " + geometry.length());
            VarApplication.log("newTrack :: Длина геометрии Bytes: " + geometry.length());

            TAXO_STATE = taxo_state;
            int currentStatus = VarApplication.current_track.getTrack_status();
            // The order id is attached only when leaving status 0 or 5 for an order state 1–4
            // while an order is known.
            if ((currentStatus == 0 || currentStatus == 5) &&
                    (taxo_state == 1 || taxo_state == 2 || taxo_state == 3 || taxo_state == 4) &&
                    VarApplication.lastOrder != null) {
                int order_id = VarApplication.lastOrder.get_data("id", 0);
                VarApplication.current_track.setOrder_id(order_id);
            }
            VarApplication.current_track.setMax_speed(VarApplication.ds_tracker.getMaxSpeed(VarApplication.current_track.getId()));
            VarApplication.current_track.setSpeed_avg(VarApplication.ds_tracker.getSpeedAvg(VarApplication.current_track.getId()));

            // Start and end times are Unix seconds, not milliseconds.
            VarApplication.current_track.setEnd_time(System.currentTimeMillis() / 1000L);

            // Points are deleted only after a successful save, and not for a driving (state 1)
            // segment. Those points stay in ds_tracker, where the section close below reads them
            // again by system track id.
            if (SaveCurrentTrackToDatabase(0)) {
                if (old_taxo_state == 1) {
                    //если едем - продолжаем писать трек перемещения
                } else {
                    VarApplication.ds_tracker.deleteTracker(VarApplication.current_track.getId());
                }
            }

            VarApplication.gps_log("newTrack :: Завершен отрезок пути: " + VarApplication.current_track.getDistance() + " м / " + VarApplication.current_track.getCost());
            VarApplication.log("newTrack :: Завершен отрезок пути: " + VarApplication.current_track.getDistance() + " м / " + VarApplication.current_track.getCost());

            VarApplication.debug_tax("Завершен отрезок пути: " + Math.round(VarApplication.current_track.getDistance()) + " м / " + VarApplication.current_track.getCost());
        }


        VarApplication.gps_log("newTrack :: Создаем новый отрезок: " + StateName(taxo_state));
        VarApplication.log("newTrack :: Создаем новый отрезок: " + StateName(taxo_state));
        VarApplication.debug_tax("Новый трек: " + StateName(taxo_state));

        VarApplication.current_track = new ObjectGPSTrack();
        VarApplication.current_track.setCar_id(VarApplication.ds_main_settings.getConf("car_id", 0));
        VarApplication.current_track.setDriver_id(VarApplication.ds_main_settings.getConf("driver_id", 0));
        VarApplication.current_track.setTrack_status(taxo_state);
        // Sended 2 marks the open segment; the section record uses 3 and a finished save uses 0.
        VarApplication.current_track.setSended(2);
        VarApplication.current_track.setStart_time(System.currentTimeMillis() / 1000L);
        VarApplication.current_track.setSystem_track_id(system_track_id);

        // Costs are zeroed first, and only states 1, 3 and 4 get tariff costs. States 0 and 2 stay
        // at zero.
        reset_track_cost(VarApplication.current_track);

        if (VarApplication.current_tariff_cost != null) {
            VarApplication.current_track.setTarif_cost(VarApplication.current_tariff_cost);
            VarApplication.current_track.setTarif_id(VarApplication.current_tariff_cost.getTariff_id());
            VarApplication.current_track.setTarif_cost_id(VarApplication.current_tariff_cost.getId());
        }

        if (taxo_state == 0 && old_taxo_state != taxo_state) {
            //при смене состояния на 0 задаём новый системный ID трека
            VarApplication.current_track.setSystem_track_id(VarApplication.get_system_track_id());
        }

        // State 3 starts its own system track id on entry, so its segments are grouped apart from
        // the previous section.
        if (taxo_state == 3) {
            if (old_taxo_state != taxo_state) {
                VarApplication.current_track.setSystem_track_id(VarApplication.get_system_track_id());
            }
            set_track_cost(VarApplication.current_track);
        }
        if (taxo_state == 4) {
            set_track_cost(VarApplication.current_track);
        }

        if (taxo_state == 1) {
            set_track_cost(VarApplication.current_track);
            if (VarApplication.lastOrder == null && old_taxo_state != taxo_state) {
                //если едем свободным - это отдельный отрезок и нужно переопределить системный ID
                VarApplication.current_track.setSystem_track_id(VarApplication.get_system_track_id());
            }
        }


        // The returned object replaces current_track. Its id is needed by the save below and by
        // the createPoint call at the end.
        VarApplication.current_track = VarApplication.ds_track.createTrack(VarApplication.current_track);

        SaveCurrentTrackToDatabase(2);

        //Далее создаём/обновляем секцию данных

        if (old_taxo_state != taxo_state) {

            if (taxo_state == 1) {

                // A section still open on entering state 1 is saved as it is and dropped, without
                // the status 5, geometry and speed summary that a close through state 0 gets.
                if (VarApplication.summary_track != null){
                    SaveSummaryTrackToDatabase(0);
                    VarApplication.log("+++ CLOSE PREV summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));
                    VarApplication.summary_track = null;
                }

                // summary_track is set to the same object as current_track, so setSended(3) and
                // the start cost below also change current_track until summary_track is reassigned
                // from createTrack.
                VarApplication.summary_track = VarApplication.current_track;
                VarApplication.summary_track.setSended(3);

                if (VarApplication.current_tariff_cost != null) {
                    VarApplication.log("newTrack :: current_tariff_cost id = " + VarApplication.current_tariff_cost.getId() + " getPosadka_cost = " + VarApplication.current_tariff_cost.getPosadka_cost());
                    if (VarApplication.lastOrder != null) {
                        // A missing "thecity" counts as 1, so boarding is charged unless the order
                        // explicitly says otherwise. Driving with no order always gets boarding.
                        int thecity = VarApplication.lastOrder.get_data("thecity", 1);
                        if (thecity == 1) {
                            //если заказ находится в своем городе - то начисляем посадку
                            VarApplication.summary_track.setStart_cost(VarApplication.current_tariff_cost.getPosadka_cost());
                        }
                    } else {
                        //если едеш свободным:
                        VarApplication.summary_track.setStart_cost(VarApplication.current_tariff_cost.getPosadka_cost());
                    }
                }
                // Zones are recollected for the new section, starting from the driver's current
                // zone.
                VarApplication.order_zones.clear();
                VarApplication.getMyZone();

                VarApplication.summary_track = VarApplication.ds_track.createTrack(VarApplication.summary_track);

                VarApplication.debug_tax("--->>>");
                VarApplication.debug_tax("Посадка: " + Utils.formatshortmoney.format(VarApplication.summary_track.getStart_cost()));
                VarApplication.debug_tax("Зоны: " + Utils.formatshortmoney.format(VarApplication.summary_track.getZones_cost()));
                VarApplication.debug_tax("Безнал: " + Utils.formatshortmoney.format(VarApplication.summary_track.getBn_cost()));
                VarApplication.debug_tax("Акции: " + Utils.formatshortmoney.format(VarApplication.summary_track.getAction_cost()));
                VarApplication.debug_tax("Опции: " + Utils.formatshortmoney.format(VarApplication.summary_track.getAdd_cost()));
                VarApplication.debug_tax("Сумма: " + Utils.formatshortmoney.format(VarApplication.summary_track.getSumCost()));

                VarApplication.gps_log("newTrack :: CREATE NEW summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));
                VarApplication.log("newTrack :: CREATE NEW summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));

            }

            // Closes the section: status 5, speeds and geometry over every point sharing its
            // system track id, including the driving points kept above.
            if (taxo_state == 0 && VarApplication.summary_track != null) {
                VarApplication.summary_track.setTrack_status(5);
                VarApplication.summary_track.setMax_speed(VarApplication.ds_tracker.getTrackMaxSpeed(VarApplication.summary_track.getSystem_track_id()));
                VarApplication.summary_track.setSpeed_avg(VarApplication.ds_tracker.getTrackSpeedAvg(VarApplication.summary_track.getSystem_track_id()));
                VarApplication.summary_track.setEnd_time(System.currentTimeMillis() / 1000L);

                String geometry = PolylineEncoder.encode(VarApplication.ds_tracker.getTrackPoints(VarApplication.summary_track.getSystem_track_id()), 1);

                VarApplication.summary_track.setGeometry(geometry);
                VarApplication.last_geometry = geometry;

                // Points are deleted only when the save with flag 3 succeeds, so a failed save
                // leaves them for a later attempt.
                if (SaveSummaryTrackToDatabase(3)) {
                    VarApplication.ds_tracker.deleteTrack(VarApplication.summary_track.getSystem_track_id());
                }

                VarApplication.debug_tax("<<<---");
                VarApplication.debug_tax("Посадка: " + Utils.formatshortmoney.format(VarApplication.summary_track.getStart_cost()));
                VarApplication.debug_tax("Зоны: " + Utils.formatshortmoney.format(VarApplication.summary_track.getZones_cost()));
                VarApplication.debug_tax("Безнал: " + Utils.formatshortmoney.format(VarApplication.summary_track.getBn_cost()));
                VarApplication.debug_tax("Акции: " + Utils.formatshortmoney.format(VarApplication.summary_track.getAction_cost()));
                VarApplication.debug_tax("Опции: " + Utils.formatshortmoney.format(VarApplication.summary_track.getAdd_cost()));
                VarApplication.debug_tax("В пути: " + Utils.formatshortmoney.format(VarApplication.summary_track.getRoad_cost()));
                VarApplication.debug_tax("Ожидание: " + Utils.formatshortmoney.format(VarApplication.summary_track.getWait_cost()));
                VarApplication.debug_tax("Сумма: " + Utils.formatshortmoney.format(VarApplication.summary_track.getSumCost()));

                // A second save with flag 0 follows before the reference is dropped.
                SaveSummaryTrackToDatabase(0);
                //выходим из секции
                VarApplication.gps_log("+++ CLOSE summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));
                VarApplication.log("+++ CLOSE summary_track. taxo_state = " + StateName(VarApplication.summary_track.getTrack_status()));
                VarApplication.summary_track = null;
            }

        }

        //обработали смену отрезка пути/секции
        VarApplication.gps_log("newTrack() COMPLITE current_tarck. id= " + VarApplication.current_track.getId() + " taxo_state = " + StateName(taxo_state));
        VarApplication.log("newTrack() COMPLITE current_tarck. id= " + VarApplication.current_track.getId() + " taxo_state = " + StateName(taxo_state));

        if (VarApplication.current_track != null) {
            VarApplication.gps_log("---current_track id: " + VarApplication.current_track.getId() + " system_track_id: " + VarApplication.current_track.getSystem_track_id());
            VarApplication.log("---current_track id: " + VarApplication.current_track.getId() + " system_track_id: " + VarApplication.current_track.getSystem_track_id());
        } else {
            VarApplication.gps_log("---current_track is NULL");
            VarApplication.log("---current_track is NULL");
        }
        if (VarApplication.summary_track != null) {
            VarApplication.gps_log("---summary_track id: " + VarApplication.summary_track.getId() + " system_track_id: " + VarApplication.summary_track.getSystem_track_id());
            VarApplication.log("---summary_track id: " + VarApplication.summary_track.getId() + " system_track_id: " + VarApplication.summary_track.getSystem_track_id());
        } else {
            VarApplication.gps_log("---summary_track is NULL");
            VarApplication.log("---summary_track is NULL");
        }
        VarApplication.log("----------------");

        //записываем последнюю известную точку карты как первую точку нового отрезка пути
        if (gpsLastLocation != null) {
            // Seeds the new segment with the last fix, under the new segment's id and system track
            // id.
            VarApplication.ds_tracker.createPoint(VarApplication.current_track.getId(), VarApplication.current_track.getSystem_track_id(), gpsLastLocation);
        }
    }


    /**
     * Sends one track as a JSON object through postSIO. Every value is a string, money uses
     * Utils.formatmoney and distance uses Utils.formatdist. A null track sends nothing.
     */
    public static void SendTrack(ObjectGPSTrack taxoff) {
        if (taxoff != null) {
            // A zero car or driver id is filled from settings and written into the passed object,
            // not only into the JSON.
            if (taxoff.getCar_id() == 0) {
                taxoff.setCar_id(VarApplication.ds_main_settings.getConf("car_id", 0));
            }
            if (taxoff.getDriver_id() == 0) {
                taxoff.setDriver_id(VarApplication.ds_main_settings.getConf("driver_id", 0));
            }

            // Any exception while building or posting is only printed, so the track is silently
            // left unsent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("track_id", String.valueOf(taxoff.getId()));
                jsonObject.put("system_track_id", String.valueOf(taxoff.getSystem_track_id()));
                jsonObject.put("track_status", getTrackStatusEnum(taxoff.getTrack_status()));
                jsonObject.put("order_id", String.valueOf(taxoff.getOrder_id()));
                jsonObject.put("car_id", String.valueOf(taxoff.getCar_id()));
                jsonObject.put("driver_id", String.valueOf(taxoff.getDriver_id()));
                jsonObject.put("order_status", String.valueOf(taxoff.getOrder_status()));
                jsonObject.put("starttime", String.valueOf(taxoff.getStart_time()));
                jsonObject.put("endtime", String.valueOf(taxoff.getEnd_time()));
                jsonObject.put("speed_avg", String.valueOf(taxoff.getSpeed_avg()));
                jsonObject.put("max_speed", String.valueOf(taxoff.getMax_speed()));
                jsonObject.put("road_time", String.valueOf(taxoff.getRoad_time()));
                jsonObject.put("wait_time", String.valueOf(taxoff.getWait_time()));
                jsonObject.put("all_time", String.valueOf(taxoff.getAll_time()));
                jsonObject.put("cost", String.valueOf(taxoff.getSumCost()));
                jsonObject.put("start_cost", Utils.formatmoney.format(taxoff.getStart_cost()));
                jsonObject.put("add_cost", Utils.formatmoney.format(taxoff.getAdd_cost()));
                jsonObject.put("wait_cost", Utils.formatmoney.format(taxoff.getWait_cost()));
                jsonObject.put("road_cost", Utils.formatmoney.format(taxoff.getRoad_cost()));
                jsonObject.put("distance", Utils.formatdist.format(taxoff.getDistance()));
                jsonObject.put("tarif_id", String.valueOf(taxoff.getTarif_id()));
                jsonObject.put("tarif_cost_id", String.valueOf(taxoff.getTarif_cost_id()));
                // If the geometry is null, put removes the key and the payload has no "geometry"
                // field.
                jsonObject.put("geometry", taxoff.getGeometry());

                // The counter is incremented before posting, so it counts attempts, including ones
                // where postSIO throws.
                VarApplication.ds_track.inc_counter(String.valueOf(taxoff.getId()));
                postSIO(jsonObject);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forces state 0, which closes the open segment and any section through newTrack, then zeroes
     * the GPS time and distance counters.
     */
    public static void TAXO_Reset() {
        VarApplication.log("TAXO_Reset()");
        newTrack(0);
        gpsTime = 0;
        gpsDistance = 0;
        gpsLastTime = 0;

    }

    boolean isMoving = false;
    private ImageView btn_taxo_move;

    public void TAXO_Move() {
        // The assignment toggles isMoving inside the condition: yellow when it becomes true,
        // transparent when false.
        if (isMoving = !isMoving) {
            btn_taxo_move.setBackgroundColor(getResources().getColor(R.color.yellow));
        } else {
            btn_taxo_move.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

    }

}
