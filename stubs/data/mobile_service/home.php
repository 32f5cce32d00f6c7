{
  "BG": "bg_dust",
  "ALERT_TYPE": "WARN",
  "ALERT_CAT_EN": "Dust",
  "ALERT_CAT_AR": "غبار",
  "APP_VERSION": "2.4.9"
}
