/*
 * Bundles station observations with the index of the nearest one, fixed at construction.
 */
package kw.gov.dgca.met.kuwaitmet;

public class StationsDataModel {
    
    private final Station[] stations;

    /**
     * An index into the stations array; the constructor does not check that it lies within the
     * array bounds.
     */
    private final int nearestStnIndex;

    public StationsDataModel(Station[] stations, int nearestStnIndex) {
        this.stations = stations;
        this.nearestStnIndex = nearestStnIndex;
    }

    public Station[] getStns() {
        return stations;
    }

    public int getNearestStnIndex() {
        return nearestStnIndex;
    }
    

}
