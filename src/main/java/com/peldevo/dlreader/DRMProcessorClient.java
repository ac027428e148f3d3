package com.peldevo.dlreader;

import android.net.Uri;

import com.peldevo.dlreader.jni.RMActivationRecord;
import com.peldevo.dlreader.jni.RMDRMProcessorClient;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton wrapper of RMDRMProcessorClient which notifies registered listeners of
 * the completion of activation, deactivation, fulfillment and joining operations
 */
public final class DRMProcessorClient
{
    /**
     * Private static final String tag, kept for log messages from this class.
     */
    private static final String TAG = "DL Reader [DRMProcessorClient]";

    /**
     * Created on the first getInstance() call. Every later call returns this same object.
     */
    private static DRMProcessorClient instance;

    private RMDRMProcessorClient client;

    /**
     * These are either null or non-empty, never an empty list, so callers test for null rather
     * than isEmpty().
     */
    private List<RMActivationRecord> activations = null;
    private List<RMActivationRecord> activationsWithCredentials = null;

    /**
     * Set by fulfillItem() and changed afterwards only through setFulfilling(). The finish
     * callbacks never clear it.
     */
    private boolean fulfilling = false;
    private boolean displayError = false;
    private Uri fulfillmentItemId;

    /**
     * A HashSet, so registering the same listener twice keeps one entry and registerListener()
     * returns false. Notification order is unspecified.
     */
    private Set<DRMProcessorClientListener> listeners = new HashSet<>();

    /**
     * Private constructor for singleton instance
     */
    private DRMProcessorClient()
    {
        client = new RMDRMProcessorClient();
    }

    /**
     * Get singleton instance
     *
     * @return Singleton instance of DRMProcessorClient
     */
    public static DRMProcessorClient getInstance()
    {
        if(instance == null)
        {
            instance = new DRMProcessorClient();
        }

        return instance;
    }

    /**
     * Singleton class restriction which prevents cloning
     *
     * @return Never returns
     * @throws CloneNotSupportedException always
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * Register a new listener to receive callbacks for DRM operations events
     *
     * @param listener Instance of the listener
     * @return True if the listener was added
     */
    public boolean registerListener(final DRMProcessorClientListener listener)
    {
        return listeners.add(listener);
    }

    /**
     * Unregister a listener to stop receive callbacks for DRM operations events
     *
     * @param listener Instance of the listener
     * @return True if the listener was removed
     */
    public boolean unregisterListener(final DRMProcessorClientListener listener)
    {
        return listeners.remove(listener);
    }

    /**
     * Activates device with the provided credentials
     *
     * @param username Username to activate with
     * @param password Password to activate with
     * @param authProvider Authentication provider to activate with
     */
    public void activateDevice(final String username, final String password, final String authProvider)
    {
        client.activateDevice(username, password, authProvider, client);
        // Records are read right away, then read again in finishActivation() when the result
        // arrives.
        updateActivationRecords();
    }

    /**
     * Activates the joined accounts
     */
    public void activateJoinedAccounts()
    {
        client.activateJoinedAccounts(client);
    }


    /**
     * Joins an account for an operator URL.
     *
     * @param username    The target account to join credentials with.
     * @param operatorURL The operator URL.
     * @param title       The title of the join operation.
     */
    public void joinAccounts(final String username, final String operatorURL, final String title) throws IllegalArgumentException
    {
        // All three arguments are required. A null argument throws before the client is called.
        if(username == null || operatorURL == null || title == null)
        {
            throw new IllegalArgumentException("Arguments for joinAccounts() must be non-null.");
        }
        client.joinAccounts(username, operatorURL, title, client);
    }

    /**
     * Deactivates the device and refreshes the activation records.
     */
    public void deactivateDevice()
    {
        client.deactivateDevice(client);
        updateActivationRecords();
    }

    /**
     * Queries the client for activation records, creates filtered list of those with credentials
     */
    public void updateActivationRecords()
    {
        RMActivationRecord[] activationsArray = client.getListOfActivations();


        // No records means both lists become null, which makes isDeviceActivated() return false.
        if(activationsArray == null || activationsArray.length == 0)
        {
            activations = null;
            activationsWithCredentials = null;
        }
        else
        {
            // Sized for the worst case where every record has credentials. index counts the slots
            // actually filled.
            RMActivationRecord[] activationsWithCredentialsArray = new RMActivationRecord[activationsArray.length];
            int index = 0;

            for(int i = 0; i < activationsArray.length; ++i)
            {
                if(activationsArray[i].getHasCredentials())
                {
                    activationsWithCredentialsArray[index] = activationsArray[i];
                    ++index;
                }
            }

            // Arrays.asList gives a fixed-size list over the array, so add() and remove() on it
            // throw UnsupportedOperationException.
            activations = Arrays.asList(activationsArray);

            // Activations without any credentials give a non-null activations list but a null
            // credentials list.
            if(index != 0)
            {
                // Only the filled part of the array, without trailing empty slots
                activationsWithCredentials = Arrays.asList(Arrays.copyOf(activationsWithCredentialsArray, index));
            }
            else
            {
                activationsWithCredentials = null;
            }
        }
    }

    /**
     * Returns the current list of activations
     *
     * @return A list of the RMActivationRecord objects, or null if none are found
     * @sa RMActivationRecord
     */
    public List<RMActivationRecord> getActivations()
    {
        return activations;
    }

    /**
     * Returns the activations which contain authentication credentials that can be used for fulfillment
     *
     * @return A list of the RMActivationRecord objects with credentials, or null if none are found
     */
    public List<RMActivationRecord> getActivationsWithCredentials()
    {
        return activationsWithCredentials;
    }

    /**
     * Determines whether the device is activated and can be used for fulfillment
     *
     * @return True if the device is activated, false otherwise
     */
    public boolean isDeviceActivated()
    {
        // True only when the last refresh found at least one record with credentials.
        return activationsWithCredentials != null;
    }

    /**
     * Fulfills the ACSM file at the given path.
     *
     * @param itemId The id of the item being fulfilled
     * @param path The absolute system path to an ACSM file
     */
    public void fulfillItem(final Uri itemId, final String path)
    {
        // The id and the flag are set before the existence check, so they are set even when no
        // fulfillment is started.
        setFulfillmentItemId(itemId);
        setFulfilling(true);
        final File file = new File(path);
        if(file.exists())
        {
            client.fulfillBook("file://" + path, client);
        }
    }

    /**
     * Gets the item id of the item currently being fulfilled
     *
     * @return The id of the item currently being fulfilled
     */
    public Uri getFulfillmentId()
    {
        return fulfillmentItemId;
    }

    /**
     * Updates the item id of the item currently being fulfilled
     *
     * @param itemId The item id of the ACSM file currently being fulfilled
     */
    private void setFulfillmentItemId(final Uri itemId)
    {
        fulfillmentItemId = itemId;
    }

    /**
     * Updates the value storing whether the device is currently being fulfilling an item
     *
     * @param fulfilling Whether an item is currently being fulfilled
     */
    public void setFulfilling(final boolean fulfilling)
    {
        this.fulfilling = fulfilling;
    }

    /**
     * Returns the value storing whether the device is currently fulfilling an item
     *
     * @return Whether an item is currently being fulfilled
     */
    public boolean isFulfilling()
    {
        return fulfilling;
    }

    /**
     * Determines whether a DRM operation error should currently by displayed.
     *
     * @return True if a DRM operation error should currently be displayed
     */
    public boolean shouldDisplayError()
    {
        return displayError;
    }

    /**
     * Sets a value indicating whether a DRM operation error should be displayed.
     *
     * @param errorDisplayed The new value for displaying DRM operation errors
     */
    public void setDisplayError(final boolean errorDisplayed)
    {
        this.displayError = errorDisplayed;
    }

    /**
     * Notifies any registered listeners onActivationFinished() with the result of the recent activation
     *
     * @param errorStrings A set of any error strings which resulted from the activation
     */
    public void finishActivation(final Set<String> errorStrings)
    {
        // Refreshed before notifying, so listeners that call getActivations() see the result of
        // this activation.
        updateActivationRecords();

        Set<String> strings = errorStrings;
        // A null set is replaced by an empty one, so listeners never receive null.
        if(strings == null)
        {
            strings = new HashSet<>();
        }

        if(!listeners.isEmpty())
        {
            // Iterating a copy lets a listener unregister itself inside its callback without a
            // ConcurrentModificationException.
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<>(listeners);
            Iterator<DRMProcessorClientListener> it = listenersCopy.iterator();
            while(it.hasNext())
            {
                DRMProcessorClientListener listener = it.next();
                listener.onActivationFinished(strings);
            }
        }
    }

    /**
     * Notifies any registered listeners onDeactivationFinished() with the result of the recent deactivation
     *
     * @param errorStrings A set of any error strings which resulted from the deactivation
     */
    public void finishDeactivation(final Set<String> errorStrings)
    {
        // Refreshed before notifying, as in finishActivation(), because the deactivation may
        // finish after deactivateDevice() has read the records.
        updateActivationRecords();

        Set<String> strings = errorStrings;
        if(strings == null)
        {
            strings = new HashSet<>();
        }

        if(!listeners.isEmpty())
        {
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<>(listeners);
            Iterator<DRMProcessorClientListener> it = listenersCopy.iterator();
            while(it.hasNext())
            {
                DRMProcessorClientListener listener = it.next();
                listener.onDeactivationFinished(strings);
            }
        }
    }

    /**
     * Notifies any registered listeners onFulfillmentFinished() with the result of the recent fulfillment
     *
     * @param errorStrings A set of any error strings which resulted from the fulfillment
     * @param fulfilledItemId The id of the item which was fulfilled
     */
    public void finishFulfillment(final Set<String> errorStrings, final Uri fulfilledItemId)
    {
        Set<String> strings = errorStrings;
        if(strings == null)
        {
            strings = new HashSet<>();
        }

        if(!listeners.isEmpty())
        {
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<>(listeners);
            Iterator<DRMProcessorClientListener> it = listenersCopy.iterator();
            while(it.hasNext())
            {
                DRMProcessorClientListener listener = it.next();
                // fulfilledItemId is passed on as given and is not compared with
                // getFulfillmentId(). The fulfilling flag is left unchanged.
                listener.onFulfillmentFinished(strings, fulfilledItemId);
            }
        }
    }

    /**
     * Notifies any registered listeners onJoinAccountsFinished() with the result of the recent account join operation
     *
     * @param errorStrings  A set of any error strings which resulted from the account join
     * @param followupItemId The follow-up URI passed on to the listeners
     */
    public void finishJoinAccounts(final Set<String> errorStrings, final Uri followupItemId)
    {
        Set<String> strings = errorStrings;
        if(strings == null)
        {
            strings = new HashSet<>();
        }

        if(!listeners.isEmpty())
        {
            Set<DRMProcessorClientListener> listenersCopy = new HashSet<>(listeners);
            Iterator<DRMProcessorClientListener> it = listenersCopy.iterator();
            while(it.hasNext())
            {
                DRMProcessorClientListener listener = it.next();
                listener.onJoinAccountsFinished(strings, followupItemId);
            }
        }
    }

    /**
     * Returns the signed challenge for the user and challenge parameters
     *
     * @param user      The user identifier
     * @param challenge The challenge from another device
     * @return The challenge signed by this device
     */
    public byte[] signChallenge(final String user, final String challenge)
    {
        return client.signChallenge(user, challenge);
    }

    /**
     * Returns the device fingerprint
     *
     * @return The fingerprint for the device
     */
    public byte[] getDeviceFingerprint()
    {
        return client.getDeviceFingerprint();
    }
}
