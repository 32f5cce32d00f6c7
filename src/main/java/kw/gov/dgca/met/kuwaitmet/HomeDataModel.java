/*
 * Carries four strings (background, alert type, alert category and app version), set once in the
 * constructor and returned by plain getters. The fields are final, so values never change after
 * construction, and nulls are kept as given.
 */
package kw.gov.dgca.met.kuwaitmet;

public class HomeDataModel {
    private final String background;
    private final String alert_type;
    private final String alert_cat;
    private final String app_version;

    public HomeDataModel(String background,
                           String alert_type,
                           String alert_cat,
                           String app_version) {
        this.background = background;
        this.alert_type = alert_type;
        this.alert_cat = alert_cat;
        this.app_version = app_version;
    }

    public String getBackground() { return background; }

    public String getAlertType() { return alert_type; }

    public String getAlertCat() { return alert_cat; }

    public String getAppVersion() { return app_version; }
}
