package kw.gov.dgca.met.kuwaitmet;

/**
 * Pairs an array of Prayer entries with a hijriDate string; both fields are final, and the getters
 * return the same references the constructor received.
 */
public class PrayerDataModel {

    private final Prayer[] prayers;
    private final String hijriDate;

    public  PrayerDataModel(Prayer[] prayers, String hijriDate){
        this.prayers = prayers;
        this.hijriDate = hijriDate;
    }

    public Prayer[] getPrayers() {
        return prayers;
    }

    public String getHijriDate() {
        return hijriDate;
    }
}
