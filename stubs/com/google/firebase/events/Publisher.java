// Stand-in for com.google.firebase.events.Publisher (firebase-components): the side of an event bus that
// events are posted to. The project's bus posts through its own post(Event) method, so this declares no member.
package com.google.firebase.events;

public interface Publisher {
}
