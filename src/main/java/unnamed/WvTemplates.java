/*
 * Holds WV-CSP 1.2 XML fragments and settings for building requests. Each template array holds the
 * fixed text around values that go between consecutive pieces.
 */
package unnamed;

public final class WvTemplates {

    public static String version = "12";

    /**
     * Read from property "parserSizeInKB", default 15.
     */
    public static int parserSizeInKb = Config.getIntProperty(
            "parserSizeInKB", 15);

    /**
     * Session ID goes between pieces 0 and 1, transaction ID between 1 and 2, transaction content
     * between 2 and 3.
     */
    public static final String[] sessionTemplate = { "<WV-CSP-Message xmlns=\"http://www.openmobilealliance.org/DTD/WV-CSP1.2\"><Session><SessionDescriptor><SessionType>Inband</SessionType><SessionID>",
            "</SessionID></SessionDescriptor><Transaction><TransactionDescriptor><TransactionMode>Request</TransactionMode><TransactionID>",
            "</TransactionID></TransactionDescriptor><TransactionContent xmlns=\"http://www.openmobilealliance.org/DTD/WVTRC1.2\">",
            "</TransactionContent></Transaction></Session></WV-CSP-Message>" };

    /**
     * The user ID goes between the two pieces.
     */
    public static final String[] presenceTemplate = { "<GetPresence-Request><User><UserID>",
            "</UserID></User><PresenceSubList xmlns=\"http://www.openmobilealliance.org/DTD/WV-PA1.2\"><ContactInfo/><Alias/><StatusContent/></PresenceSubList></GetPresence-Request>" };

    public static char delimiter = 2;

    private WvTemplates() {

    }

}
