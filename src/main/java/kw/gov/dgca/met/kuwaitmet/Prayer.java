package kw.gov.dgca.met.kuwaitmet;

/**
 * Holds one prayer's name, time and date as plain strings in public fields, which the constructor
 * sets.
 */
public class Prayer {

    public String prayerName;
    public String prayerTime;
    public String prayerDate;

    public Prayer(String prayerName, String prayerTime, String prayerDate){
        this.prayerName = prayerName;
        this.prayerTime = prayerTime;
        this.prayerDate = prayerDate;
    }

}
