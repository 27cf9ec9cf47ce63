/*
 * What SoftPosEngine.readCardFlow emits: each prompt of the read, then its result last.
 */
package ng.com.gwabs.softpos.sdk

sealed interface CardReadUpdate {
    data class Event(val event: CardReadEvent) : CardReadUpdate

    data class Completed(val result: CardReadResult) : CardReadUpdate
}
