package kw.gov.dgca.met.kuwaitmet;

/**
 * Wraps the parsed days. Marine treats index 0 as the first day and needs at least one.
 */
public class MarineDataModel {
    private final MarineDay[] marineDays;

    // Initializes the model with the given marine days
    public MarineDataModel(MarineDay[] days){
        this.marineDays = days;
    }

    /**
     * Get the MarineDays value
     *
     * @return Marine Days Object
     */
    public MarineDay[] getMarineDays() {
        return marineDays;
    }
}
