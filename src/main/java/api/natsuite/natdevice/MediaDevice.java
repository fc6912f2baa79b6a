/*
 * Minimal contract for capture devices: an identifier, a running state and stop.
 */
package api.natsuite.natdevice;

public interface MediaDevice {

    public String uniqueID ();

    public boolean running ();

    public void stopRunning ();

}
