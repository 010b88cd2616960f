/*
 * Collects battery fields through setters and renders them as one line of text for display.
 */
package rocks.itsme.cloudsync.model;

/**
 * The battery state the sync debug screen shows.
 */
public class BatteryDetails {
    private boolean acCharge;
    private float batteryLevel;
    private boolean charging;
    private boolean usbCharge;

    public void setAcCharge(boolean acCharge) {
        this.acCharge = acCharge;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setUsbCharge(boolean usbCharge) {
        this.usbCharge = usbCharge;
    }

    @Override
    public String toString() {
        // The level is printed as given, followed by %: a level of 57 prints as "level: 57.0%", so
        // the value is expected on a 0 to 100 scale rather than as a fraction.
        return "level: " + batteryLevel + "% charging: " + charging + " usb: " + usbCharge + " ac: " + acCharge;
    }
}
