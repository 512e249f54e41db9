package com.cyvenor.ads.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.BaseFragmentActivityDonuta;

import com.cyvenor.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports offer taps and their install status.
 */
public class TapReporter {
    protected static final String NOTIFY_TAG = "_Notify";


    private static TapReporter instance = null;

    private static Object lock = new Object();

    private static boolean running = false;

    /**
     * The background thread last started. An older one ends at its next check.
     */
    private static Thread worker = null;

    /**
     * -1 while idle. During a confirm pass it holds the queue size at the start of that pass.
     */
    private int pendingCount;

    private final Object pendingLock = new Object();

    private final Queue<Offer> offerHistory;

    private long lastConfirmTime;

    private TapReporter() {
        offerHistory = new ConcurrentLinkedQueue<Offer>();
        // 0 so the first confirm pass is not throttled.
        lastConfirmTime = 0;
        pendingCount = -1;
        try {
            loadSavedOfferHistories();
        } catch (JSONException e) {
            // A corrupt saved history leaves the reporter with an empty queue instead of failing
            // construction.
            Log.wLog(TapReporter.class.toString(), "Error while loading offer histories " + android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Starts the background reporter if it is not running.
     */
    protected static final void startReporter() {
        synchronized (lock) {
            TapReporter repo = getInstance();
            // running is changed only under lock, so only one start happens until stopReporter
            // clears it.
            if (!running) {
                running = true;
                repo.startBackgroundTask("Reporter start!");
            }
        }
    }

    /**
     * Adds the offer to the history and starts the background reporter if it
     * is not running.
     * 
     * @param offer
     *            to enqueue for notify offer list status to the server.
     */
    protected static final void addOffer(Offer offer) {
        synchronized (lock) {
            TapReporter repo = getInstance();
            try {
                repo.addHistory(offer);
                // The offer is recorded even when the reporter is already running. The running
                // loop then picks it up on its next pass.
                if (!running) {
                    running = true;
                    repo.startBackgroundTask("Reporter start!");
                }
            } catch (JSONException e) {
                Log.wLog(TapReporter.class.toString(), "Reporter Failed to add campaign " + android.util.Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Initialize and start background task.
     * 
     * @param message
     *            of initialize staring.
     */
    private void startBackgroundTask(final String message) {
        synchronized (lock) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = message;
                        long delay = RemoteConfig.getLong("bg_confirming_sleep_millisec");
                        // running is read only after each sleep, so a stop takes effect after the
                        // current sleep ends.
                        while (running && worker == Thread.currentThread()) {
                            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + "Reporter.checkProcessAndConfirmAll() " + msg + " : sleep time = " + delay + "ms");
                            Thread.sleep(delay);
                            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() : Thread for Reporter.postProcess finished to sleep " + delay
                                    + " ms");
                            // The returned message becomes the prefix of the next wait's log line.
                            msg = instance.checkProcessAndConfirmAll(delay);
                            // Each delay is derived from the configured value, so the jitter does
                            // not accumulate from one pass to the next.
                            delay = computeDelay(RemoteConfig.getLong("bg_confirming_sleep_millisec"));
                        }
                        Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() stop background process. ");
                    } catch (InterruptedException e) {
                        Log.wLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() " + e.getClass() + " " + e.getMessage());
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Adds a random offset of up to a tenth to the delay time.
     * 
     * @param delay
     *            for enqueue action.
     * @return the next delay, or 60 seconds if the delay is not positive.
     */
    private long computeDelay(long delay) {
        Random r = new Random();
        if (delay > 0) {
            // The result lies strictly within one tenth of delay on either side, because nextLong()
            // can be negative. For delay 60000 the remainder is in -5999..5999, so the next delay
            // is 54001..65999 ms.
            return delay + (r.nextLong() % (delay / 10L));
        }
        // A zero or negative configured delay falls back to 60 seconds.
        return 60 * 1000L;
    }

    /**
     * Stops the background reporter.
     */
    protected static final void stopReporter() {
        synchronized (lock) {
            running = false;
        }
    }

    /**
     * Adds the offer to the history. A queued duplicate with status 11 or 12
     * is replaced; any other duplicate keeps the offer out of the queue.
     * 
     * @param offer
     *            to query.
     * @throws JSONException
     *             exception from Offer.
     */
    private void addHistory(Offer offer) throws JSONException {
        synchronized (offerHistory) {
            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory()");
            // Reload first so the duplicate check runs against the saved state, including changes
            // made by a confirm pass.
            loadSavedOfferHistories();
            for (Iterator<Offer> iterator = offerHistory.iterator(); iterator.hasNext();) {
                Offer next = iterator.next();
                // A duplicate must match on app id, campaign id and package name. The new offer's
                // ids are dereferenced, so they must be non-null.
                if (offer.getAppId().equals(next.getAppId()) && offer.getCampaignId().equals(next.getCampaignId()) && offer.getPackageName().equals(next.getPackageName())) {
                    Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory() " + offer.getAppId() + ":" + offer.getPackageName() + " already in queue");
                    if (BaseFragmentActivityDonuta.H == next.getStatus() || BaseFragmentActivityDonuta.q == next.getStatus()) {
                        Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory() " + offer.getAppId() + ":" + offer.getPackageName()
                                + " is replaced as status if before logging");
                        // The stale entry is removed and the new offer is appended at the end of
                        // the queue.
                        iterator.remove();
                    } else {
                        // Any other status keeps the queued entry, and nothing is saved.
                        return;
                    }
                }
            }
            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory() do notification of tap. " + offer.getAppId() + "=" + offer.getPackageName());
            offerHistory.add(offer);
            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.addHistory() " + offerHistory.toString());
            // Saved at once so the next reload includes this offer.
            saveOfferHistories();
        }
    }

    /**
     * Get saved offer list.
     * 
     * @throws JSONException
     *             occurs while failed to create json.
     */
    protected static String getSavedHistory() throws JSONException {
        // This does not create the reporter. It returns "" both when there is no instance and when
        // nothing is saved.
        if (instance != null) {
            return instance.loadHistoryJson();
        }
        return "";
    }

    /**
     * Sends the request that matches the offer's status, then checks the
     * status.
     * 
     * @throws Exception
     */
    private void sendOfferStatus(Offer offer) throws Exception {
        if (offer != null) {
            // These checks run one after another and each rereads the status, so if one request
            // changes the status, a later branch can fire in the same call.
            if (BaseFragmentActivityDonuta.H == offer.getStatus() || BaseFragmentActivityDonuta.q == offer.getStatus()) {
                Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.sendOfferStatus() do notification of installing. " + offer.getAppId() + "=" + offer.getPackageName());
                offer.notifyInstalling();
            }
            if (BaseFragmentActivityDonuta.G == offer.getStatus() || BaseFragmentActivityDonuta.u == offer.getStatus()) {
                Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.sendOfferStatus() do confirm installing result. " + offer.getAppId() + "=" + offer.getPackageName());
                offer.confirmInstalling();
            }
            if (BaseFragmentActivityDonuta.X == offer.getStatus()) {
                Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.sendOfferStatus() do retrieve installing result. " + offer.getAppId() + "=" + offer.getPackageName());
                offer.retrieveInstallResult();
            }
            // Runs after whichever request was sent, or when none matched.
            offer.checkStatus();
        }
    }

    /**
     * Initiate schedule to check enqueued offers, then start.
     */
    protected static void scheduleConfirm() {
        final TapReporter repo = TapReporter.getInstance();
        if (repo != null) {
            // This skips the call while a pass is running. confirmAll checks again in any case.
            if (!repo.isConfirming()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs outside lock and ignores running, so only the
                        // minimum_execution_millisec throttle in confirmAll applies.
                        repo.confirmAll();
                    }
                }).start();
            }
        }
    }

    /**
     * Store error offer status.
     * 
     * @param offer
     *            to store local.
     * @return is completed saving.
     * @throws JSONException
     *             error from Offer.
     */
    private boolean saveLocalError(Offer offer) throws JSONException {
        synchronized (offerHistory) {
            List<Offer> offers = loadErrorList();
            // Keep at most 20 saved errors.
            while (offers.size() >= 20) {
                // Removes from the front of the sorted list. With 20 saved, one is dropped and the
                // new one makes 20 again.
                offers.remove(0);
            }
            offers.add(offer);
            JSONObject errors = new JSONObject();
            for (Iterator<Offer> iterator = offers.iterator(); iterator.hasNext();) {
                Offer item = iterator.next();
                // Also keyed by app id, campaign id and package name, so a newer error for the
                // same offer replaces the older one.
                errors.put(item.getKey(), item.toJson());
            }

            String value = errors.toString();
            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.saveLocalError() " + value);
            SharedPreferences.Editor editor = Const.getPreferences().edit();
            editor.putString("cyvenor_tap_errors", value);
            return editor.commit();
        }
    }

    /**
     * Reset status of unfinished status of installing.
     */
    protected static void resetAllOffers() {
        TapReporter repo = getInstance();
        repo.resetAllOfferStatus();
    }

    /**
     * Obtains error list for output.
     * 
     * @return the saved error offers as a JSON string.
     */
    protected static String getSavedErrors() {
        // Like getSavedHistory, this returns "" without creating the reporter.
        if (instance != null) {
            return instance.loadErrorsJson();
        }
        return "";
    }

    /**
     * @return the shared reporter, created on first use.
     */
    private static final TapReporter getInstance() {
        // Creation happens under the same lock as start and stop, so only one instance is ever
        // built.
        synchronized (lock) {
            if (instance == null) {
                instance = new TapReporter();
            }
            return instance;
        }
    }

    /**
     * Update enqueued offer's status to application preference.
     * 
     * @return is result of store to application preference.
     * @throws JSONException
     *             error from Offer.
     */
    private boolean saveOfferHistories() throws JSONException {
        synchronized (offerHistory) {
            String value = serializeHistories();
            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.saveOfferHistories() " + value);
            SharedPreferences.Editor editor = Const.getPreferences().edit();
            editor.putString("cyvenor_tap_history", value);
            return editor.commit();
        }
    }

    /**
     * Make string represents for object.
     * 
     * @return represent string for.
     * @throws JSONException
     *             occurred error to build offer json object.
     */
    private String serializeHistories() throws JSONException {
        synchronized (offerHistory) {
            JSONObject histories = new JSONObject();
            int index = 0;
            for (Iterator<Offer> iterator = offerHistory.iterator(); iterator.hasNext();) {
                Offer offer = iterator.next();
                // Every save rewrites each index to the offer's current position in the queue.
                offer.setIndex(index);
                // Keyed by app id, campaign id and package name, which tell queued offers apart.
                histories.put(offer.getKey(), offer.toJson());
                index++;
            }
            return histories.toString();
        }
    }

    /**
     * Return settings of history json string.
     * 
     * @return json string of history.
     * @throws JSONException
     *             error and throw details.
     */
    private String loadHistoryJson() throws JSONException {
        return Const.getPreferences().getString("cyvenor_tap_history", "");
    }

    /**
     * Load application preference to update internal status.
     * 
     * @throws JSONException
     *             error from Offer.
     */
    private void loadSavedOfferHistories() throws JSONException {
        synchronized (offerHistory) {
            // The saved preference replaces the in-memory queue's contents, so any change not yet
            // saved is lost here. The queue itself stays, as it is the lock for the history.
            offerHistory.clear();
            Offer offer;

            String value = loadHistoryJson();
            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.loadSavedOfferHistories() " + value);
            if (value.length() > 0) {
                // The saved form is a JSON object with one offer object per key.
                JSONObject apps = new JSONObject(value);
                Iterator<String> iterator = apps.keys();
                List<Offer> sortList = new ArrayList<Offer>();
                while (iterator.hasNext()) {
                    offer = new Offer((JSONObject) apps.get(iterator.next()));
                    sortList.add(offer);
                }
                // Keys carry no guaranteed order, so the list is sorted by Offer's own ordering
                // before it is queued.
                Collections.sort(sortList);
                offerHistory.addAll(sortList);
            }
        }
    }

    /**
     * Check ready status and confirm all enqueued items.
     * 
     * @param minDelay
     *            to elapsed the preference for since last confirmed.
     * @return message represent of status.
     */
    public String checkProcessAndConfirmAll(long minDelay) {
        // Holds lock for the whole confirm pass, so startReporter, addOffer and stopReporter wait
        // until it ends.
        synchronized (lock) {
            // if not started, then return.
            if (!running) {
                return "stop background process. ";
            }
            // lastConfirmTime starts at 0, so the first check always passes.
            long elapsed = System.currentTimeMillis() - lastConfirmTime;
            if (elapsed < minDelay) {
                return "Skip and post delayed!";
            }
            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() do confirm queue.");
            int count = confirmAll();
            Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.checkProcessAndConfirmAll() Queue count is " + count);
            return "Unconfirmed count post delayed!";
        }
    }

    /**
     * Reset all unfinished status.
     */
    protected void resetAllOfferStatus() {
        synchronized (offerHistory) {
            try {
                loadSavedOfferHistories();
                if (offerHistory != null && offerHistory.size() != 0) {
                    for (Iterator<Offer> iterator = offerHistory.iterator(); iterator.hasNext();) {
                        Offer offer = iterator.next();
                        offer.resetStatus();
                    }
                }
            } catch (Exception e) {
                Log.wLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.resetAllOfferStatus() " + e.getClass().getName() + " " + e.getMessage());
            } finally {
                try {
                    // Saved in finally, so statuses reset before a failure are still persisted.
                    saveOfferHistories();
                } catch (JSONException e) {
                    Log.wLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.resetAllOfferStatus() " + e.getClass().getName() + " " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @return confirm status.
     */
    protected boolean isConfirming() {
        synchronized (pendingLock) {
            if (pendingCount < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Confirm each enqueued to server.
     * 
     * @return the number of queued offers.
     */
    protected int confirmAll() {
        // If a pass is already running, return its starting count instead of starting a second
        // one.
        synchronized (pendingLock) {
            if (isConfirming()) {
                return pendingCount;
            }
        }
        synchronized (offerHistory) {
            Queue<Offer> queue = new ConcurrentLinkedQueue<Offer>();
            try {
                loadSavedOfferHistories();
                if (offerHistory == null || offerHistory.size() == 0) {
                    return 0;
                }
                // This throttle returns before pendingCount is set, and the finally block resets
                // it to -1 anyway.
                long elapsed = System.currentTimeMillis() - lastConfirmTime;
                long waitTime = RemoteConfig.getLong("minimum_execution_millisec");
                if (elapsed < waitTime) {
                    return offerHistory.size();
                }
                synchronized (pendingLock) {
                    // While a pass runs, pendingCount holds the queue size at its start. -1 means
                    // idle.
                    pendingCount = offerHistory.size();
                }
                // Set before the network check, so an attempt made offline still counts toward the
                // minimum interval.
                lastConfirmTime = System.currentTimeMillis();
                Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.confirmAll() the history queue is loaded.");
                ConnectivityManager manager = (ConnectivityManager) Factory.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = manager.getActiveNetworkInfo();
                if (netInfo == null) {
                    Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " _Noti null");
                    return offerHistory.size();
                }
                if (!netInfo.isConnected()) {
                    Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " _Noti !netInfo.isConnected()");
                    return offerHistory.size();
                }
                Log.dLog(TapReporter.class.toString(), NOTIFY_TAG + " Report.confirmAll() the confirming network is passed.");
                Offer offer;
                // Drains the whole history. Each offer either goes to queue, goes to the error
                // list, or is dropped.
                while (!offerHistory.isEmpty()) {
                    offer = offerHistory.poll();
                    if (offer.isPending()) {
                        if (offer.isExpired()) {
                            saveLocalError(offer);
                        } else {
                            queue.add(offer);
                        }
                    } else {
                        try {
                            if (offer.isSendOfferStatus()) {
                                sendOfferStatus(offer);
                            }
                        } catch (ConnectionPoolTimeoutException e) {
                            Log.wLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.confirmAll() " + e.getClass().getName() + " " + e.getMessage());
                        } catch (ConnectTimeoutException e) {
                            Log.wLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.confirmAll() " + e.getClass().getName() + " " + e.getMessage());
                        } catch (Exception e) {
                            Log.wLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.confirmAll() " + e.getClass().getName() + " " + e.getMessage());
                        } finally {
                            // Status 101 leaves the queue; expired 201 and 202 offers are saved as errors.
                            switch (offer.getStatus()) {
                            // Only offers put back into queue survive the pass. A 101 offer is
                            // dropped from the history here. Break and continue both go on to the
                            // next polled offer.
                            case 101:
                                break;

                            case 201:
                                if (offer.isExpired()) {
                                    saveLocalError(offer);
                                } else {
                                    queue.add(offer);
                                }
                                break;

                            case 202:
                                if (offer.isExpired()) {
                                    saveLocalError(offer);
                                } else {
                                    queue.add(offer);
                                }
                                continue;

                            default:
                                queue.add(offer);
                                continue;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.wLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.confirmAll() " + e.getClass().getName() + " " + e.getMessage());
            } finally {
                // Runs on every early return as well. Offers drained into queue go back to the
                // history, also when the pass failed; then it persists whatever offerHistory holds
                // and marks the reporter idle again.
                offerHistory.addAll(queue);
                try {
                    saveOfferHistories();
                } catch (JSONException e) {
                    Log.wLog(TapReporter.class.toString(), NOTIFY_TAG + " Reporter.confirmAll() " + e.getClass().getName() + " " + e.getMessage());
                    e.printStackTrace();
                }
                synchronized (pendingLock) {
                    pendingCount = -1;
                }
            }
            return offerHistory.size();
        }
    }

    /**
     * Obtains error list for output.
     * 
     * @return the saved error offers as a JSON string.
     */
    protected String loadErrorsJson() {
        return Const.getPreferences().getString("cyvenor_tap_errors", "");
    }

    /**
     * Load error offers for list.
     * 
     * @return List of offer.
     * @throws JSONException
     *             error from Offer.
     */
    protected List<Offer> loadErrorList() throws JSONException {
        synchronized (offerHistory) {
            List<Offer> offers = new ArrayList<Offer>();
            Offer offer;

            String value = loadErrorsJson();
            if (value.length() > 0) {
                JSONObject apps = new JSONObject(value);
                Iterator<String> iterator = apps.keys();
                while (iterator.hasNext()) {
                    offer = new Offer((JSONObject) apps.get(iterator.next()));
                    offers.add(offer);
                }
                Collections.sort(offers);
            }
            return offers;
        }
    }

}
