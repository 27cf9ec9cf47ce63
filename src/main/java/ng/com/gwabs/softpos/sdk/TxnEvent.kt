/*
 * Prompts and stages reported while a card transaction runs, each a singleton that carries no
 * data.
 */
package ng.com.gwabs.softpos.sdk

sealed interface TxnEvent {
    data object PresentCard : TxnEvent
    data object PresentCardAgain : TxnEvent
    data object Reading : TxnEvent
    data object RemoveCard : TxnEvent
    data object Processing : TxnEvent
    data object EnterPin : TxnEvent
}
