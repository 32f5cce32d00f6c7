/*
 * Holds one station's fixed details and its extreme and average records as strings, grouped as
 * current ("now"), day, month ("mth") and annual ("ann") values. Most maxima and minima in the
 * day, month and annual groups are paired with a matching date field, and a boxed Float distance
 * is carried along. The constructor only assigns each argument to its same-named field.
 */
package kw.gov.dgca.met.kuwaitmet;

public class StationExtreme{
    public String stn_num;
    public String stn_name;
    public String stn_lon;
    public String stn_lat;
    public String stn_height;
    public String stn_age;
    public String stn_type;
    public String stn_now_max_temp;
    public String stn_now_min_temp;
    public String stn_now_prcp;
    public String stn_now_prcp_total;
    /**
     * Declared among the current-value fields, but passed as the last constructor argument, after
     * distance.
     */
    public String stn_now_year;
    public String stn_day_max_temp;
    public String stn_day_max_temp_date;
    public String stn_day_min_temp;
    public String stn_day_min_temp_date;
    public String stn_day_avg_temp;
    public String stn_mth_max_temp;
    public String stn_mth_max_temp_date;
    public String stn_mth_min_temp;
    public String stn_mth_min_temp_date;
    public String stn_mth_avg_temp;
    public String stn_mth_avg_prcp;
    public String stn_mth_avg_prcp_days;
    public String stn_ann_max_temp;
    public String stn_ann_max_temp_date;
    public String stn_ann_min_temp;
    public String stn_ann_min_temp_date;
    public String stn_ann_avg_temp;
    public String stn_ann_avg_prcp;
    public String stn_ann_avg_prcp_days;
    public Float distance;

    /**
     * Callers must pass the arguments in this exact positional order, which differs from the field
     * order: distance and stn_now_year come last, while stn_now_year is declared earlier with the
     * other "now" fields. Because almost every parameter is a String, swapping two of them still
     * compiles and silently stores the values in the wrong fields.
     */
    public StationExtreme(String stn_num,String stn_name,String stn_lon,String stn_lat,String stn_height,
                    String stn_age,String stn_type,String stn_now_max_temp,String stn_now_min_temp,
                    String stn_now_prcp,String stn_now_prcp_total,String stn_day_max_temp,
                    String stn_day_max_temp_date,String stn_day_min_temp,String stn_day_min_temp_date,
                    String stn_day_avg_temp,String stn_mth_max_temp,String stn_mth_max_temp_date,
                    String stn_mth_min_temp,String stn_mth_min_temp_date,String stn_mth_avg_temp,
                    String stn_mth_avg_prcp,String stn_mth_avg_prcp_days,String stn_ann_max_temp,
                    String stn_ann_max_temp_date,String stn_ann_min_temp,String stn_ann_min_temp_date,
                    String stn_ann_avg_temp,String stn_ann_avg_prcp,String stn_ann_avg_prcp_days,
                    Float distance, String stn_now_year){
    
        this.stn_num = stn_num;
        this.stn_name = stn_name;
        this.stn_lon = stn_lon;
        this.stn_lat = stn_lat;
        this.stn_height = stn_height;
        this.stn_age = stn_age;
        this.stn_type = stn_type;

        this.stn_now_max_temp = stn_now_max_temp;
        this.stn_now_min_temp = stn_now_min_temp;
        this.stn_now_prcp = stn_now_prcp;
        this.stn_now_prcp_total = stn_now_prcp_total;
        this.stn_now_year = stn_now_year;

        this.stn_day_max_temp = stn_day_max_temp;
        this.stn_day_max_temp_date = stn_day_max_temp_date;
        this.stn_day_min_temp = stn_day_min_temp;
        this.stn_day_min_temp_date = stn_day_min_temp_date;
        this.stn_day_avg_temp = stn_day_avg_temp;

        this.stn_mth_max_temp = stn_mth_max_temp;
        this.stn_mth_max_temp_date = stn_mth_max_temp_date;
        this.stn_mth_min_temp = stn_mth_min_temp;
        this.stn_mth_min_temp_date = stn_mth_min_temp_date;
        this.stn_mth_avg_temp = stn_mth_avg_temp;
        this.stn_mth_avg_prcp = stn_mth_avg_prcp;
        this.stn_mth_avg_prcp_days = stn_mth_avg_prcp_days;

        this.stn_ann_max_temp = stn_ann_max_temp;
        this.stn_ann_max_temp_date = stn_ann_max_temp_date;
        this.stn_ann_min_temp = stn_ann_min_temp;
        this.stn_ann_min_temp_date = stn_ann_min_temp_date;
        this.stn_ann_avg_temp = stn_ann_avg_temp;
        this.stn_ann_avg_prcp = stn_ann_avg_prcp;
        this.stn_ann_avg_prcp_days = stn_ann_avg_prcp_days;

        this.distance = distance;

    } 

}
