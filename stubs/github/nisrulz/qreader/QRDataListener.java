/*
 * Stand-in for the QREader library (not served by any registry): hears each decoded QR code.
 */
package github.nisrulz.qreader;

public interface QRDataListener {
    /** Called off the UI thread with the text of each QR code found in a preview frame. */
    void onDetected(String data);
}
