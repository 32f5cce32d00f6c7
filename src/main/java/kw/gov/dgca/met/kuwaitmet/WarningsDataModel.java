/*
 * Holds one warning or watch parsed from the warnings service. Its thirteen public String fields
 * are set by the constructor, in parameter order, and the Warnings screen reads them directly.
 */
package kw.gov.dgca.met.kuwaitmet;

// Warnings/Watch Data Model
public class WarningsDataModel
{
    /**
     * warn_type is compared with "NONE" (no warning) and "WATCH"; any other value is shown as a
     * warning. warn_icon is looked up as a drawable resource name.
     */
    public String warn_type, warn_icon, warn_num, warn_start_time, warn_end_time, warn_issue_time, warn_length, warn_cat;
    public String warn_content, warn_status, warn_severity, warn_prob, warn_urgency;

    // Constructor
    public WarningsDataModel(String warn_type, String warn_icon, String warn_num, String warn_start_time, String warn_end_time, String warn_issue_time, String warn_length, String warn_cat, String warn_content, String warn_status, String warn_severity, String warn_prob, String warn_urgency)
    {
        this.warn_type = warn_type;
        this.warn_icon = warn_icon;
        this.warn_num = warn_num;
        this.warn_start_time = warn_start_time;
        this.warn_end_time = warn_end_time;
        this.warn_issue_time = warn_issue_time;
        this.warn_length = warn_length;
        this.warn_cat = warn_cat;
        this.warn_content = warn_content;
        this.warn_status = warn_status;
        this.warn_severity = warn_severity;
        this.warn_prob = warn_prob;
        this.warn_urgency = warn_urgency;
    }
}
