/*
 * Lets a listener implement only the callbacks it needs. Each empty body drops its errors and URI,
 * so a subclass that does not override a callback never learns of that operation's failure.
 */
package com.peldevo.dlreader;

import android.net.Uri;

import java.util.Set;

/**
 * A DRMProcessorClientListener that ignores every result; subclasses override the ones they need.
 */
public abstract class DRMProcessorClientAdapter implements DRMProcessorClientListener {

    @Override
    public void onActivationFinished(Set<String> errors) {
    }

    @Override
    public void onDeactivationFinished(Set<String> errors) {
    }

    @Override
    public void onFulfillmentFinished(Set<String> errors, Uri fulfilledItemId) {
    }

    @Override
    public void onJoinAccountsFinished(Set<String> errors, Uri followupItemId) {
    }
}
