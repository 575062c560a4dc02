/*
 * Broadcasts attachment events to registered listeners synchronously on the publisher's thread;
 * the copy-on-write set permits removal during delivery and ignores duplicate registrations.
 */
package com.norrovel.android.brain

import java.util.concurrent.CopyOnWriteArraySet

object VoiceCallAttachmentEvents {
    private val listeners = CopyOnWriteArraySet<(VoiceCallAttachmentEvent) -> Unit>()
    fun addListener(listener: (VoiceCallAttachmentEvent) -> Unit) { listeners.add(listener) }
    fun removeListener(listener: (VoiceCallAttachmentEvent) -> Unit) { listeners.remove(listener) }
    fun publish(event: VoiceCallAttachmentEvent) { listeners.forEach { it(event) } }
}
