/*
 * Action result that carries a declination, which stays null until setDeclination is called.
 */
package tech.brisavik.sdk.v5;

public class PCDeclinationResult extends PCActionResult {
    protected PCDeclination declination;

    public PCDeclination getDeclination() {
        return declination;
    }

    public void setDeclination(PCDeclination declination) {
        this.declination = declination;
    }
}
