/*
 * Exercises the DRMProcessorClient singleton: the activation state reported by isDeviceActivated
 * and the activation lists, and the delivery of each finish result to registered listeners.
 * Recorder logs every callback as one string, so the order and content of deliveries can be
 * compared; anonymous subclasses check state from inside a callback or unregister themselves
 * during one. Error sets print through Set.toString, so an empty set reads "[]".
 */
package com.peldevo.dlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import au.com.solretro.dlreader.AppTest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Activation records and the dispatch of DRM results to the registered listeners. */
public class DRMProcessorClientTest extends AppTest {

    private final DRMProcessorClient drm = DRMProcessorClient.getInstance();

    /** Notes each result as "kind errors [uri]". */
    private static class Recorder implements DRMProcessorClientListener {
        /**
         * Entries are in the order the callbacks arrived; their indices are what the assertions
         * check.
         */
        final List<String> heard = new ArrayList<String>();

        public void onActivationFinished(Set<String> errors) {
            heard.add("activation " + errors);
        }

        public void onDeactivationFinished(Set<String> errors) {
            heard.add("deactivation " + errors);
        }

        public void onFulfillmentFinished(Set<String> errors, Uri item) {
            heard.add("fulfilment " + errors + " " + item);
        }

        public void onJoinAccountsFinished(Set<String> errors, Uri item) {
            heard.add("join " + errors + " " + item);
        }
    }

    @Test
    public void activationRecordsFollowActivationAndDeactivation() {
        // Told of the deactivation, a listener already finds the device not activated.
        Recorder r = new Recorder() {
            @Override
            public void onDeactivationFinished(Set<String> errors) {
                // The marker is appended only if the device still counts as activated when the
                // listener is told.
                heard.add("deactivation " + errors + (drm.isDeviceActivated() ? " but still activated" : ""));
            }
        };
        drm.registerListener(r);
        assertFalse(drm.isDeviceActivated());
        // Before any activation the list is null, not empty.
        assertNull(drm.getActivations());

        // An empty username is refused with an error code and leaves the device not activated.
        drm.activateDevice("", "secret", "AdobeID");
        assertEquals("activation [E_ACTIVATION_CREDENTIALS_MISSING]", r.heard.get(0));
        assertFalse(drm.isDeviceActivated());
        assertNull(drm.getActivationsWithCredentials());

        drm.activateDevice("reader@example.com", "secret", "AdobeID");
        assertEquals("activation []", r.heard.get(1));
        assertTrue(drm.isDeviceActivated());
        assertEquals(1, drm.getActivations().size());
        assertEquals("reader@example.com", drm.getActivationsWithCredentials().get(0).getUsername());

        drm.deactivateDevice();
        assertEquals("deactivation []", r.heard.get(2));
        assertFalse(drm.isDeviceActivated());
        assertNull(drm.getActivations());
        // Activating joined accounts requires an activated device and otherwise reports that error
        // to the listeners.
        drm.activateJoinedAccounts();
        assertEquals("activation [E_DEVICE_NOT_ACTIVATED]", r.heard.get(3));
    }

    @Test
    public void resultsReachEveryListenerWithoutNullErrorSets() throws Exception {
        Recorder stays = new Recorder();
        assertTrue(drm.registerListener(stays));
        // Registering the same listener twice returns false the second time.
        assertFalse(drm.registerListener(stays));
        // Two listeners leave in their callback, so one of them is not the last one called.
        List<Recorder> leaving = new ArrayList<Recorder>();
        // With two listeners removing themselves during dispatch, the remaining listeners must
        // each still be called exactly once.
        for (int i = 0; i < 2; i++) {
            leaving.add(new Recorder() {
                @Override
                public void onActivationFinished(Set<String> errors) {
                    super.onActivationFinished(errors);
                    drm.unregisterListener(this);
                }
            });
            drm.registerListener(leaving.get(i));
        }
        // A null error set reaches listeners as an empty set; the second call reaches only stays,
        // since the others have left.
        drm.finishActivation(null);
        drm.finishActivation(Collections.singleton("W_AGAIN"));
        for (Recorder r : leaving) {
            assertEquals(Collections.singletonList("activation []"), r.heard);
        }
        assertEquals("activation [W_AGAIN]", stays.heard.get(1));

        Uri item = Uri.parse("content://x/books/3");
        drm.finishDeactivation(null);
        drm.finishFulfillment(null, item);
        drm.finishJoinAccounts(null, item);
        assertEquals("deactivation []", stays.heard.get(2));
        assertEquals("fulfilment [] " + item, stays.heard.get(3));
        assertEquals("join [] " + item, stays.heard.get(4));

        // The engine's licence server refuses; the item and the fulfilling flag stay for the caller.
        File acsm = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.acsm");
        acsm.createNewFile();
        drm.fulfillItem(item, acsm.getAbsolutePath());
        // The refusal is delivered with Uri.EMPTY rather than the item.
        assertEquals("fulfilment [E_FULFILLMENT_REFUSED] " + Uri.EMPTY, stays.heard.get(5));
        assertTrue(drm.isFulfilling());
        assertEquals(item, drm.getFulfillmentId());
        // The log size checked below shows this second call adds no entry.
        drm.fulfillItem(item, acsm.getAbsolutePath() + ".gone");
        drm.joinAccounts("reader@example.com", "http://operator", "Join");
        assertEquals("join [E_JOIN_ACCOUNTS_REFUSED] " + Uri.EMPTY, stays.heard.get(6));
        assertEquals(7, stays.heard.size());
        // A null user is refused by throwing, not through a listener result.
        assertThrows(IllegalArgumentException.class, () -> drm.joinAccounts(null, "http://operator", "Join"));
        drm.unregisterListener(stays);
    }
}
