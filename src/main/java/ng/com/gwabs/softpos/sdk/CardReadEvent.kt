/*
 * Prompts and progress states of a card read, each a singleton, so a when over them can be
 * exhaustive.
 */
package ng.com.gwabs.softpos.sdk

sealed interface CardReadEvent {
    data object PresentCard : CardReadEvent

    data object PresentCardAgain : CardReadEvent

    data object RemoveCard : CardReadEvent

    data object EnterPin : CardReadEvent

    data object Reading : CardReadEvent

    data object Sealing : CardReadEvent
}
