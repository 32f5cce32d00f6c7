/*
 * Wraps an array of station extreme records; the same array reference is stored and returned by
 * getStns.
 */
package kw.gov.dgca.met.kuwaitmet;

public class StationsExtremeDataModel {
    
    private final StationExtreme[] stations;

    public StationsExtremeDataModel(StationExtreme[] stations) {
        this.stations = stations;
    }

    public StationExtreme[] getStns() {
        return stations;
    }
    

}
