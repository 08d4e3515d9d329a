/*
 * Default connection callbacks that print a console line when the connection registers, closes or
 * the service stops.
 */
package tech.ixdevel;

public abstract class BaseConnectionListener {
    public void onRegistry(){
        System.out.println("connected!");
    }
    public void onClosed(){
        System.out.println("connection closed!");
    }
    public void onStopped(){
        System.out.println("service stopped!");
    }
}
