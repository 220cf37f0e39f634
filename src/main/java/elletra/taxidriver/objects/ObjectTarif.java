/*
 * Holds one fare row: its name, ids, boarding cost, free distance, per-km cost and waiting cost,
 * set and read through plain accessors. It also turns that row into display strings for lists and
 * price estimates. The estimate methods read the "distance" field of the shared
 * VarApplication.lastOrder, plus the currency and temporary_cost settings from
 * VarApplication.ds_main_settings. Their output therefore changes with the current order and
 * settings, not only with this object's fields. Pricing charges the boarding cost for any trip up
 * to free_km, and km_cost for each km beyond it.
 */
package elletra.taxidriver.objects;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

public class ObjectTarif {
    //таблица с тарифами
    private String name = "";
    private int city_id=0;
    private int type_id =0;
    private int position=0;
    private long id;
    /**
     * Distance in km covered by posadka_cost; it is subtracted from the order distance before
     * km_cost applies.
     */
    private double free_km=0;
    private int free_wait_time=0;
    private double km_cost=0;
    private int min_speed=0;
    /**
     * Base price for any trip up to free_km; it is also the "от" starting price shown when there
     * is no distance.
     */
    private double posadka_cost=0;
    private double wait_time_cost=0;
    private int def=0;
    private int tarif_id =0;
    /**
     * Selects the icon in getImageResource.
     */
    private int group_id =0;
    private int zagorod =0;

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public int getType_id() {
        return type_id;
    }

    public void setType_id(int type_id) {
        this.type_id = type_id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDef() {
        return def;
    }

    public void setDef(int def) {
        this.def = def;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }



    public double getFree_km() {
        return free_km;
    }

    public void setFree_km(double free_km) {
        this.free_km = free_km;
    }

    public int getFree_wait_time() {
        return free_wait_time;
    }

    public void setFree_wait_time(int free_wait_time) {
        this.free_wait_time = free_wait_time;
    }

    public double getKm_cost() {
        return km_cost;
    }

    public void setKm_cost(double km_cost) {
        this.km_cost = km_cost;
    }

    public int getMin_speed() {
        return min_speed;
    }

    public void setMin_speed(int min_speed) {
        this.min_speed = min_speed;
    }

    public double getPosadka_cost() {
        return posadka_cost;
    }

    public void setPosadka_cost(double posadka_cost) {
        this.posadka_cost = posadka_cost;
    }

    public double getWait_time_cost() {
        return wait_time_cost;
    }

    public void setWait_time_cost(double wait_time_cost) {
        this.wait_time_cost = wait_time_cost;
    }

    public int getTarif_id() {
        return tarif_id;
    }

    public void setTarif_id(int tarif_id) {
        this.tarif_id = tarif_id;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getZagorod() {
        return zagorod;
    }

    public void setZagorod(int zagorod) {
        this.zagorod = zagorod;
    }

    /**
     * Returns only the name, so any view that shows the tariff through toString displays just its
     * name.
     */
    @Override
    public String toString() {
        //для списка всех тарифов
        return this.name;
    }
    /**
     * Each part is added only when its value is positive. The result always ends with a line
     * break, because a zero waiting cost still appends "\n". With km_cost above zero and no
     * waiting cost, it ends with two line breaks.
     */
    public String toStringTarifAll(){
        String displayText="";
        if (this.free_km>0)
            displayText=displayText+"Более "+Utils.formatdist_short.format(this.free_km)+" км ";
        if (this.km_cost>0)
            displayText=displayText+" "+Utils.formatmoney.format(this.km_cost)+" "+VarApplication.ds_main_settings.getConf("currency","")+" за каждый км\n";
        if (this.wait_time_cost>0)
            displayText=displayText+"Простой "+ Utils.formatmoney.format(this.wait_time_cost)+" "+VarApplication.ds_main_settings.getConf("currency", "")+" за минуту\n";
        else
            displayText=displayText+"\n";

        return displayText;
    }
    public String toStringTarifShort(){
        // free_km is concatenated as a raw double, so 3 prints as "3.0". The boarding cost is
        // rounded to a whole number, while km_cost goes through formatmoney.
        return "До "+this.free_km+" км - "+Math.round(this.posadka_cost)+" "+VarApplication.ds_main_settings.getConf("currency","")+". След. км - "+Utils.formatmoney.format(this.km_cost)+" "+VarApplication.ds_main_settings.getConf("currency", "");
    }
    public String toStringDistance(){

        if (VarApplication.lastOrder!=null){
            // The distance is stored as text and may use a decimal comma, so "12,5" becomes "12.5"
            // before parsing. A non-numeric value makes Float.valueOf throw NumberFormatException.
            float filled_distance  = Float.valueOf(VarApplication.lastOrder.get_data("distance","0").replace(",","."));
            if (filled_distance>0){
                return Utils.formatdist_short.format(filled_distance)+" км";
            }else{
                return "";
            }
        }else{
            return "";
        }

    }
    /**
     * Example: posadka_cost 100, free_km 3, km_cost 20 and distance 5 give 100 + 20 × (5 − 3) =
     * 140. A distance of 2 gives 100. No currency is appended to the result.
     */
    public String toStringCost(){
        if (VarApplication.lastOrder!=null){
            float filled_distance  = Float.parseFloat(VarApplication.lastOrder.get_data("distance","0").replace(",","."));
            double filled_price = 0;
            if (filled_distance>this.free_km){
                filled_price=this.posadka_cost+this.km_cost*(filled_distance-this.free_km);
            }else{
                filled_price=this.posadka_cost;
            }
            // Both checks are needed: without a distance the boarding cost alone is positive, so
            // requiring distance > 0 keeps "0" until a distance is entered.
            if (filled_price>0 && filled_distance>0){
                return Utils.formatshortmoney.format(filled_price);
            }else{
                return "0";
            }
        }else{
            return "0";
        }

    }

    /**
     * Uses the same formula as toStringCost, then picks a prefix. A positive distance gets "~"
     * only when the temporary_cost setting is 1, and no prefix otherwise. A zero distance gets "от
     * ".
     */
    public String toStringTarifFrom(){

        if (VarApplication.lastOrder!=null){
            float filled_distance  = Float.valueOf(VarApplication.lastOrder.get_data("distance","0").replace(",","."));
            double filled_price = 0;
            if (filled_distance>this.free_km){
                filled_price=this.posadka_cost+this.km_cost*(filled_distance-this.free_km);
            }else{
                filled_price=this.posadka_cost;
            }
            if (filled_price>0){
                return (((filled_distance>0)?(VarApplication.ds_main_settings.getConf("temporary_cost",0)==1?"~":""):"от ")+Utils.formatshortmoney.format(filled_price)+" "+VarApplication.ds_main_settings.getConf("currency",""));
            }
        }
        // Reached when there is no order or the computed price is not positive. It uses
        // formatmoney, while the estimate above uses formatshortmoney.
        return "от "+Utils.formatmoney.format(this.posadka_cost)+" "+VarApplication.ds_main_settings.getConf("currency","");


    }


    public int getImageResource(){
        //icon_id =0 no_photo
        //icon_id =1 b-class
        //icon_id =2 a-class
        //icon_id =3 suv
        //icon_id =4 van
        //icon_id =5 s-class
        //icon_id =6 a1_class
        //icon_id =7 towning
        //icon_id =8 cargo
        int ImageResource = R.drawable.nophoto;
        // Any group_id outside 1–8, including the default 0, keeps the nophoto drawable.
        switch (this.group_id){
            case 1:
                ImageResource = R.drawable.b_class;
                break;
            case 2:
                ImageResource = R.drawable.a_class;
                break;
            case 3:
                ImageResource = R.drawable.suv_class;
                break;
            case 4:
                ImageResource = R.drawable.van;
                break;
            case 5:
                ImageResource = R.drawable.s_class;
                break;
            case 6:
                ImageResource = R.drawable.a1_class;
                break;
            case 7:
                ImageResource = R.drawable.towning;
                break;
            case 8:
                ImageResource = R.drawable.delivery_car;
                break;
        }
        return ImageResource;
    }


    /**
     * Returns empty text when the boarding cost is zero or negative, so no "от 0" line is shown.
     */
    public String toCostString(){
        if (this.posadka_cost>0)
            return "от "+ Utils.formatmoney.format(this.posadka_cost)+" "+VarApplication.ds_main_settings.getConf("currency","")+"\n";
        else
            return "";
    }
    /**
     * Produces exactly the same text as toCostString.
     */
    public String toDebugString(){
        if (this.posadka_cost>0){
            return "от "+Utils.formatmoney.format(this.posadka_cost)+" "+VarApplication.ds_main_settings.getConf("currency","")+"\n";
        }else{
            return "";
        }

    }

}
