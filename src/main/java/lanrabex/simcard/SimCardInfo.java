/*
 * Plain mutable record of one SIM card's identifiers and operator details, read field by field by
 * SimCardDataList.
 */
package lanrabex.simcard;

public final class SimCardInfo {
    public String imei;
    public String imsi;
    public String networkOperatorNames;
    public String simCountryIso;
    public String simOperatorNames;
    public String simOperators;
    public String simPhoneNumber;
    public String simState;
    public String subscriberId;

    /**
     * Prints subscriberId, imsi, imei, country, phone number and state unhashed; the three
     * operator fields are left out.
     */
    @Override
    public final String toString() {
        return "SimCardData{" +
                "subscriberId='" + subscriberId + '\'' +
                ", imsi='" + imsi + '\'' +
                ", imei='" + imei + '\'' +
                ", simCountryIso='" + simCountryIso + '\'' +
                ", simPhoneNumber='" + simPhoneNumber + '\'' +
                ", simState='" + simState + '\'' +
                '}';
    }
}
