/*
 * Receives CardReadEvent prompts through onEvent and the final CardReadResult through onResult.
 */
package ng.com.gwabs.softpos.sdk

interface CardReadListener {
    fun onEvent(event: CardReadEvent)

    fun onResult(result: CardReadResult)
}
