/*
 * Notifier that delivers its MessageParcelable to the given object's onMessageReceived after
 * casting it to l4.j_2.a_2; b is a no-op.
 */
package app.wearable;

public final class MessageNotifier implements p3.j_2.b_2 {

    public final MessageParcelable message;

    public MessageNotifier(MessageParcelable message) {
        this.message = message;
    }

    @Override
    public final void a(Object object) {
        ((l4.j_2.a_2) object).onMessageReceived(message);
    }

    @Override
    public final void b() {}
}
