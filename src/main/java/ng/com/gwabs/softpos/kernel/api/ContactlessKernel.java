package ng.com.gwabs.softpos.kernel.api;

import ng.com.gwabs.softpos.kernel.transport.CardTransport;
import ng.com.gwabs.softpos.kernel.transport.CardTransportException;

/**
 * A scheme kernel (Mastercard / Visa / Verve-closed-loop / Afrigo-closed-loop): a state machine over a
 * {@link CardTransport} that outputs a {@link KernelOutcome}.
 *
 * <p>A kernel is given a live {@link CardTransport} already bound to the selected
 * contactless application and the {@link KernelActivation} (candidate AID configuration,
 * FCI, transaction context, pre-processing indicators).
 */
public interface ContactlessKernel {

  /** Which scheme kernel this is. */
  KernelId id();

  /**
   * Run the kernel over the already-selected application.
   *
   * @param card contactless transport, already bound to the candidate application
   * @param activation the dispatcher's computed inputs for this tap
   * @return the kernel outcome
   * @throws CardTransportException if the reader link fails mid-flow
   */
  KernelOutcome process(CardTransport card, KernelActivation activation)
      throws CardTransportException;
}
