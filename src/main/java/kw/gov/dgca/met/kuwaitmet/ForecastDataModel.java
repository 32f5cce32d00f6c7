/*
 * Holds the forecast-day array given at construction; the getter returns that same array, not a
 * copy.
 */
package kw.gov.dgca.met.kuwaitmet;

public class ForecastDataModel {
    private final ForecastDay[] fcastDays;

    public ForecastDataModel(ForecastDay[] fcastDays) {
        this.fcastDays = fcastDays;
    }

    public ForecastDay[] getFcastDays() {
        return fcastDays;
    }
}
