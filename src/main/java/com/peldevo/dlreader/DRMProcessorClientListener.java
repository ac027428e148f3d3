/*
 * Declares one callback per DRM operation, and each carries that operation's error set.
 * Fulfillment and joining also hand back a URI, so a receiver checks the set before using that
 * URI.
 */
package com.peldevo.dlreader;

import android.net.Uri;

import java.util.Set;

/**
 * Receives the results of DRM operations from DRMProcessorClient. Each set holds the engine's error
 * strings and is empty on success.
 */
public interface DRMProcessorClientListener {

    void onActivationFinished(Set<String> errors);

    void onDeactivationFinished(Set<String> errors);

    /**
     * @param fulfilledItemId the URI of the fulfilled file; empty on failure
     */
    void onFulfillmentFinished(Set<String> errors, Uri fulfilledItemId);

    /**
     * @param followupItemId the URI to open to go on with the join
     */
    void onJoinAccountsFinished(Set<String> errors, Uri followupItemId);
}
