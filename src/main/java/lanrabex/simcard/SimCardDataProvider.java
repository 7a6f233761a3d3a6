/*
 * Source of a SimCardDataList; implementations decide how the cards are gathered.
 */
package lanrabex.simcard;

public interface SimCardDataProvider {
    SimCardDataList getSimCardData();
}
