/*
 * Holds one station's forecast maximum and minimum temperature, as strings, under its name.
 */
package kw.gov.dgca.met.kuwaitmet;

public class StationForecast{
    public String stn_name;
    public String max_temp;
    public String min_temp;
    

    public StationForecast(String stn_name,String max_temp,String min_temp){
    
        this.stn_name = stn_name;
        this.max_temp = max_temp;
        this.min_temp = min_temp;

    } 

}
