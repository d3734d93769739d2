/*
 * Notifier that passes its EntityUpdateData to the given object, cast to l4.a_2.a_3; b does
 * nothing.
 */
package app.wearable;

public final class EventNotifier implements p3.j_2.b_2 {
    public final EntityUpdateData holder;

    public EventNotifier(EntityUpdateData holder) {
        this.holder = holder;
    }

    @Override
    public final void a(Object object) {
        ((l4.a_2.a_3) object).a(holder);
    }

    @Override
    public final void b() {}

}
