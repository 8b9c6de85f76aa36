/*
 * A Message whose body is shown starting from its creation time.
 */
package tv.evtaro.android;

class ReceptionMessage extends Message {
    public ReceptionMessage(String body) {
        this.body = body;
        show_instant_ms = System.currentTimeMillis();
    }
}
