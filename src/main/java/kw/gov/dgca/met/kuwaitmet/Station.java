/*
 * Holds one station's observation readings as strings, together with a boxed Float distance, and
 * the constructor copies each argument into the field of the same name.
 */
package kw.gov.dgca.met.kuwaitmet;

public class Station {
    public String stn_num;
    public String stn_name;
    public String stn_wnd_dir;
    public String stn_wnd_spd;
    public String stn_lon;
    public String stn_lat;
    public String stn_obs_time;
    public String stn_air_temp;
    public String stn_flike_temp;
    public String stn_grass_temp;
    public String stn_humidity;
    public String stn_prcp;
    public String stn_vis;
    public String stn_press;
    /**
     * A boxed Float, unlike the other fields, so it can hold null as well as a number.
     */
    public Float distance;
    public String stn_last_update;
    

    /**
     * Arguments are positional; distance comes before stn_last_update, matching the field order.
     */
    public Station(String stn_num,String stn_name,String stn_wnd_dir,String stn_wnd_spd,String stn_lon,
                    String stn_lat,String stn_obs_time,String stn_air_temp,String stn_flike_temp,
                    String stn_grass_temp,String stn_humidity,String stn_prcp,String stn_vis,
                    String stn_press, Float distance, String stn_last_update){
    
        this.stn_num = stn_num;
        this.stn_name = stn_name;
        this.stn_wnd_dir = stn_wnd_dir;
        this.stn_wnd_spd = stn_wnd_spd;
        this.stn_lon = stn_lon;
        this.stn_lat = stn_lat;
        this.stn_obs_time = stn_obs_time;
        this.stn_air_temp = stn_air_temp;
        this.stn_flike_temp = stn_flike_temp;
        this.stn_grass_temp = stn_grass_temp;
        this.stn_humidity = stn_humidity;
        this.stn_prcp = stn_prcp;
        this.stn_vis = stn_vis;
        this.stn_press = stn_press;
        this.distance = distance;
        this.stn_last_update = stn_last_update;

    } 

}
