package com.qualara.ac.acpmml.common;

/**
 * The PMML Header element: copyright, description, the Application that produced the model and
 * the Timestamp. Every value may be null when the PMML does not carry it.
 */
public class Header {
    private String copyright;
    private String description;
    private String appName;
    private String appVersion;
    private String timestamp;

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the name attribute of the Application element
     */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * @return the version attribute of the Application element
     */
    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * @return the text of the Timestamp element
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "Header [copyright=" + copyright + ", description=" + description + ", appName=" + appName
                + ", appVersion=" + appVersion + ", timestamp=" + timestamp + "]";
    }
}
