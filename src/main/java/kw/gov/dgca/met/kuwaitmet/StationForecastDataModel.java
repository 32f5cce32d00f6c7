/*
 * Pairs an array of station forecasts with a forecast type string; both are set once in the
 * constructor and exposed through getters.
 */
package kw.gov.dgca.met.kuwaitmet;

public class StationForecastDataModel {
    
    private final StationForecast[] stationsForecasts;

    private final String fcastType;

    public StationForecastDataModel(StationForecast[] stationsForecasts, String fcastType) {
        // The array reference itself is stored, so later changes to the caller's array, or to the
        // one returned by the getter, are visible here.
        this.stationsForecasts = stationsForecasts;
        this.fcastType = fcastType;
    }

    public StationForecast[] getStationsForecasts() {
        return stationsForecasts;
    }

    public String getFcastType() {
        return fcastType;
    }

}
